/*
 * Shows a list of LanguageItem rows in a RecyclerView, mixing header rows with switchable language
 * rows. getItemViewType picks the row kind from each item's isHeader flag, onCreateViewHolder
 * inflates the matching binding, and onBindViewHolder fills it in. The whole list is replaced
 * through setDataSet, which redraws every row. When the user flips a language switch, that item's
 * isChecked is changed in place in the shared list and the callback registered with
 * setOnLanguageSelected is called with it.
 */
package app.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.HeaderBinding
import app.databinding.ItemAddVersionBinding
import app.model.LanguageItem

class LanguageAdapter(
    private var dataSet: ArrayList<LanguageItem>,
    private var context: Context,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes are 0 for language rows and 1 for headers, and getItemViewType and
     * onCreateViewHolder must agree on these values.
     */
    private var languageViewType = 0
    private val headerViewType = 1
    private var onLanguageSelected: ((LanguageItem) -> Unit)? = null

    class LanguageViewHolder(val binding: ItemAddVersionBinding, private var context: Context) :
        RecyclerView.ViewHolder(binding.root)

    class HeaderViewHolder(val binding: HeaderBinding, private var context: Context) :
        RecyclerView.ViewHolder(binding.root)


    /**
     * Keeps a reference to the caller's list rather than a copy, then calls notifyDataSetChanged
     * so every row is rebound.
     */
    fun setDataSet(filterList: ArrayList<LanguageItem>) {
        dataSet = filterList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (dataSet[position].isHeader) {
            headerViewType
        } else {
            languageViewType
        }
    }

    // Método para registrar o listener
    fun setOnLanguageSelected(listener: (LanguageItem) -> Unit) {
        onLanguageSelected = listener
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSet[position]

        if (viewHolder.itemViewType == languageViewType) {
            val holder = viewHolder as LanguageViewHolder
//          Configurar os dados do item
            holder.binding.nameText.text = item.linguaTexto
            holder.binding.signatureText.text = item.linguaCodTexto

            // Configurar o SwitchMaterial
            holder.binding.versionSwitch.isChecked = item.isChecked
            // A new listener replaces the recycled row's old one on each bind. The isPressed check
            // means only user taps are reported. A programmatic change, such as the isChecked
            // assignment above firing the previous listener, does not update the data or call the
            // callback.
            holder.binding.versionSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    dataSet[position].isChecked = isChecked
                    onLanguageSelected?.invoke(dataSet[position])
                }
            }
            // Items with isLinguaBan show the default icon in place of the switch, so they cannot
            // be toggled. Both branches set both views because a recycled row may still have the
            // other state.
            if (item.isLinguaBan) {
                holder.binding.versionSwitch.visibility = View.GONE
                holder.binding.defaultIcon.visibility = View.VISIBLE
            }else {
                holder.binding.versionSwitch.visibility = View.VISIBLE
                holder.binding.defaultIcon.visibility = View.GONE
            }
        } else {
            val holder = viewHolder as HeaderViewHolder
//          Configurar os dados do header
            holder.binding.nameText.text = item.idioma
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == languageViewType) {
            LanguageViewHolder(
                binding = ItemAddVersionBinding.inflate(
                    LayoutInflater.from(context),
                    viewGroup,
                    false
                ),
                context,
            )
        } else if (viewType == headerViewType) {
            HeaderViewHolder(
                binding = HeaderBinding.inflate(LayoutInflater.from(context), viewGroup, false),
                context,
            )
        } else {
            // Any view type other than 0 or 1 falls back to a language row.
            LanguageViewHolder(
                binding = ItemAddVersionBinding.inflate(
                    LayoutInflater.from(context),
                    viewGroup,
                    false
                ),
                context,
            )
        }
    }
}
