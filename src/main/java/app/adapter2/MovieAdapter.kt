/*
 * Shows language items as cards whose list is held by an AsyncListDiffer, so callers update it
 * through differ.submitList, and the diff result is dispatched to this adapter as row changes.
 * Each bind writes the code and name texts. For items not marked isLinguaBan, it also sends card
 * clicks to clickListener and action button clicks to detailsListener.
 */
package app.adapter2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.databinding.MovieItemBinding
import app.model.LanguageItem
import com.pelnevio.bibleoffline_pt_ra.R

class MovieAdapter : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {

    private var clickListener: ((LanguageItem) -> Unit)? = null
    private var detailsListener: ((LanguageItem) -> Unit)? = null

    private val diffCallback: MovieDiffCallback = MovieDiffCallback()
    /**
     * getItemCount and onBindViewHolder both read currentList, so the row count and contents come
     * from the list the differ last applied.
     */
    val differ: AsyncListDiffer<LanguageItem> = AsyncListDiffer(this, diffCallback)

    fun setDetailsListener(listener: (LanguageItem) -> Unit) {
        detailsListener = listener
    }

    override fun getItemCount(): Int = differ.currentList.size

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movieItem = differ.currentList[position]
        holder.bind(movieItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        // Inflates R.layout.movie_card with DataBindingUtil as a MovieItemBinding without
        // attaching it to the parent, which RecyclerView does itself.
        val binding = DataBindingUtil.inflate<MovieItemBinding>(
            LayoutInflater.from(parent.context),
            R.layout.movie_card, parent, false
        )
        return MovieViewHolder(binding)
    }

    inner class MovieViewHolder(private val binding: MovieItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(movieItem: LanguageItem) {
            binding.codeText.text =  movieItem.linguaCodTexto
            binding.languageText.text = movieItem.linguaTexto

            // Blocked items hide the check icon and the action button and clear both click
            // listeners, so a recycled card keeps no handler from an earlier item.
            if (movieItem.isLinguaBan){
                binding.checkIcon.visibility = View.INVISIBLE
                binding.actionButton.visibility = View.INVISIBLE
                binding.root.setOnClickListener(null)
                binding.actionButton.setOnClickListener(null)
            }else{
                binding.checkIcon.visibility = View.VISIBLE
                binding.actionButton.visibility = View.VISIBLE

                // Configure o listener de clique no card usando clickListener
                binding.root.setOnClickListener {
                    clickListener?.invoke(movieItem)
                }
                binding.actionButton.setOnClickListener {
                    detailsListener?.invoke(movieItem)
                }
            }

        }
    }

    /**
     * areItemsTheSame relies on LanguageItem equality, while areContentsTheSame compares only
     * linguaCod. Two matching items with the same code are therefore not rebound, even if their
     * other fields differ.
     */
    class MovieDiffCallback : DiffUtil.ItemCallback<LanguageItem>() {

        override fun areItemsTheSame(oldItem: LanguageItem, newItem: LanguageItem): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: LanguageItem, newItem: LanguageItem): Boolean {
            return oldItem.linguaCod == newItem.linguaCod
        }
    }

}
