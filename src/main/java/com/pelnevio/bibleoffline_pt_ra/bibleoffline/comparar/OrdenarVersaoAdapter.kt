/*
 * Lists the chosen versions in an order the user can change. The rows are backed by an
 * AsyncListDiffer instead of a list field, so callers submit new lists through differ. The differ
 * compares each new list with the old one in the background and then updates only the rows that
 * changed. Each row routes taps and remove-button taps to the listeners set through the two
 * setters. Banned languages get no handlers and no reorder or remove icons.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.comparar

import databinding.OrdenarVersaoItemBinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_ra.R
import app.model.LanguageItem

class OrdenarVersaoAdapter : RecyclerView.Adapter<OrdenarVersaoAdapter.OrdenarVersaoViewHolder>() {

    private var onItemClickListener: ((LanguageItem) -> Unit)? = null
    private var onRemoveItemClickListener: ((LanguageItem) -> Unit)? = null

    private val differCallBack = object : DiffUtil.ItemCallback<LanguageItem>() {
        override fun areItemsTheSame(oldItem: LanguageItem, newItem: LanguageItem): Boolean {
            // Items with the same linguaCod count as one entry, so a changed name or flag rebinds
            // that row instead of removing it and inserting a new one.
            return oldItem.linguaCod == newItem.linguaCod
        }


        override fun areContentsTheSame(oldItem: LanguageItem, newItem: LanguageItem): Boolean {
            return oldItem == newItem
        }

    }


    val differ = AsyncListDiffer(this, differCallBack)


    /**
     * Returns a mutable copy, so callers can reorder or edit it without changing the list the
     * differ holds.
     */
    fun getActualItens(): List<LanguageItem> {
        return differ.currentList.toMutableList()
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    fun setOnItemClickListener(listener: (LanguageItem) -> Unit) {
        onItemClickListener = listener
    }

    fun setOnRemoveItemClickListener(listener: (LanguageItem) -> Unit) {
        onRemoveItemClickListener = listener
    }

    override fun onBindViewHolder(holder: OrdenarVersaoViewHolder, position: Int) {
        val movieItem = differ.currentList[position]
        holder.bindView(movieItem)
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): OrdenarVersaoViewHolder {
        val itemViewBinding = DataBindingUtil.inflate(
            LayoutInflater.from(parent.context),
            R.layout.ordenar_versao_item,
            parent,
            false
        ) as OrdenarVersaoItemBinding

        return OrdenarVersaoViewHolder(itemViewBinding)


    }

    inner class OrdenarVersaoViewHolder(
        private val itemViewBinding: OrdenarVersaoItemBinding
    ) : RecyclerView.ViewHolder(itemViewBinding.root) {

        fun bindView(movieItem: LanguageItem){


            with(itemViewBinding) {
                textLinguaCod.text = movieItem.linguaCodTexto
                textLinguaTexto.text = movieItem.linguaTexto
                val isLinguaBan = movieItem.isLinguaBan
                if (isLinguaBan) {
                    // INVISIBLE keeps the icons' space, so banned rows stay aligned with the
                    // others. The listeners are cleared because a recycled holder may still carry
                    // handlers from an earlier item.
                    reorderIcon.visibility = View.INVISIBLE
                    removeButton.visibility = View.INVISIBLE
                    root.setOnClickListener(null)
                    removeButton.setOnClickListener(null)
                } else {
                    reorderIcon.visibility = View.VISIBLE
                    removeButton.visibility = View.VISIBLE
                    root.setOnClickListener {
                        // The listener is read at click time, so one set after binding still
                        // receives the tap.
                        onItemClickListener?.let { it(movieItem) }
                    }
                    removeButton.setOnClickListener {
                        onRemoveItemClickListener?.let { it(movieItem) }
                    }
                }
            }
        }
    }
}
