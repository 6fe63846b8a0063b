package com.zenraro.betanalyser.data.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.data.helper.TimeZoneHelper
import com.zenraro.betanalyser.data.model.New
import com.zenraro.betanalyser.monetize.adapter.NativeAdAdapter

/**
 * [RecyclerView.Adapter] that displays a list of news.
 */
class NewsAdapter(private var items: ArrayList<Any>, private val context: Context) : NativeAdAdapter() {

    companion object {
        private const val LOG_CAT = "NewsAdapter"
        private const val ASSETS_COUNTRY_IMAGES_URL = "assets_country_images_url_v2"
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // This method returns the Object for the given position passed.
    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Inserts shift every later position by one, so the list is told of an insertion there.
     */
    override fun addItem(position: Int, item: Any) {
        items.add(position, item)
        notifyItemInserted(position)
    }

    // This method returns our activity's context
    override fun getContext(): Context {
        return context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // view type 0 is a news item, every other type is handled by the ad adapter
            VIEW_TYPE_CONTENT_FEED -> {
                val itemView = layoutInflater.inflate(R.layout.list_item_new, parent, false)
                // The cast throws ClassCastException unless the context passed to the adapter
                // implements MyViewHolder.NewListener.
                MyViewHolder(itemView, context as MyViewHolder.NewListener)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mObject = items[position]
        when (holder) {
            is NewsAdapter.MyViewHolder -> {
                // A holder of type MyViewHolder is only created for view type 0, so the item at
                // this position is expected to be a New; anything else throws here.
                val mNew = mObject as New
                holder.item = mNew
                holder.id = mNew.id.toString()
                // An ellipsis is always appended, whatever the title's length.
                holder.newsTitle.text = mNew.title + "..."
                val date = TimeZoneHelper.fromUTCtoLocalWithFormat(mNew.date, "yyyy-MM-dd HH:mm")
                holder.newsTime.text = date
                // Loading through Glide into the same ImageView replaces any earlier request, so a
                // recycled holder shows the image of its current item.
                Glide.with(holder.newsImage.context).load(mNew.image).into(holder.newsImage)
            }
            else -> super.onBindViewHolder(holder, position)
        }
    }

    /**
     * Returns true if there are results to show.
     */
    fun hasResults(): Boolean {
        return items.size > 0
    }

    /**
     * A [RecyclerView.ViewHolder] that is used to display each item of the list of news.
     */
    class MyViewHolder(itemView: View, internal var newListener: NewsAdapter.MyViewHolder.NewListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        internal var id: String? = null
        lateinit var item: New
        var newsTime: TextView = itemView.findViewById(R.id.news_time)
        var newsTitle: TextView = itemView.findViewById(R.id.news_title)
        var newsImage: ImageView = itemView.findViewById(R.id.news_image)
        private var cardView: CardView = itemView.findViewById(R.id.game_card_view)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // item is lateinit and set only in onBindViewHolder, so a click before the first bind
            // would throw.
            newListener.onNewResultClick(v, item)
        }

        /**
         * This interface must be implemented by activities that contain this
         * adapter to allow a click on a news item to be communicated
         * to the activity.
         */
        interface NewListener {
            fun onNewResultClick(view: View, item: New)
        }
    }
}
