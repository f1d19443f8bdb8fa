/*
 * Shows a list of Note items in a RecyclerView: onCreateViewHolder inflates a podcast_item row,
 * and onBindViewHolder wires the row click and calls bind to fill the icon and title.
 */
package app.podcast

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.model.Note
import views.ViewIds
import com.pelnevio.bibleoffline_pt_ra.R

/**
 * clickListener receives the tapped Note and the position captured when that row was last bound.
 */
class NoteAdapter(
    private val notes: List<Note>,
    private val context: Context,
    private val clickListener: (Note, Int) -> Unit
) : RecyclerView.Adapter<NoteAdapter.NoteViewHolder>() {

    class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(note: Note) {
            val icon = itemView.findViewById<ImageView>(ViewIds.icon)
            val heartImage = itemView.findViewById<ImageView>(ViewIds.heartImage)
            val resources = itemView.context.resources
            val theme = itemView.context.theme

            // A null imageInt sets a null drawable, which clears any icon left over from a
            // recycled row.
            icon.setImageDrawable(note.imageInt?.let {
                ContextCompat.getDrawable(itemView.context, it)
            })

            val titleTitle = itemView.findViewById<TextView>(ViewIds.titleText)
            // Passing Typeface.NORMAL keeps the current font family but resets its style, so a
            // recycled row shows no leftover bold or italic.
            titleTitle.setTypeface(titleTitle.typeface, Typeface.NORMAL)
            heartImage.apply {
                setVisibility(View.VISIBLE)
            }
            titleTitle.setText(note.titleLabel)
        }
    }

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val note = notes[position]
        // The listener is replaced on every bind, so a recycled view reports the note and position
        // of its latest bind.
        holder.itemView.findViewById<ConstraintLayout>(ViewIds.itemLayout).setOnClickListener {
            clickListener(note, position)
        }
        holder.bind(note)
    }

    override fun getItemCount(): Int = notes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.podcast_item, parent, false)
        return NoteViewHolder(view)
    }
}
