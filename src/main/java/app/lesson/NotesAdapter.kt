/*
 * Shows VideoItem cards with a cover image, a title and an on/off switch, and mirrors each switch
 * change to a Firebase Realtime Database. onBindViewHolder sets the card's click callback and a
 * logging listener on the switch, then calls bind, which replaces that switch listener with one
 * that updates the item and writes to the database. Covers load through Picasso.
 */
package app.lesson

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.model.VideoItem
import views.ViewIds
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.Picasso

internal class NotesAdapter(
    private val notes: List<VideoItem>,
    private val context: Context,
    private val clickListener: (VideoItem, Int) -> Unit
) : RecyclerView.Adapter<NotesAdapter.NoteViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder =
        NoteViewHolder(LayoutInflater.from(context).inflate(R.layout.sal_card_alunos_aulas, parent, false))

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val item = notes[position]
        holder.itemView.findViewById<CardView>(ViewIds.cardItem).setOnClickListener { clickListener.invoke(item, position) }
        holder.itemView.findViewById<Switch>(ViewIds.switchActive).setOnCheckedChangeListener { v, isChecked ->
            Log.e("MyActivity", "Clicked on item at position $isChecked")
        }
        holder.bind(item, notes, position)
    }

    override fun getItemCount() = notes.size

    internal class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(note: VideoItem, notes: List<VideoItem>, position: Int) {
            val imageView = itemView.findViewById<ImageView>(ViewIds.imageItem)
            val titleTextView: TextView = itemView.findViewById(ViewIds.textTitle)
            val cardswitch = itemView.findViewById<Switch>(ViewIds.switchActive)
            // Setting isChecked here triggers only the logging listener from onBindViewHolder,
            // because the database listener is attached on the next line, so rebinding a recycled
            // row writes nothing.
            cardswitch.isChecked = note.playImage
            cardswitch.setOnCheckedChangeListener { buttonView, isChecked ->
                note.playImage = isChecked
                val dbRef = FirebaseDatabase.getInstance("https://lessons-db.example/").getReference("")
                // For videoID "aula15" the value goes to the certificado flag under aula14; any
                // other video writes its own ativo flag. Both paths sit under gep, then tarefas,
                // then the item's commentLabel.
                if (note.videoID.toString().contentEquals("aula15")) {
                    dbRef
                        .child("gep")
                        .child("tarefas")
                        .child(note.commentLabel.toString())
                        .child("aula14")
                        .child("certificado")
                        .setValue(cardswitch.isChecked)
                } else {
                    dbRef
                        .child("gep")
                        .child("tarefas")
                        .child(note.commentLabel.toString())
                        .child(note.videoID.toString())
                        .child("ativo")
                        .setValue(cardswitch.isChecked)
                }
            }

            titleTextView.text = note.tituloLabel

            // With no URL, any pending load is cancelled and the ImageView is cleared.
            if (note.capaImageURL != null) {
                Picasso.get().load(note.capaImageURL).into(imageView)
            } else {
                Picasso.get().cancelRequest(imageView)
                imageView.setImageDrawable(null)
            }

        }
    }
}
