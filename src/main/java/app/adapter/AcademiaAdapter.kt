package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.models.PlanoModel.AcademiaModel

/** The Academia plan list: title, subtitle and number of days; a tap hands the plan to the listener. */
class AcademiaAdapter(
    private val items: MutableList<AcademiaModel?>,
    private val context: Context,
    private val clickListener: (AcademiaModel?, Int) -> Unit
) : RecyclerView.Adapter<AcademiaAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.academia_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item?.title
        holder.subtitle.text = item?.subtitle
        holder.days.text = context.getString(R.string.academia_dias, item?.dias ?: 0)
        holder.itemView.setOnClickListener { clickListener(item, position) }
    }

    override fun getItemCount(): Int = items.size

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.string_titulo)
        val subtitle: TextView = itemView.findViewById(R.id.string_descricao)
        val days: TextView = itemView.findViewById(R.id.dayText)
    }
}
