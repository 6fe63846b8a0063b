/*
 * Date helpers that format today's date and a window of match days, give the device's UTC offset,
 * and turn UTC kick-off strings into local time. Every formatter is built per call and uses the
 * device's default time zone, except the UTC parser.
 */
package com.zenraro.betanalyser.data.helper

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeZoneHelper
{
    fun getTimeZoneToString(): String
    {
        // ZZZZZ yields an offset such as "+02:00".
        val tz2 = SimpleDateFormat("ZZZZZ", Locale.getDefault()) // time zone offset
        return tz2.format(Date())
    }

    fun getGameDays(): List<String>
    {
        val dates = ArrayList<String>(12)

        val dateFormat = SimpleDateFormat("yyyy-MM-dd")

        val curDate = Date()
        val cal = Calendar.getInstance()
        cal.time = curDate
        // Starting 8 days back and adding a day before each of the 12 formats gives dates from 7
        // days ago to 4 days ahead, with today at index 7.
        cal.add(Calendar.DATE, -8)

        var fromDate = cal.time
        for (i in 0..11)
        {
            cal.time = fromDate
            cal.add(Calendar.DATE,1)
            fromDate = cal.time
            val dateToString = dateFormat.format(fromDate)
            dates.add(dateToString)
        }
        return dates
    }

    fun getDate(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date = Date()
        return dateFormat.format(date)
    }

    fun fromUTCtoLocalWithFormat (strDate: String, format: String): String
    {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm") // input is in UTC
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        var d = Date()
        // If parsing fails, d keeps the current time, so the result is the present moment in the
        // requested format.
        try { d = simpleDateFormat.parse(strDate) }
        catch (e: ParseException) { Log.d("TimeZoneHelper:", e.message)  }

        // No time zone is set here, so output uses the device default, which is where the
        // UTC-to-local shift happens.
        val spf = SimpleDateFormat(format) // UTC time to local format
        return spf.format(d)
    }
}
