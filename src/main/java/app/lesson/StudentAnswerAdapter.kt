/*
 * Shows a list of Exercise rows as cards of a student's answers. Each card puts note.perguntaAluno
 * in the title and note.script in the answer field, under a fixed hint. Card taps go to the
 * caller's lambda with the row and its position. The holder sets no listeners on the answer field,
 * so edits made there are not stored.
 */
package app.lesson

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import app.model.Exercise
import views.ViewIds

class StudentAnswerAdapter(private val notes: List<Exercise>,private val context: Context, private val clickListener: (note: Exercise, position: Int)->Unit) : RecyclerView.Adapter<StudentAnswerAdapter.StudentAnswerViewHolder>() {

    private fun onItemClick(note: Exercise, position: Int, it: View){
        clickListener.invoke(note, position)
    }

    override fun onBindViewHolder(holder: StudentAnswerViewHolder, position: Int) {
        val note = notes[position]
        // The listener is replaced on each bind so a tap reports this row's note and position, not
        // a previous row's.
        holder.itemView.findViewById<CardView>(ViewIds.cardView).setOnClickListener() { onItemClick(note, position, it) }
        holder.bind(note)

    }

    override fun getItemCount(): Int {
        return notes.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentAnswerViewHolder {
        return StudentAnswerViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.sal_item_resposta_aluno,
                parent,
                false
            )
        )
    }

    class StudentAnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(note: Exercise) {
            val scripttxt: TextView = itemView.findViewById<TextView>(ViewIds.scriptText)
            val titulo: TextView = itemView.findViewById(ViewIds.titleText)
            val whatsAppButton: Button = itemView.findViewById(ViewIds.actionButton)

            val perguntaLayout: TextInputLayout = itemView.findViewById(ViewIds.answerLayout)
            val verTextEdit: TextInputEditText =  itemView.findViewById(ViewIds.answerEditText)



            // Every bind sets all four visibilities and both texts, so a recycled holder carries
            // nothing over from its previous row.
            scripttxt.visibility = View.GONE
            titulo.visibility = View.VISIBLE
            whatsAppButton.visibility = View.GONE
            perguntaLayout.visibility = View.VISIBLE




            titulo.text = note.perguntaAluno

            perguntaLayout.hint = "Resposta feita pelo Aluno"

            verTextEdit.setText( note.script)

                }
    }
}
