/*
 * Lists one verse as it reads in several Bible versions. Each CompareModel row shows the language
 * code and name, the verse text, and a reference built from book, chapter and verse. Tapping a row
 * passes its model to onItemClick.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.comparar

import databinding.CompareItemBinding

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_ra.android.models.CompareModel

import java.util.ArrayList

class CompareAdapter(private val dataSet: ArrayList<CompareModel>, private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onItemClick: ((CompareModel) -> Unit)? = null
    override fun getItemCount(): Int {
        return dataSet.size
    }



    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CompareViewHolder {

        val binding = CompareItemBinding.inflate(LayoutInflater.from(context), viewGroup, false)
        return CompareViewHolder(binding, context)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as CompareViewHolder
        val obj = dataSet[position]
        holder.binding.textLinguaCod.text = obj.linguaCod
        holder.binding.textLinguaTexto.text = obj.linguaTexto
        holder.binding.textTexto.text = obj.texto
        // For example, livrotexto "João" with cap 3 and ver 16 gives "João 3:16".
        val fullQuote = "${obj.livrotexto} ${obj.cap}:${obj.ver}"
        holder.binding.textReference.text = fullQuote
        // A click does nothing while onItemClick is null; the model is looked up by the position
        // captured at bind time.
        holder.binding.itemLayout.setOnClickListener {
            if (null != onItemClick) {
                onItemClick?.invoke((dataSet[position]))
            }
        }
    }


    class CompareViewHolder(val binding: CompareItemBinding, var context: Context) : RecyclerView.ViewHolder(binding.root)
}
