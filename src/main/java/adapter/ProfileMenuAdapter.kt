package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Note
import com.pelnevio.bibleoffline_pt_ra.R

/** Rows of the profile hub: the item's icon tinted with its colour and its title; a tap hands the item back. */
class ProfileMenuAdapter(
    private val items: ArrayList<Note>,
    private val context: Context,
    private val onClick: (Note, Int) -> Unit
) : RecyclerView.Adapter<ProfileMenuAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.menu_icon)
        val title: TextView = view.findViewById(R.id.menu_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_profile_menu, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        item.imageInt?.let { holder.icon.setImageResource(it) }
        item.colorIcon?.let { holder.icon.setColorFilter(it) }
        holder.title.text = item.titleLabel
        holder.itemView.setOnClickListener { onClick(item, holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = items.size
}
