package adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.DestaqueModel
import com.pelnevio.bibleoffline_pt_ra.R

/** Store and highlight cards: the title (comment) and subtitle (link) of each item; a tap hands the item to onClick. */
class DestaqueAdapter(
    private val items: MutableList<DestaqueModel>,
    private val activity: Activity,
    private val onClick: (DestaqueModel, Int) -> Unit
) : RecyclerView.Adapter<DestaqueAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.destaqueTitle)
        val subtitle: TextView = view.findViewById(R.id.destaqueSubtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_destaque, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.comment
        holder.subtitle.text = item.link
        holder.itemView.setOnClickListener { onClick(item, holder.bindingAdapterPosition) }
    }
}
