/*
 * Lists BookInfo entries as one card each, showing the version code and name, the text, and a
 * book, chapter and verse reference. Tapping a card passes its entry to the callback registered
 * through setOnVerseClickListener, and nothing happens before one is set.
 */
package app.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemCompareBinding
import app.model.BookInfo

class VerseAdapter(private val dataSet: ArrayList<BookInfo>, private var context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: ((BookInfo) -> Unit)? = null

    class VerseViewHolder(val binding: ItemCompareBinding, private var context: Context) :
        RecyclerView.ViewHolder(binding.root)


    fun setOnVerseClickListener(listener: (BookInfo) -> Unit) {
        this.listener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VerseViewHolder {
        return VerseViewHolder(
            binding = ItemCompareBinding.inflate(LayoutInflater.from(context), viewGroup, false),
            context,
        )
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as VerseViewHolder
        holder.binding.versionCodeText.text = dataSet[position].linguaCod
        holder.binding.versionNameText.text = dataSet[position].linguaTexto
        holder.binding.verseText.text = dataSet[position].texto
        // Builds the reference as "livrotexto cap:ver", for example livrotexto "John", cap 3 and
        // ver 16 give "John 3:16".
        holder.binding.bookNameText.text =
            "${dataSet[position].livrotexto} ${dataSet[position].cap}:${dataSet[position].ver}"

        // This is set again on every bind so that a recycled card reports the entry now at this
        // position rather than its previous one.
        holder.binding.cardView.setOnClickListener {
            listener?.invoke(dataSet[position])
        }
    }
}
