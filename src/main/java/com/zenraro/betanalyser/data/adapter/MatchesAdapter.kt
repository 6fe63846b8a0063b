/*
 * Shows a mixed list of Match objects and other entries as RecyclerView rows, inflating a match
 * card for the content view type and passing every other view type to the NativeAdAdapter base.
 * Three list references drive it: originalItems keeps the list passed in, filteredItems holds the
 * result of the last map filter, and items is what the adapter counts, returns and binds.
 * Filtering runs in two stages, applyFilterArrayMap narrowing originalItems by competition and
 * status, then applyFilterSearchText narrowing filteredItems by text, so the map filter should run
 * before the search. The key helpers read originalItems to build the choices offered for
 * filtering.
 */
package com.zenraro.betanalyser.data.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zenraro.betanalyser.MyApp
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.data.helper.MatchHelper
import com.zenraro.betanalyser.data.helper.TimeZoneHelper
import com.zenraro.betanalyser.data.model.Match
import com.zenraro.betanalyser.monetize.adapter.NativeAdAdapter

/**
 * The context must implement MyViewHolder.MatchListener, because onCreateViewHolder casts it; a
 * context that does not throws ClassCastException when the first match row is created.
 */
class MatchesAdapter(private var items: ArrayList<Any>, private val context: Context) : NativeAdAdapter() {

    /**
     * All three references start as the same list object, so until a filter assigns a new list,
     * changes through one are seen by the others.
     */
    private var originalItems : ArrayList<Any> = items
    private var filteredItems : ArrayList<Any> = items

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Inserts into whichever list items refers to at the time and notifies that one position; the
     * other references see the entry only while they share that list object.
     */
    override fun addItem(position: Int, item: Any) {
        items.add(position, item)
        notifyItemInserted(position)
    }

    override fun getContext(): Context {
        return context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when(viewType) {
            VIEW_TYPE_CONTENT_FEED -> {
                val factView = inflater.inflate(R.layout.list_item_event_match, parent, false)
                // The listener comes from the adapter's context, not from the parent view's
                // context.
                val listener = context as MyViewHolder.MatchListener
                MyViewHolder(factView, listener)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Holders other than MyViewHolder are bound by the base class. A match row sets every view,
     * including hiding unused card icons, so a recycled row carries nothing over from its previous
     * match.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is MyViewHolder -> {
                // Only match rows reach this branch, so the entry at a content position is
                // expected to be a Match.
                val matchResult: Match = items[position] as Match
                val headerText = matchResult.country.name + ": " + matchResult.league.name
                holder.id = matchResult.matchId.toString()
                holder.league_name.text = headerText
                holder.hometeam.text = matchResult.hometeam.name
                holder.awayteam.text = matchResult.awayteam.name

                // The remote config value is a base URL and the country logo string is appended to
                // it directly, so the value must supply any trailing separator.
                val imageBaseURL = FirebaseRemoteConfig.getInstance().getString(ASSETS_COUNTRY_IMAGES_URL)
                Glide.with(holder.league_flag.context)
                    .load(imageBaseURL + matchResult.country.logo)
                    .into(holder.league_flag)

                // Time or Date depending upon if the match has been played or not
                if(matchResult.isFinished)
                    // startingAt is asserted non-null here; the pattern with HH:mm adds the local
                    // time of day to the date.
                    holder.event_time.text = TimeZoneHelper.fromUTCtoLocalWithFormat(matchResult.livescore.startingAt!!, "yyyy-MM-dd HH:mm")
                else
                    holder.event_time.text = TimeZoneHelper.fromUTCtoLocalWithFormat(matchResult.livescore.startingAt!!, "yyyy-MM-dd")

                // MatchHelper returns a color resource id, which ContextCompat resolves against
                // the view's context before it is applied.
                val game_timestamp_color = ContextCompat.getColor(holder.game_timestamp.context, MatchHelper.getTimeOrScoreTextColor(matchResult))
                holder.game_timestamp.setTextColor(game_timestamp_color)
                holder.game_timestamp.text = MatchHelper.getTimeOrScore(matchResult)

                val game_livescore_color = ContextCompat.getColor(holder.game_livescore.context, MatchHelper.getStatusTextColor(matchResult))
                holder.game_livescore.setTextColor(game_livescore_color)
                holder.game_livescore.text = MatchHelper.getStatus(matchResult)

                holder.game_livescore_bg.visibility = MatchHelper.getStatusBackgroundVisibility(matchResult)

                // Each of the four card icons gets its visibility from its slot number and the
                // team's count, so at most four red cards can be shown per team.
                val hometeamRedCardCount: Int = matchResult.hometeam.redCards
                holder.hometeam_red_card_1.visibility = MatchHelper.getRedCardVisibility(1,hometeamRedCardCount)
                holder.hometeam_red_card_2.visibility = MatchHelper.getRedCardVisibility(2,hometeamRedCardCount)
                holder.hometeam_red_card_3.visibility = MatchHelper.getRedCardVisibility(3,hometeamRedCardCount)
                holder.hometeam_red_card_4.visibility = MatchHelper.getRedCardVisibility(4,hometeamRedCardCount)

                val awayteamRedCardCount: Int = matchResult.awayteam.redCards
                holder.awayteam_red_card_1.visibility = MatchHelper.getRedCardVisibility(1,awayteamRedCardCount)
                holder.awayteam_red_card_2.visibility = MatchHelper.getRedCardVisibility(2,awayteamRedCardCount)
                holder.awayteam_red_card_3.visibility = MatchHelper.getRedCardVisibility(3,awayteamRedCardCount)
                holder.awayteam_red_card_4.visibility = MatchHelper.getRedCardVisibility(4,awayteamRedCardCount)

            }
            else -> super.onBindViewHolder(holder, position)
        }

    }

    /**
     * Looks up all views once in init and keeps them in fields so binding does not search the view
     * tree; a click anywhere on the row reports the match id set during binding.
     */
    class MyViewHolder(itemView: View, matchListener: MatchListener)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener{

        /**
         * Set by onBindViewHolder; onClick asserts it non-null, so a click before the first bind
         * would throw.
         */
        internal var id: String? = null
        internal var cardView: CardView
        internal var league_name: TextView
        internal var league_flag: ImageView
        internal var game_timestamp: TextView
        internal var event_time: TextView
        internal var hometeam: TextView
        internal var awayteam: TextView
        internal var game_livescore: TextView
        internal var game_livescore_bg: TextView
        internal var hometeam_red_card_1: ImageView
        internal var hometeam_red_card_2: ImageView
        internal var hometeam_red_card_3: ImageView
        internal var hometeam_red_card_4: ImageView
        internal var awayteam_red_card_1: ImageView
        internal var awayteam_red_card_2: ImageView
        internal var awayteam_red_card_3: ImageView
        internal var awayteam_red_card_4: ImageView

        internal var matchListener: MatchListener = matchListener
        init {
            itemView.setOnClickListener(this)
            cardView = itemView.findViewById(R.id.game_card_view)
            league_name = itemView.findViewById(R.id.league_name)
            league_flag = itemView.findViewById(R.id.league_flag)
            game_timestamp = itemView.findViewById(R.id.game_timestamp)
            event_time = itemView.findViewById(R.id.event_time)
            hometeam = itemView.findViewById(R.id.hometeam)
            awayteam = itemView.findViewById(R.id.awayteam)
            game_livescore = itemView.findViewById(R.id.game_livescore)
            game_livescore_bg = itemView.findViewById(R.id.game_livescore_bg)
            hometeam_red_card_1 = itemView.findViewById(R.id.hometeam_red_card_1)
            hometeam_red_card_2 = itemView.findViewById(R.id.hometeam_red_card_2)
            hometeam_red_card_3 = itemView.findViewById(R.id.hometeam_red_card_3)
            hometeam_red_card_4 = itemView.findViewById(R.id.hometeam_red_card_4)
            awayteam_red_card_1 = itemView.findViewById(R.id.awayteam_red_card_1)
            awayteam_red_card_2 = itemView.findViewById(R.id.awayteam_red_card_2)
            awayteam_red_card_3 = itemView.findViewById(R.id.awayteam_red_card_3)
            awayteam_red_card_4 = itemView.findViewById(R.id.awayteam_red_card_4)
        }

        override fun onClick(v: View) {
            matchListener.onMatchResultClick(v, id!!)
        }

        /**
         * Implemented by the adapter's context; receives the clicked row view and the match id as
         * a string.
         */
        interface MatchListener {
            fun onMatchResultClick(view: View, id: String)
        }

    }

    /**
     * Walks originalItems, so the result ignores any active filter; names are deduplicated with a
     * linear contains check and sorted alphabetically.
     */
    fun getUniqueCountryKeys(): ArrayList<String> {
        val uniqueKeysList: ArrayList<String> = ArrayList()
        val it: Iterator<*> = originalItems.iterator()
        while (it.hasNext()){
            val element = it.next()
            if (element is Match) {
                if (!uniqueKeysList.contains(element.country.name))
                    uniqueKeysList.add(element.country.name!!)
            }
        }
        uniqueKeysList.sort()
        return uniqueKeysList
    }

    /**
     * Builds "country - league" keys only for leagues whose showFilter is true, in the same form
     * getCompetitionsFilteredMatches compares against, then deduplicates and sorts them.
     */
    fun getUniqueLeaguesKeys(): ArrayList<String> {
        val uniqueKeysList: ArrayList<String> = ArrayList()
        val it: Iterator<*> = originalItems.iterator()
        while (it.hasNext()){
            val element = it.next()
            if (element is Match) {
                if((element.league.showFilter) && (!uniqueKeysList.contains(element.country.name + " - " + element.league.name)))
                    uniqueKeysList.add(element.country.name + " - " + element.league.name)
            }
        }
        uniqueKeysList.sort()
        return uniqueKeysList
    }

    /**
     * Returns the four status labels in fixed order; getStatusesFilteredMatches compares
     * selections against these same string resources, so the labels must stay identical.
     */
    fun getUniqueStatusesKeys(): ArrayList<String> {
        val uniqueKeysList: ArrayList<String> = ArrayList()
        uniqueKeysList.add(MyApp.context!!.getString(R.string.in_play))
        uniqueKeysList.add(MyApp.context!!.getString(R.string.not_finished))
        uniqueKeysList.add(MyApp.context!!.getString(R.string.finished))
        uniqueKeysList.add(MyApp.context!!.getString(R.string.not_started))
        return uniqueKeysList
    }

    /**
     * A null map changes nothing and returns the last map-filter result. Keys other than
     * "competitions" and "statuses" are ignored. Each recognised key narrows the list produced by
     * the previous one, starting from originalItems, so a new selection can widen the list again.
     */
    fun applyFilterArrayMap(appliedFilters: ArrayMap<String, ArrayList<String>>?): ArrayList<Any> {
        if(appliedFilters != null) {
            // The helpers always build new lists, so originalItems is not changed; with no
            // recognised key, items and filteredItems end up as originalItems itself.
            var itemsList = originalItems
            // For example competitions ["Spain"] and statuses ["Finished"] keep only finished
            // Spanish matches; both steps only remove entries, so their order does not change the
            // result.
            appliedFilters.forEach { (filter, array) ->
                Log.d("FabFilter", "key : " + filter)
                when (filter) {
                    "competitions" -> {
                        itemsList = getCompetitionsFilteredMatches(array, itemsList)
                    }
                    "statuses" -> {
                        itemsList = getStatusesFilteredMatches(array, itemsList)
                    }
                }
            }
            Log.d("FabFilter", "applyFilterArrayMap : new size: " + itemsList.size)
            // Either helper drops non-Match entries, so after a recognised key the list holds only
            // matches.
            items = itemsList
            filteredItems = itemsList
        }
        return filteredItems
    }

    /**
     * Searches filteredItems rather than items, so each new text replaces the previous search
     * instead of narrowing it, while the map filter stays applied. Both sides are uppercased, so
     * "mad" matches "Real Madrid"; a null text leaves items unchanged and returns it.
     */
    fun applyFilterSearchText(searchText: String?): ArrayList<Any> {
        if(searchText != null) {
            val searchResults: ArrayList<Any> = ArrayList()
            val it: Iterator<*> = filteredItems.iterator()
            while (it.hasNext()) {
                val element = it.next()
                if( (element is Match)
                    &&
                    (
                     (element.hometeam.name!!.toUpperCase().contains(searchText.toUpperCase()))
                     ||
                     (element.awayteam.name!!.toUpperCase().contains(searchText.toUpperCase()))
                     ||
                     (element.league.name!!.toUpperCase().contains(searchText.toUpperCase()))
                     ||
                     (element.country.name!!.toUpperCase().contains(searchText.toUpperCase()))
                     )
                    )
                    searchResults.add(element)
            }
            Log.d("FabFilter", "applyFilterSearchText : new size: " + searchResults.size)
            // Only items changes; filteredItems keeps the map result, and an empty text matches
            // every match, restoring the map-filtered list.
            items = searchResults
        }
        return items
    }

    /**
     * Returns a new list with the kept entries in their original order.
     */
    private fun getCompetitionsFilteredMatches(
        competition: ArrayList<String>,
        itemsList: ArrayList<Any>
    ): ArrayList<Any> {
        val list: ArrayList<Any> = ArrayList()

        // A selected entry matches either a bare country name or the "country - league" form built
        // by getUniqueLeaguesKeys. Both sides must use the same " - " separator, for example
        // "Spain - La Liga". A match is added at most once, for the first entry it fits.
        itemsList.forEach {
            element -> if( (element is Match) ) {
                for (selected in competition) {
                    val value = element.country.name + " - " + element.league.name
                    if(element.country.name.equals(selected, ignoreCase = true)) {
                        list.add(element)
                        break
                    }
                    else if(value.equals(selected, ignoreCase = true)) {
                        list.add(element)
                        break
                    }
                }
            }
        }
        return list
    }

    private fun getStatusesFilteredMatches(
        status: ArrayList<String>,
        itemsList: ArrayList<Any>
    ): ArrayList<Any> {
        val list: ArrayList<Any> = ArrayList()

        itemsList.forEach {
                element -> if( (element is Match) ) {
            // a match is added at most once, for the first status it fits
            for (selectedStatus in status) {
                // The branches test different flags: not_finished and finished use isFinished,
                // not_started uses isStarted and in_play uses inPlay, so one match can fit several
                // selected statuses.
                if(MyApp.context!!.getString(R.string.not_finished) == selectedStatus) {
                    if (!element.isFinished) {
                        list.add(element)
                        break
                    }
                }
                else if (MyApp.context!!.getString(R.string.finished) == selectedStatus) {
                    if (element.isFinished) {
                        list.add(element)
                        break
                    }
                }
                else if (MyApp.context!!.getString(R.string.not_started) == selectedStatus) {
                    if (!element.isStarted) {
                        list.add(element)
                        break
                    }
                }
                else if (MyApp.context!!.getString(R.string.in_play) == selectedStatus) {
                    if (element.inPlay) {
                        list.add(element)
                        break
                    }

                }
            }
        }}
        return list
    }

    /**
     * Reflects items, so it reports on the result of the latest filter or search.
     */
    fun hasResults() : Boolean {
        return items.size > 0
    }

    companion object {
        /**
         * Remote config key whose value is the base URL for country logo images.
         */
        private const val ASSETS_COUNTRY_IMAGES_URL = "assets_country_images_url_v2"
        private const val LOG_CAT = "MatchesAdapter"
    }
}
