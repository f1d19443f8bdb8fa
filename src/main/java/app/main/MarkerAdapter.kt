package app.main

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.ColorButton
import com.pelnevio.bibleoffline_pt_ra.R

/**
 * The marker bar of the readers: one button per colour, named by its marker text; a tap hands the
 * colour and its position to the callback. The selected marker (selButton) is shown underlined.
 */
class MarkerAdapter(
    private val items: ArrayList<ColorButton>,
    private val activity: Activity,
    private val onClick: (ColorButton?, Int) -> Unit
) : RecyclerView.Adapter<MarkerAdapter.MarkerHolder>() {

    class MarkerHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.markerName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarkerHolder =
        MarkerHolder(LayoutInflater.from(activity).inflate(R.layout.item_marker, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MarkerHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.catCor
        holder.name.setBackgroundColor(item.intCor ?: Color.WHITE)
        holder.name.paint.isUnderlineText = item.selButton
        holder.name.setOnClickListener { onClick(item, holder.bindingAdapterPosition) }
    }
}
