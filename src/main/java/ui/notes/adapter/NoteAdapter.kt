/*
 * Shows a list of note strings in a RecyclerView, one inflated card per note, and reports taps
 * through a callback. Binding fills the row's text and attaches a card click listener that passes
 * the note and its index to clickListener.
 */
package ui.notes.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_ra.hinario.R

import views.ViewIds

class NoteAdapter(
    private val notes: List<String>,
    private val context: Context,
    private val clickListener: (note: String, id: Int) -> Unit
) :
    RecyclerView.Adapter<NoteAdapter.NoteViewHolder>() {

    /**
     * The tapped view is ignored; only note and id reach the callback.
     */
    private fun onNoteClick(note: String, id: Int, view: View) {
        clickListener(note, id)
    }

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val note = notes[position]
        // The listener captures the bind-time position as the id, so tapping the third note
        // reports id 2.
        holder.itemView.findViewById<CardView>(ViewIds.noteCard)
            .setOnClickListener { onNoteClick(note, position, it) }
        holder.bindNote(note)
    }

    override fun getItemCount(): Int = notes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        // attachToRoot is false because RecyclerView attaches rows itself; parent still supplies
        // layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_item, parent, false)
        return NoteViewHolder(view)
    }

    class NoteViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bindNote(note: String) {
            itemView.findViewById<TextView>(ViewIds.noteText).text = note
        }
    }
}
