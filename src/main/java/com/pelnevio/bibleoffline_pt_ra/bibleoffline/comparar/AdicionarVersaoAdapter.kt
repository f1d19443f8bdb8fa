/*
 * Shows Bible versions grouped under language headers and lets the user tick the versions to add.
 * Each LanguageItem flagged isHeader becomes a header row showing its idioma, and every other item
 * becomes a check-box row. filterList replaces the whole backing list and redraws. A user tap on a
 * check box writes the new state into that item and passes the item to onItemClick. Banned
 * languages show an indicator instead of the check box.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.comparar

import databinding.VersaoHeaderBinding
import databinding.VersaoItemBinding

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

import app.model.LanguageItem

import java.util.ArrayList

class AdicionarVersaoAdapter(private var dataSet: ArrayList<LanguageItem>,
    private var context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Item rows use 0 and headers use 1. onCreateViewHolder also builds an item row for any other
     * view type.
     */
    private var ITEM_VIEW_TYPE = 0
    private val HEADER_VIEW_TYPE = 1

    var onItemClick: ((LanguageItem) -> Unit)? = null

    @SuppressLint("NotifyDataSetChanged")
    fun filterList(filterList: ArrayList<LanguageItem>) {
        // The adapter keeps the list it is given, not a copy, so later isChecked changes are
        // written onto those same LanguageItem objects.
        dataSet = filterList
        notifyDataSetChanged()
    }


    override fun getItemViewType(position: Int): Int {
        return if (dataSet[position].isHeader) {
            HEADER_VIEW_TYPE
        } else {
            ITEM_VIEW_TYPE
        }

    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_VIEW_TYPE) {
            val binding = VersaoItemBinding.inflate(LayoutInflater.from(context), viewGroup, false)
            ItemViewHolder(binding, context)
        } else if (viewType == HEADER_VIEW_TYPE) {
            val binding = VersaoHeaderBinding.inflate(LayoutInflater.from(context), viewGroup, false)
            HeaderViewHolder(binding, context)
        } else {
            val binding = VersaoItemBinding.inflate(LayoutInflater.from(context), viewGroup, false)
            ItemViewHolder(binding, context)
        }
    }


    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val obj = dataSet[position]
        if (viewHolder.itemViewType == ITEM_VIEW_TYPE) {
            val viewHolder1 = viewHolder as ItemViewHolder

            viewHolder1.binding.textLinguaTexto.text = obj.linguaTexto
            viewHolder1.binding.textLinguaCod.text = obj.linguaCodTexto
            val checked = obj.isChecked
            viewHolder1.binding.checkBox.isChecked = checked
            // The isPressed check ignores changes made from code, such as the isChecked assignment
            // above. That assignment can trigger the listener left over from this holder's
            // previous binding.
            viewHolder1.binding.checkBox.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
                if (compoundButton.isPressed) {
                    // Uses the position captured at bind time. filterList calls
                    // notifyDataSetChanged, which rebinds every row, so the listeners are replaced
                    // whenever the list is swapped.
                    dataSet[position].isChecked = b
                    if (null != onItemClick) {
                        onItemClick?.invoke(dataSet[position])
                    }
                }
            }
            // Hiding the check box means a banned language cannot be toggled from this list.
            if (obj.isLinguaBan) {
                viewHolder1.binding.checkBox.visibility = View.GONE
                viewHolder1.binding.banIndicator.visibility = View.VISIBLE
            } else {
                viewHolder1.binding.checkBox.visibility = View.VISIBLE
                viewHolder1.binding.banIndicator.visibility = View.GONE
            }
        } else {
            val viewHolder1 = viewHolder as HeaderViewHolder
            viewHolder1.binding.textIdioma.text = obj.idioma
        }
    }

    class HeaderViewHolder(val binding: VersaoHeaderBinding, var context: Context) :
        RecyclerView.ViewHolder(binding.root)

    class ItemViewHolder(val binding: VersaoItemBinding, var context: Context) :
        RecyclerView.ViewHolder(binding.root)
}
