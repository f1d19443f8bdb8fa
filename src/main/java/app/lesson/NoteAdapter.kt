/*
 * Builds lesson cards from a list of Exercise rows, choosing each card's layout from the row's
 * tipo string. The view holder first resets every optional widget, then one branch of an if-else
 * chain shows body text, a video thumbnail, an answer field or a single action button. Card taps
 * go back to the caller through the constructor lambda, with the row and its position. For the
 * student-question type, bind reads the stored answer from Firebase Realtime Database with a
 * one-shot listener. The holder then writes edits back to that same node when the Done key is
 * pressed or the field loses focus. The holder's saved, lastText and answerListener fields carry
 * state between bind and these callbacks.
 */
package app.lesson

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalComentariosProfActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

import java.net.URLEncoder

import app.model.Exercise
import utils.BibleUtils
import com.google.android.youtube.player.YouTubeIntents
import views.ViewIds

/**
 * activity must be non-null by the time rows are bound, because onBindViewHolder takes its
 * application with !!; it also supplies the inflater's context.
 */
class NoteAdapter(private val notes: List<Exercise>, private val activity: FragmentActivity?, private val clickListener: (note: Exercise, position: Int)->Unit) : RecyclerView.Adapter<NoteAdapter.NoteViewHolder>() {

    /**
     * Forwards a card tap to the caller's lambda; the tapped View is not passed on.
     */
    private fun onItemClick(note: Exercise, position: Int, it: View){
        clickListener.invoke(note, position)
    }

    /**
     * Holds activity as a plain Context once the first holder has been created.
     */
    private var context: Context? = null
    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val note = notes[position]
        // The click listener is replaced on every bind so it captures this row's note and position
        // rather than those of the holder's previous row.
        holder.itemView.findViewById<CardView>(ViewIds.cardView).setOnClickListener() { onItemClick(note, position, it) }
        // bind receives the Application as its context, and openWhatsApp and openNotesActivity
        // start activities from it; that is why their intents add FLAG_ACTIVITY_NEW_TASK, which a
        // non-Activity context requires.
        holder.bind(note, activity?.application!!)
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        context = activity

        // Inflating with attachToRoot false lets RecyclerView attach the view itself while the
        // parent's layout params still apply.
        return NoteViewHolder(
            LayoutInflater.from(activity).inflate(
                R.layout.sal_item,
                parent,
                false
            )
        )
    }

    class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set once the answer is submitted with the Done key. While it is true and the text still
         * equals lastText, losing focus does not write the answer again. Losing focus with other
         * text clears it. The flag belongs to the holder, not the note, so it carries
         * over when the holder is rebound to another row.
         */
        private var saved = false
        // Last answer text loaded from or saved to the database
        private var lastText = ""
            /**
             * Lets SavedAnswerListener record the text it loaded, so a later focus loss with
             * unchanged text skips the write.
             */
            fun setLastText(text: String){ lastText = text}
        /**
         * Listener created by the latest bind of this holder; bind clears it first, so replies
         * meant for an earlier row can be recognised and dropped.
         */
        private var answerListener: SavedAnswerListener? = null

        /**
         * Receives the one-shot read of a question row's stored answer and copies it into the
         * answer field.
         */
        class SavedAnswerListener(val verTextEdit: TextInputEditText, private val holder: NoteViewHolder) : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }
            /**
             * Drops the reply if the holder has been rebound since the read started, because bind
             * then replaced or cleared answerListener. Example: the holder binds row 3, then is
             * scrolled and rebinds to row 7 before row 3's read returns; answerListener is now row
             * 7's listener, so row 3's answer is not written into row 7's field.
             */
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (holder.answerListener !== this) return
                // When nothing is stored, getValue yields null and the field ends up empty, so
                // lastText becomes the empty string.
                verTextEdit.setText(dataSnapshot.getValue(String::class.java))
                holder.setLastText(verTextEdit.text.toString())
            }
        }

        /**
         * Handles keyboard actions on the answer field. Only the Done action writes, to
         * gep/tarefas/<alunokey>/<aulakey>/respostas/<respostakey>/script, the same node that bind
         * reads and onFocusChanged writes.
         */
        private fun onEditorAction(
            note: Exercise,
            verTextEdit: TextInputEditText,
            v: TextView,
            actionId: Int,
            event: KeyEvent?
        ): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                val database = FirebaseDatabase.getInstance("https://database.example/")
                val ref = database.getReference("")
                val resposta = ref.child("gep")
                    .child("tarefas")
                    .child(note.alunokey.toString())
                    .child(note.aulakey.toString())
                    .child("respostas")
                    .child(note.respostakey.toString())
                    .child("script")
                // setValue is asynchronous; the snackbar and the state updates below run without
                // waiting for the write to finish.
                resposta.setValue(verTextEdit.text.toString())

                Snackbar.make( verTextEdit.rootView, itemView.context.getString(R.string.sal_resposta_salva), Snackbar.LENGTH_LONG).show()
                // Recording the text and setting saved lets the focus loss that often follows Done
                // skip a second, identical write.
                lastText = verTextEdit.text.toString()
                saved = true
            }

            // Returning false leaves the action unconsumed, so the TextView's own Done handling
            // still runs after the save.
            return false
        }

        /**
         * Writes the answer when the field loses focus, but only if the text is non-empty and
         * differs from lastText.
         */
        private fun onFocusChanged(
            verTextEdit: TextInputEditText,
            note: Exercise,
            v: View,
            hasFocus: Boolean
        ) {

            // If the text changed after a Done save, saved is cleared so the new text gets written
            // below. Example: Done saves "abc", then the user types "abcd" and leaves the field;
            // lastText is still "abc", so saved becomes false and the write goes ahead.
            if (!hasFocus && saved && !lastText.contentEquals(verTextEdit.text.toString())) saved = false
            if (!hasFocus && !saved) {

                // An empty field is not written, so clearing the text leaves the stored answer in
                // place.
                if (verTextEdit.text!!.length<1) return
                // Skips the write when the text still equals what was last loaded from or saved
                // to the database.
                if (lastText.contentEquals(verTextEdit.text.toString())) return



                val database = FirebaseDatabase.getInstance("https://database.example/")
                val ref = database.getReference("")
                val resposta = ref.child("gep")
                    .child("tarefas")
                    .child(note.alunokey.toString())
                    .child(note.aulakey.toString())
                    .child("respostas")
                    .child(note.respostakey.toString())
                    .child("script")
                resposta.setValue(verTextEdit.text.toString())
                Snackbar.make( verTextEdit.rootView, itemView.context.getString(R.string.sal_resposta_salva), Snackbar.LENGTH_LONG).show()
                lastText = verTextEdit.text.toString()
                saved = false
            }
        }

        /**
         * Plays the video whose id is in note.imagem through the YouTube player intent. If no
         * activity can handle that intent, it falls back to BibleUtils.openLink with the youtu.be
         * link and the sal_explicao_aula string.
         */
        private fun openVideo(
            note: Exercise,
            it: View?
        ) {
            val ytIntent = YouTubeIntents.createPlayVideoIntent(itemView.context, note.imagem)
            try {
                itemView.context.startActivity(ytIntent)
            } catch (ex: ActivityNotFoundException) {
                BibleUtils.openLink(
                    itemView.context,
                    "https://youtu.be/" + note.imagem,
                    itemView.context.getString(R.string.sal_explicao_aula)
                )
            }
        }

        /**
         * Builds a VIEW intent for a fixed phone number, with the encoded cp_whatsapp_msg text as
         * the message, restricted by setPackage to a single app.
         */
        private fun openWhatsApp(context: Context, it: View) {
            try {
                val packageManager = context.packageManager
                val i = Intent("android.intent.action.VIEW")
                // URL-encoding the message keeps spaces and symbols in the text from breaking the
                // query string.
                val url = "https://api.whatsapp.com/send?phone=+5500000000000&text=" +
                        URLEncoder.encode(
                            context.getString(R.string.cp_whatsapp_msg),
                            "UTF-8"
                        )
                i.setPackage("com.whatsapp")
                i.setData(Uri.parse(url))
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // resolveActivity returns null when no activity in that package handles the
                // intent, and then nothing is started; any exception is only logged.
                if (i.resolveActivity(packageManager) != null) {
                    context.startActivity(i)
                }
            } catch (e: Exception) {
                Log.e("ERROR WHATSAPP", e.toString())
            }

        }

        /**
         * Shows note.comentario in a dialog titled with sal_comentario; tapping OK goes to
         * onCommentDialogOk.
         */
        private fun showCommentDialog(note: Exercise, it: View) {
            AlertDialog.Builder(itemView.context)
                .setTitle(itemView.context.getString(R.string.sal_comentario))
                .setMessage(note.comentario)
                .setPositiveButton(
                    itemView.context.getString(android.R.string.ok)
                ) { dialog, which -> onCommentDialogOk(dialog, which) }
                .show()
        }

        private fun onCommentDialogOk(dialog: DialogInterface, which: Int) {

        }

        /**
         * Passes the lesson key as aulaid and the student question text as perguntaid to
         * SalComentariosProfActivity. NEW_TASK is added because bind hands this method the
         * Application context.
         */
        private fun openNotesActivity(context: Context, note: Exercise, it: View?) {
            val intent = Intent(context, SalComentariosProfActivity::class.java)
            intent.putExtra("aulaid", note.aulakey)
            intent.putExtra("perguntaid", note.perguntaAluno)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Builds the same dialog as showCommentDialog, but its message is note.script; the title
         * also uses sal_comentario.
         */
        private fun showScriptDialog(note: Exercise, it: View?) {
            AlertDialog.Builder(itemView.context)
                .setTitle(itemView.context.getString(R.string.sal_comentario))
                .setMessage(note.script)
                .setPositiveButton(
                    itemView.context.getString(android.R.string.ok)
                ) { dialog, which -> onScriptDialogOk(dialog, which) }
                .show()
        }

        private fun onScriptDialogOk(dialog: DialogInterface, which: Int) {

        }

        /**
         * Opens TextoBiblicoActivity at the book, chapter and verse stored in the note, using
         * itemView's context; verisculos is only logged.
         */
        private fun openVerse(note: Exercise, it: View?) {
            Log.v("TextoBiblico", note.verisculos.toString())
            val intent = Intent(itemView.context,
                TextoBiblicoActivity::class.java)
            intent.putExtra("bibleoffline.sal.LIVRO", note.livro)
            intent.putExtra("bibleoffline.sal.CAP", note.cap)
            intent.putExtra("bibleoffline.sal.VER", note.ver)

            itemView.context.startActivity(intent)
        }

        /**
         * Sets up the recycled card for one note. A holder keeps whatever its previous row set, so
         * the first block restores a baseline: body and title shown, button, answer field and
         * video hidden, listener cleared. Each branch then changes only what differs from that
         * baseline. A tipo that matches no branch shows the baseline with whatever text the views
         * already held.
         */
        fun bind(note: Exercise, context: Context) {

            val scripttxt: TextView = itemView.findViewById<TextView>(ViewIds.scriptText)
            val titulo: TextView = itemView.findViewById(ViewIds.titleText)
            val whatsAppButton: Button = itemView.findViewById(ViewIds.actionButton)
            val perguntaLayout: TextInputLayout = itemView.findViewById(ViewIds.answerLayout)
            val verTextEdit: TextInputEditText =  itemView.findViewById(ViewIds.answerEditText)
            val videoLayout: ConstraintLayout = itemView.findViewById(ViewIds.videoLayout)

            val imagem: ImageView = itemView.findViewById(ViewIds.videoThumbnail)


            scripttxt.visibility = View.VISIBLE
            titulo.visibility = View.VISIBLE

            whatsAppButton.visibility = View.GONE

            perguntaLayout.visibility = View.GONE
            videoLayout.visibility = View.GONE
            // Clearing the listener makes SavedAnswerListener ignore any reply still pending from
            // this holder's previous row.
            answerListener = null


        // Question for the student: the body shows the question, and the answer field is shown and
        // filled from the database.
        if (note.tipo == "perguntaAluno") {

            scripttxt.visibility = View.VISIBLE
            titulo.visibility = View.VISIBLE

            whatsAppButton.visibility = View.GONE

            perguntaLayout.visibility = View.VISIBLE


            titulo.text = itemView.context.getString(R.string.sal_pergunta)
            titulo.setTextColor(
                BibleUtils.getColorFromAttr(
                    itemView.context,
                    R.attr.colorAccent
                )
            )

            scripttxt.text = note.perguntaAluno


            perguntaLayout.hint = itemView.context.getString(R.string.sal_resposta_hint)

            // The Done action with a plain text input class makes the keyboard offer Done, which
            // reaches onEditorAction.
            verTextEdit.imeOptions = EditorInfo.IME_ACTION_DONE
            verTextEdit.setRawInputType( InputType.TYPE_CLASS_TEXT )
            // Both listeners are set again on each bind so they capture this row's note instead of
            // the previous row's.
            verTextEdit.setOnEditorActionListener{v, actionId, event -> onEditorAction(
                note,
                verTextEdit,
                v,
                actionId,
                event
            ) }
            verTextEdit.onFocusChangeListener =
                View.OnFocusChangeListener() { v, hasFocus -> onFocusChanged(
                    verTextEdit,
                    note,
                    v,
                    hasFocus
                ) }

            val database = FirebaseDatabase.getInstance("https://database.example/")
            val ref = database.getReference("")
            val resposta = ref.child("gep")
                .child("tarefas")
                .child(note.alunokey.toString())
                .child(note.aulakey.toString())
                .child("respostas")
                .child(note.respostakey.toString())
                .child("script")

            // The listener is stored before the read starts so that, when the reply arrives,
            // SavedAnswerListener can compare itself with answerListener.
            val listener = SavedAnswerListener(verTextEdit, this)
            answerListener = listener
            resposta.addListenerForSingleValueEvent(listener)

        } else

        // SE FOR VIDEO MOSTRA VIDEO

        if (note.tipo == "video" && note.imagem != null) {

            titulo.text = itemView.context.getString(R.string.sal_video)
            titulo.setTextColor(
                BibleUtils.getColorFromAttr(
                    itemView.context,
                    R.attr.colorAccent
                )
            )

            scripttxt.visibility = View.GONE
            titulo.visibility = View.VISIBLE

            whatsAppButton.visibility = View.GONE

            perguntaLayout.visibility = View.GONE


            // An empty id hides the video area, so no thumbnail is loaded and no click handler is
            // set.
            if (note.imagem!!.length < 1) {
                videoLayout.visibility = View.GONE
            } else {



                videoLayout.visibility = View.VISIBLE

                // Sets Video Layout click listener

                val urlimage = "https://img.youtube.com/vi/" + note.imagem + "/0.jpg"
                // Picasso loads the thumbnail built from the video id into the ImageView
                // asynchronously.
                Picasso.get()
                    .load(urlimage)
                    .into(imagem)

                // A tap anywhere in the video area opens the video, or the link fallback in
                // openVideo.
                videoLayout.setOnClickListener { openVideo(note, it) }

            }

        } else

        if (note.tipo == "objetivo") {
            // The objetivo, instrucao and conclusao rows keep the baseline visibility; they differ
            // only in which note field fills the body and which title string is shown.
            scripttxt.text = note.objetivo
            titulo.text = itemView.context.getString(R.string.sal_objetivo)
            titulo.setTextColor(
                BibleUtils.getColorFromAttr(
                    itemView.context,
                    R.attr.colorAccent
                )
            )
        } else

        if (note.tipo == "instrucao") {
            scripttxt.text = note.instrucao
            titulo.text = itemView.context.getString(R.string.sal_instrucao)
            titulo.setTextColor(
                BibleUtils.getColorFromAttr(
                    itemView.context,
                    R.attr.colorAccent
                )
            )
        } else

        if (note.tipo == "conclusao") {
            scripttxt.text = note.conclusao
            titulo.text = itemView.context.getString(R.string.sal_conclusao)
            titulo.setTextColor(
                BibleUtils.getColorFromAttr(
                    itemView.context,
                    R.attr.colorAccent
                )
            )
        } else

        if (note.tipo == "pergunta") {
            // The pergunta and resposta rows both show note.script in the body; only the title
            // string differs.
            scripttxt.text = note.script
            titulo.text = itemView.context.getString(R.string.sal_pergunta)
            titulo.setTextColor(
                BibleUtils.getColorFromAttr(
                    itemView.context,
                    R.attr.colorAccent
                )
            )
        } else

        if (note.tipo == "resposta") {
            scripttxt.text = note.script
            titulo.text = itemView.context.getString(R.string.sal_resposta)
            titulo.setTextColor(
                BibleUtils.getColorFromAttr(
                    itemView.context,
                    R.attr.colorAccent
                )
            )
        } else

        if (note.tipo!!.contains("argumento") ) {
            // Any tipo containing argumento gets a numbered title from its digits. Example: tipo
            // "argumento03" gives ordinalOf "3", so the title reads "3ª " followed by
            // sal_explicacao and a colon.
            scripttxt.text = note.script

            titulo.text = ordinalOf(note.tipo!!) + "ª " + itemView.context.getString(R.string.sal_explicacao) + ":"
            // Unlike the other branches, the title colour here comes from note.cor: 1 selects
            // white, and any other value selects black.
            if (note.cor == 1)
                titulo.setTextColor( Color.WHITE )
            else
                titulo.setTextColor( Color.BLACK )
        } else

        if (note.tipo == "whatsapp") {
            // The whatsapp, comentario, anotacoes, adicional and versiculo rows show actionButton
            // as their only view and differ in its label and tap action.
            scripttxt.visibility = View.GONE
            titulo.visibility = View.GONE

            whatsAppButton.visibility = View.VISIBLE

            perguntaLayout.visibility = View.GONE
            videoLayout.visibility = View.GONE


            whatsAppButton.text = itemView.context.getString(R.string.cp_whatsapp)
            whatsAppButton.setBackgroundColor(Color.rgb(25, 226, 114))
            // context here is the Application passed to bind, not itemView's context.
            whatsAppButton.setOnClickListener { openWhatsApp(context, it) }
        } else

        if (note.tipo == "comentario") {
            scripttxt.visibility = View.GONE
            titulo.visibility = View.GONE

            whatsAppButton.visibility = View.VISIBLE

            perguntaLayout.visibility = View.GONE
            videoLayout.visibility = View.GONE

            whatsAppButton.text = itemView.context.getString(R.string.sal_comentario)

            whatsAppButton.setOnClickListener { showCommentDialog(note, it) }
        } else

        if (note.tipo == "anotacoes") {
            scripttxt.visibility = View.GONE
            titulo.visibility = View.GONE

            whatsAppButton.visibility = View.VISIBLE

            perguntaLayout.visibility = View.GONE
            videoLayout.visibility = View.GONE

            // Both the label and the activity launch use the Application context from bind rather
            // than itemView's.
            whatsAppButton.text = context.getString(R.string.sal_anotacoes)

            whatsAppButton.setOnClickListener { openNotesActivity(context, note, it) }
        } else

        if (note.tipo == "adicional") {
            scripttxt.visibility = View.GONE
            titulo.visibility = View.GONE

            whatsAppButton.visibility = View.VISIBLE

            perguntaLayout.visibility = View.GONE
            videoLayout.visibility = View.GONE

            whatsAppButton.text = itemView.context.getString(R.string.sal_comentario)

            whatsAppButton.setOnClickListener { showScriptDialog(note, it) }
        } else

        if (note.tipo == "versiculo") {
            scripttxt.visibility = View.GONE
            titulo.visibility = View.GONE

            whatsAppButton.visibility = View.VISIBLE

            perguntaLayout.visibility = View.GONE
            videoLayout.visibility = View.GONE

            // The button's label is note.script, and tapping it opens the verse screen for this
            // note.
            whatsAppButton.text = note.script

            whatsAppButton.setOnClickListener { openVerse(note, it) }
        }

        }

            // Reads the ordinal number (01 to 16) contained in the note type
            fun ordinalOf(mstring: String): String {

                // Every check runs in order, so the last matching digit pair wins, and a string
                // with none of them yields "1". Example: "argumento05" gives "5", while plain
                // "argumento" gives "1".
                var ret = "1"
                if (mstring.contains("01"))
                    ret = "1"
                if (mstring.contains("02"))
                    ret = "2"
                if (mstring.contains("03"))
                    ret = "3"
                if (mstring.contains("04"))
                    ret = "4"
                if (mstring.contains("05"))
                    ret = "5"
                if (mstring.contains("06"))
                    ret = "6"
                if (mstring.contains("07"))
                    ret = "7"
                if (mstring.contains("08"))
                    ret = "8"
                if (mstring.contains("09"))
                    ret = "9"
                if (mstring.contains("10"))
                    ret = "10"
                if (mstring.contains("11"))
                    ret = "11"
                if (mstring.contains("12"))
                    ret = "12"
                if (mstring.contains("13"))
                    ret = "13"
                if (mstring.contains("14"))
                    ret = "14"
                if (mstring.contains("15"))
                    ret = "15"
                if (mstring.contains("16"))
                    ret = "16"


                return ret
            }

    }
}
