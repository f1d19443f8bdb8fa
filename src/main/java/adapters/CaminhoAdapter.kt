package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.VideoItem
import com.pelnevio.bibleoffline_pt_ra.R
import com.squareup.picasso.Picasso
import views.ViewIds

/**
 * The lesson list of both courses (Caminho Perfeito and SAL): cover, lesson number and title; a
 * lesson not yet open (viewAtivo false) is shown dimmed with a lock. Taps go to clickListener,
 * which decides what a locked lesson does.
 */
class CaminhoAdapter(
    private val items: ArrayList<VideoItem>,
    private val activity: Activity,
    private val clickListener: (VideoItem, Int) -> Unit
) : RecyclerView.Adapter<CaminhoAdapter.LessonViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LessonViewHolder(LayoutInflater.from(activity).inflate(R.layout.caminho_item, parent, false))

    override fun onBindViewHolder(holder: LessonViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.setOnClickListener { clickListener(item, position) }
        holder.itemView.findViewById<TextView>(ViewIds.textTitle).text = item.tituloLabel
        holder.itemView.findViewById<TextView>(ViewIds.textSubtitle).text = item.listLabel
        holder.itemView.findViewById<View>(R.id.lockIcon).visibility = if (item.viewAtivo) View.GONE else View.VISIBLE
        holder.itemView.alpha = if (item.viewAtivo) 1f else 0.5f
        if (!item.capaImageURL.isNullOrEmpty()) {
            Picasso.get().load(item.capaImageURL).into(holder.itemView.findViewById<ImageView>(ViewIds.imageItem))
        } else {
            val cover = holder.itemView.findViewById<ImageView>(ViewIds.imageItem)
            Picasso.get().cancelRequest(cover)
            cover.setImageDrawable(null)
        }
    }

    override fun getItemCount() = items.size

    class LessonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
