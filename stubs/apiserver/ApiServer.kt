/*
 * Replacement for the app's API back end, which cannot be had here: a small HTTP server on this
 * machine that answers the app's four calls (ZenraroService) from a sample data file, and serves the
 * images that the data names. The data is written for its "base_day"; every date in it is moved by
 * the days between that day and today, so any run shows matches around today.
 *
 * It listens on localhost:8089, the app's api_base_url. Data file: stubs/apiserver/sample.json, or
 * the file named by -Dapi.data=<path>.
 */
package apiserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.TimeZone

object ApiServer {
    private val imageDir = File("stubs/apiserver/images")
    private val gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null
    @Volatile private var data = JsonObject()

    /** Starts the server once, or loads the data file again when it already runs. */
    @JvmStatic
    @JvmOverloads
    fun start(dataPath: String = System.getProperty("api.data", "stubs/apiserver/sample.json")) {
        data = load(File(dataPath))
        if (server != null) return
        try {
            server = HttpServer.create(InetSocketAddress("localhost", 8089), 0).apply {
                createContext("/") { exchange -> exchange.use { handle(it) } }
                start()
            }
        } catch (e: BindException) {
            println("ApiServer: port in use, the server already running there answers")
        }
    }

    private fun load(file: File): JsonObject {
        val root = JsonParser().parse(file.readText()).asJsonObject
        val days = ChronoUnit.DAYS.between(LocalDate.parse(root["base_day"].asString), LocalDate.now())
        shift(root, days)
        return root
    }

    /** Moves every date of the data ("starting_at", "time", "date", "starting_at_timestamp") by days. */
    private fun shift(element: JsonElement, days: Long) {
        when {
            element.isJsonArray -> element.asJsonArray.forEach { shift(it, days) }
            element.isJsonObject -> for ((key, value) in element.asJsonObject.entrySet()) {
                when {
                    key == "starting_at_timestamp" -> element.asJsonObject.addProperty(key, value.asLong + days * 86400)
                    key in listOf("starting_at", "time", "date") -> element.asJsonObject.addProperty(key, shiftDate(value.asString, days))
                    else -> shift(value, days)
                }
            }
        }
    }

    private fun utcFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun shiftDate(date: String, days: Long): String {
        val format = utcFormat()
        return format.format(format.parse(date).time + days * 86_400_000L)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val query = exchange.requestURI.query.orEmpty().split("&")
            .filter { it.contains("=") }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val matches = data.getAsJsonArray("matches")
        when {
            path.startsWith("/images/") -> {
                val file = File(imageDir, path.removePrefix("/images/"))
                if (file.isFile && file.parentFile == imageDir) reply(exchange, 200, file.readBytes(), "image/png")
                else reply(exchange, 404, null)
            }
            path == "/matches" -> {
                // The day starts at the given instant, in the zone of its offset, and lasts 24 hours.
                val start = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(query["date"]?.replace(" ", "+") ?: "").time
                val format = utcFormat()
                reply(exchange, 200, matches.filter {
                    val kickOff = format.parse(it.asJsonObject["livescore"].asJsonObject["starting_at"].asString).time
                    kickOff >= start && kickOff < start + 86_400_000L
                })
            }
            path.startsWith("/matches/") ->
                reply(exchange, 200, matches.filter { it.asJsonObject["match_id"].asString == path.removePrefix("/matches/") })
            path == "/standings" -> {
                val league = matches.firstOrNull { it.asJsonObject["match_id"].asString == query["fixture_id"] }
                    ?.asJsonObject?.get("league")?.deepCopy()?.asJsonObject
                val standings = league?.let { data.getAsJsonObject("standings")[it["id"].asString] }
                if (standings == null) reply(exchange, 404, null)
                else reply(exchange, 200, listOf(league.apply { add("standings", standings) }))
            }
            path == "/news" -> reply(exchange, 200, data.getAsJsonArray("news").sortedByDescending { it.asJsonObject["date"].asString })
            else -> reply(exchange, 404, null)
        }
    }

    /** Answers {"items": [...]}; an empty list of items is a 404, as for an unknown match. */
    private fun reply(exchange: HttpExchange, code: Int, items: List<JsonElement>?) {
        if (items == null || (items.isEmpty() && exchange.requestURI.path != "/matches")) {
            reply(exchange, 404, "{\"items\":null}".toByteArray(), "application/json")
            return
        }
        val body = JsonObject().apply { add("items", JsonArray().apply { items.forEach { add(it) } }) }
        reply(exchange, code, gson.toJson(body).toByteArray(), "application/json")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray?, type: String) {
        val bytes = body ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
