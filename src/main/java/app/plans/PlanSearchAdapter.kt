/*
 * Shows plan cards with a title, a button title and an image, which Picasso loads from the shared
 * base URL. The same grey drawable appears while the image loads and when loading fails. A click
 * on the card passes the item and its position to clickListener. updateItems swaps in a new list
 * and redraws every card.
 */
package app.plans

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import utils.BibleUtils
import app.model.RowItem
import com.pelnevio.bibleoffline_pt_ra.R
import com.squareup.picasso.Picasso
import views.ViewIds

class PlanSearchAdapter(private var items: List<RowItem>, private val context: Context, private val clickListener: (RowItem, Int) -> Unit) :
    RecyclerView.Adapter<PlanSearchAdapter.PlanSearchViewHolder>() {
    override fun onBindViewHolder(holder: PlanSearchViewHolder, position: Int) {
        val item = items[position]

        holder.itemView.findViewById<TextView>(ViewIds.titleText).text = "${item.title}"
        holder.itemView.findViewById<TextView>(ViewIds.buttonTitleText).text = "${item.titulobtn}"
        val baseUrl = BibleUtils.getBaseUrl()
        // For example, namecod "abc" loads "{baseUrl}/drawable/abc.jpg".
        Picasso.get().load(baseUrl+"/drawable/"+item.namecod+".jpg").placeholder(R.drawable.degrade_bgrey)
            .error(R.drawable.degrade_bgrey)
            .into(holder.itemView.findViewById<ImageView>(ViewIds.planImage))
        holder.itemView.findViewById<CardView>(ViewIds.planCard).setOnClickListener { clickListener(item,position) }
        holder?.bind(item,items,position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanSearchViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.cardsearchplanos, parent, false)
        return PlanSearchViewHolder(view)
    }
    /**
     * The adapter keeps the given list itself rather than a copy. notifyDataSetChanged rebinds
     * every visible card, with no per-item animations.
     */
    fun updateItems(newItems: List<RowItem>) {
        items = ArrayList<RowItem>()
        items = newItems
        this!!.notifyDataSetChanged()
    }
    class PlanSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * bind only looks up the card's views and does not change them.
         */
        fun bind(item: RowItem, items: List<RowItem>, position: Int) {

            itemView.findViewById<ImageView>(ViewIds.planImage)
            itemView.findViewById<TextView>(ViewIds.titleText)
            itemView.findViewById<TextView>(ViewIds.buttonTitleText)
        }
    }
}
