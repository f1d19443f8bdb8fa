/*
 * Binds a fixed list of CardInfo items to rows inflated from salmain_item, each showing an icon
 * and a title. onBindViewHolder attaches the row's click listener, which passes the item and its
 * position to the caller's callback, and then the view holder fills the views. Every icon is
 * tinted with the theme's colorAccent.
 */
package app.lesson

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import utils.BibleUtils
import app.model.CardInfo
import views.ViewIds
import com.pelnevio.bibleoffline_pt_ra.R

internal class MainItemAdapter(
    private val notes: List<CardInfo>,
    private val context: Context,
    private val clickListener: (CardInfo, Int) -> Unit
) : RecyclerView.Adapter<MainItemAdapter.MainItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainItemViewHolder =
        MainItemViewHolder(LayoutInflater.from(context).inflate(R.layout.salmain_item, parent, false))

    override fun onBindViewHolder(holder: MainItemViewHolder, position: Int) {
        val item = notes[position]
        // The listener is replaced on every bind, so a recycled row reports the item now bound to
        // it; the position is the one captured at bind time, not read again at click.
        holder.itemView.findViewById<LinearLayout>(ViewIds.layoutItem).setOnClickListener { clickListener.invoke(item, position) }
        holder.bind(item)
    }

    override fun getItemCount() = notes.size

    internal class MainItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(note: CardInfo) {

            val titleTextView: TextView = itemView.findViewById(ViewIds.textItemTitle)
            val imageIcon: ImageView = itemView.findViewById(ViewIds.imageItemIcon)
            val resources = itemView.context.resources
            val theme = itemView.context.theme
            // A null imageInt gives a null drawable, which clears the ImageView so a recycled row
            // shows no old icon.
            val iconDrawable = note.imageInt?.let { VectorDrawableCompat.create(resources, it, theme) }

            imageIcon.setImageDrawable(iconDrawable)
            imageIcon.setColorFilter(
                BibleUtils.getColorFromAttr(
                    itemView.context, R.attr
                        .colorAccent
                ), PorterDuff.Mode.SRC_IN
            )
            titleTextView.text = note.titleLabel
        }
    }
}
