/*
 * Binds a list of Exercise rows into one card layout, choosing what each card shows from its tipo
 * value: plain texts, a video thumbnail, action buttons, multiple-choice options or a student
 * answer field. Every bind first resets the views to a default state, then the matching tipo
 * branch changes visibility, text and click handlers, so a recycled holder starts from the same
 * base each time. Answer and mentor rows read their text once from Firebase Realtime Database
 * under cp/tarefas/<alunokey>/<aulakey>. Each holder tracks its latest read through pendingRead,
 * so a read from an older bind cannot fill a newer row. Saving an answer writes it back, stamps
 * the student's activity under cp/users and may unlock the next lesson; creating and binding rows
 * both need a non-null activity.
 */
package app.notes

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.text.InputType
import android.util.Log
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
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalComentariosProfActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.Picasso
import app.model.Exercise
import utils.BibleUtils
import views.ViewIds
import com.google.android.youtube.player.YouTubeIntents
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ServerValue
import java.net.URLEncoder

/**
 * clickListener receives the row's Exercise, the position it was bound at and the clicked card
 * view.
 */
class NoteAdapter(

        private val notes: List<Exercise>,
        activity: FragmentActivity?,
        private val clickListener: (Exercise, Int, View) -> Unit

) : RecyclerView.Adapter<NoteAdapter.NoteViewHolder>() {
    /**
     * Nullable host activity: inflation uses it directly and binding uses its Application, so both
     * throw a NullPointerException when it is null.
     */
    private val hostActivity = activity

    /**
     * Assigned in onCreateViewHolder before the first inflate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentContext: Context

    /**
     * Holds one sal_item card; its views are looked up again on every bind, so one holder can move
     * between tipo branches.
     */
    class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        /**
         * Set only by the Done path and cleared by the focus handler once the text differs from
         * lastAnswer.
         */
        private var saved:Boolean = false
        /**
         * Text last known to match the database, either from the initial read or from the latest
         * write; a focus-loss write happens only when the field differs from it.
         */
        var lastAnswer = ""
        // The read started by the latest bind; a result from an earlier bind is ignored.
        var pendingRead: ValueEventListener? = null
        /**
         * context is the Application passed by onBindViewHolder; dialogs, colours and most strings
         * use itemView.context instead, which is the activity that inflated the row.
         */
        fun bind(note: Exercise, context: Context) {

            val tvTitle = itemView.findViewById<TextView>(ViewIds.scriptText)
            val tvSubject = itemView.findViewById<TextView>(ViewIds.titleText)
            val btnOption = itemView.findViewById<Button>(ViewIds.actionButton)
            val tiText = itemView.findViewById<TextInputLayout>(ViewIds.answerLayout)
            val tiDescription = itemView.findViewById<TextInputEditText>(ViewIds.answerEditText)
            val content = itemView.findViewById<ConstraintLayout>(ViewIds.videoLayout)
            val badgeCp = itemView.findViewById<ImageView>(ViewIds.videoThumbnail)


            // Default layout: title and subject visible, button, answer field and video block
            // hidden. Branches below change only what differs, so without this a recycled holder
            // would keep another tipo's visibility.
            tvTitle.visibility = View.VISIBLE
            tvSubject.visibility = View.VISIBLE
            btnOption.visibility = View.GONE
            tiText.visibility = View.GONE
            content.visibility = View.GONE
            // Clearing pendingRead makes a read still in flight from a previous bind fail its
            // identity check, so it cannot write into this row.
            pendingRead = null

            //Pergunta para Aluno
            if(note.tipo == "perguntaAluno"){

                tvTitle.visibility = View.VISIBLE
                tvSubject.visibility = View.VISIBLE
                btnOption.visibility = View.GONE
                tiText.visibility = View.VISIBLE


                tvSubject.text = itemView.context.getString(R.string.sal_pergunta)
                tvSubject.setTextColor(BibleUtils.getColorFromAttr(itemView.context,R.attr.colorAccent))
                tvTitle.text = note.perguntaAluno

                tiText.hint = itemView.context.getString(R.string.sal_resposta_hint)

                // Done plus a plain-text raw input type makes the keyboard offer a Done key, which
                // triggers the editor-action listener below.
                tiDescription.imeOptions=EditorInfo.IME_ACTION_DONE
                tiDescription.setRawInputType(InputType.TYPE_CLASS_TEXT)


                //Listener para a resposta do aluno
                tiDescription.setOnEditorActionListener { textView, actionId, keyEvent ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        val db = FirebaseDatabase.getInstance("https://app-database.example/").getReference("")
                        Log.v("TAG", "${note.respostakey}")
                        // Writes the typed text to respostas/<respostakey>/script, then merges
                        // lastactive (server timestamp) and lastclass into cp/users/<alunokey>;
                        // updateChildren leaves the user's other fields in place.
                        db.child("cp").child("tarefas").child("${note.alunokey}").child("${note.aulakey}").child("respostas").child("${note.respostakey}").child("script").setValue("${tiDescription.text}")
                        val updateActiveClass = HashMap<String, Any>()
                        updateActiveClass["lastactive"] = ServerValue.TIMESTAMP
                        updateActiveClass["lastclass"] = "${note.aulakey}"
                        db.child("cp").child("users").child("${note.alunokey}").updateChildren(updateActiveClass)


                        //Liberar proxima aula
                        val naula = "${note.respostakey}".filter { it.isDigit() }
                        // The digits of respostakey are compared with note.cor. Example:
                        // "resposta03" gives "03", which is 3; if cor is 3 and aulakey is
                        // "aula07", 7 plus 1 is 8, so "aula08/ativo" becomes true and
                        // "aula08/updatedAt" gets the server time. Otherwise only the saved
                        // message shows.
                        if(naula.toInt() == note.cor){
                            val naula1 = "${note.aulakey}".filter { it.isDigit() }
                            val naulaprox=naula1.toInt()+1
                            // %02d pads to two digits, so lesson 9 becomes "aula09" while 10 and
                            // above keep their own digits.
                            val naulaparam=String.format("aula%02d",  naulaprox)

                            // Keys with a slash address nested children, so one updateChildren
                            // call sets both fields inside that lesson node without replacing its
                            // other children.
                            val updateActiveClass = HashMap<String, Any>()
                            updateActiveClass["$naulaparam/ativo"] = true
                            updateActiveClass["$naulaparam/updatedAt"] = ServerValue.TIMESTAMP
                            db.child("cp").child("tarefas").child("${note.alunokey}").updateChildren(updateActiveClass)
                            Snackbar.make(tiDescription.rootView, "${itemView.context.getString(R.string.cp_liberado_aula)}", Snackbar.LENGTH_LONG).show()

                        }
                        else{
                            Snackbar.make(tiDescription.rootView, "${itemView.context.getString(R.string.sal_resposta_salva)}", Snackbar.LENGTH_LONG).show()

                        }

                        // Marks that the answer went out through the Done action, so the
                        // focus-loss handler below does not send it again while it is unchanged.
                        lastAnswer = "${tiDescription.text}"
                        saved = true
                        // Returning false still lets the TextView run its default Done handling
                        // after the save.
                        return@setOnEditorActionListener false

                    }
                    false
                }

                // Focus loss is the second way an answer is saved, for leaving the field without
                // pressing Done; it repeats the Done path's writes and unlock check.
                tiDescription.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    if (!hasFocus && saved && !lastAnswer.contentEquals("${tiDescription.text}")) saved = false
                    if (!hasFocus && !saved) {
                        // On focus loss, empty text is never written, and text equal to lastAnswer
                        // is not sent again, so leaving an unedited field after the initial read
                        // writes nothing.
                        if (tiDescription.text!!.length >= 1) {
                            if (!lastAnswer.contentEquals("${tiDescription.text}")) {
                                val db = FirebaseDatabase.getInstance("https://app-database.example/").getReference("")
                                db.child("cp").child("tarefas").child("${note.alunokey}").child("${note.aulakey}").child("respostas").child("${note.respostakey}").child("script").setValue("${tiDescription.text}")
                                val updateActiveClass = HashMap<String, Any>()
                                updateActiveClass["lastactive"] = ServerValue.TIMESTAMP
                                updateActiveClass["lastclass"] = "${note.aulakey}"
                                db.child("cp").child("users").child("${note.alunokey}").updateChildren(updateActiveClass)


                                //Liberar proxima aula
                                val naula = "${note.respostakey}".filter { it.isDigit() }
                                if(naula.toInt() == note.cor){
                                    val naula1 = "${note.aulakey}".filter { it.isDigit() }
                                    val naulaprox=naula1.toInt()+1
                                    val naulaparam=String.format("aula%02d",  naulaprox)

                                    val updateActiveClass = HashMap<String, Any>()
                                    updateActiveClass["$naulaparam/ativo"] = true
                                    updateActiveClass["$naulaparam/updatedAt"] = ServerValue.TIMESTAMP
                                    db.child("cp").child("tarefas").child("${note.alunokey}").updateChildren(updateActiveClass)
                                    Snackbar.make(tiDescription.rootView, "${itemView.context.getString(R.string.cp_liberado_aula)}", Snackbar.LENGTH_LONG).show()

                                }
                                else{
                                    Snackbar.make(tiDescription.rootView, "${itemView.context.getString(R.string.sal_resposta_salva)}", Snackbar.LENGTH_LONG).show()

                                }

                                lastAnswer = "${tiDescription.text}"
                                // saved stays false here; lastAnswer alone now stops a repeat
                                // write of the same text.
                                saved = false
                            }
                        }
                    }
                }

                val db = FirebaseDatabase.getInstance("https://app-database.example/").getReference("")
                // One-shot read of the stored answer; the listener is kept as pendingRead so only
                // the read from this bind may fill the field.
                db.child("cp").child("tarefas").child("${note.alunokey}").child("${note.aulakey}").child("respostas").child("${note.respostakey}").child("script").addListenerForSingleValueEvent(StudentAnswerListener(tiDescription,this).also { pendingRead = it })
            }

            //Adiciona o vídeo
            if (note.tipo == "video"){
                // imagem holds a video id; a null id leaves the default layout unchanged, and an
                // empty id keeps the thumbnail block hidden.
                if (note.imagem != null){
                    tvSubject.text = itemView.context.getString(R.string.sal_video)
                    tvSubject.setTextColor(BibleUtils.getColorFromAttr(itemView.context,R.attr.colorAccent))
                    tvTitle.visibility = View.GONE
                    tvSubject.visibility = View.VISIBLE
                    btnOption.visibility = View.GONE
                    tiText.visibility = View.GONE

                    if (note.imagem.isNullOrEmpty()){
                        content.visibility = View.GONE
                    }else{

                        content.visibility = View.VISIBLE
                        // The thumbnail URL is built from the id, and Picasso loads it into the
                        // image view asynchronously.
                        Picasso.get().load("https://img.youtube.com/vi/"+note.imagem+"/0.jpg").into(badgeCp)

                        content.setOnClickListener {

                            // Tries the YouTube app first; if no activity handles the intent, or
                            // starting fails in any other way, the youtu.be link and a message go
                            // to BibleUtils.openLink.
                            val intent = YouTubeIntents.createPlayVideoIntent(itemView.context, note.imagem)
                            val videoLink = "https://youtu.be/" + note.imagem

                            val msg =  itemView.context.getString(R.string.sal_explicao_aula)

                            try {
                                itemView.context.startActivity(intent)

                            }catch (ex: ActivityNotFoundException){
                                BibleUtils.openLink(itemView.context, videoLink, msg)
                            }
                            catch(ex: Exception){
                                BibleUtils.openLink(itemView.context, videoLink, msg)
                            }

                        }

                    }

                }
            }


            //Define o Objetivo Geral
            if (note.tipo == "objetivo"){
                tvTitle.text = note.objetivo
                tvSubject.text = itemView.context.getString(R.string.sal_objetivo)
                tvSubject.setTextColor(BibleUtils.getColorFromAttr(itemView.context,R.attr.colorAccent))
            }

            //Define a Instrução
            if (note.tipo == "instrucao"){
                tvTitle.text = note.instrucao
                tvSubject.text =itemView.context.getString(R.string.sal_instrucao)
                tvSubject.setTextColor(BibleUtils.getColorFromAttr(itemView.context,R.attr.colorAccent))
            }

            //Define a Conclusão
            if (note.tipo == "conclusao"){
                tvTitle.text = note.conclusao
                tvSubject.text = itemView.context.getString(R.string.sal_conclusao)
                tvSubject.setTextColor(BibleUtils.getColorFromAttr(itemView.context,R.attr.colorAccent))
            }

            //Define a Pergunta
            if (note.tipo == "pergunta"){
                tvTitle.text = note.script
                tvSubject.text = itemView.context.getString(R.string.sal_pergunta)
                tvSubject.setTextColor(BibleUtils.getColorFromAttr(itemView.context,R.attr.colorAccent))
            }

            //Define a Resposta
            if (note.tipo == "resposta"){
                tvTitle.text = note.script
                tvSubject.text = itemView.context.getString(R.string.sal_resposta)
                tvSubject.setTextColor(BibleUtils.getColorFromAttr(itemView.context,R.attr.colorAccent))
            }

            //Define a Aula Explicativa - Argumento
            if (note.tipo!!.contains("argumento")) {
                tvTitle.text = note.script
                tvSubject.text = toOrdinal(note.tipo!!) + "ª " + itemView.context.getString(R.string.sal_explicacao) + ":"
                // cor picks the label colour: 1 gives white, any other value black.
                if (note.cor == 1) {
                    tvSubject.setTextColor(Color.WHITE)
                } else {
                    tvSubject.setTextColor(Color.BLACK)

                }
            }

            //Define Botão WhatsApp
            if (note.tipo == "whatsapp"){
                tvTitle.visibility = View.GONE
                tvSubject.visibility = View.GONE
                btnOption.visibility = View.VISIBLE
                tiText.visibility = View.GONE
                content.visibility = View.GONE

                btnOption.text = itemView.context.getString(R.string.cp_whatsapp)
                btnOption.setBackgroundColor(Color.rgb(25, 226, 114))
                btnOption.setOnClickListener {
                    try {

                        val msg =  context.getString(R.string.cp_whatsapp_msg)

                        // Builds a send link with the message URL-encoded in UTF-8 and limits it
                        // to the WhatsApp package; the intent starts only when an activity
                        // resolves it, so without that app the tap does nothing.
                        val packageManager: PackageManager = context.packageManager
                        val intent = Intent(Intent.ACTION_VIEW)

                        val url = "https://api.whatsapp.com/send?phone=" + "+5511000000000" +"&text=" + URLEncoder.encode(msg, "UTF-8")
                        intent.setPackage("com.whatsapp")
                        // context is the Application here, and starting an activity from a
                        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.data = Uri.parse(url)
                        if (intent.resolveActivity(packageManager) != null) {
                            ///abrir whatsapp
                            context.startActivity(intent)
                        }
                    } catch (e: Exception) {
                        // A failure while building or starting the intent is only logged.
                        Log.e("ERROR WHATSAPP","" +e)
                    }
                }
            }

            //Define Botão Comentário
            if (note.tipo == "comentario"){
                tvTitle.visibility = View.GONE
                tvSubject.visibility = View.GONE
                btnOption.visibility = View.VISIBLE
                tiText.visibility = View.GONE
                content.visibility = View.GONE

                btnOption.text = itemView.context.getString(R.string.sal_comentario)
                btnOption.setOnClickListener {
                    // The dialog is built on itemView.context, the activity; the OK button only
                    // closes it.
                    AlertDialog.Builder(itemView.context)
                            .setTitle(itemView.context.getString(R.string.sal_comentario))
                            .setMessage(note.comentario)
                            .setPositiveButton(itemView.context.getString(android.R.string.ok)){ _, _ ->

                            }

                            .show()
                }
            }

            //Acessa o link para Anotações
            if (note.tipo == "anotacoes"){
                tvTitle.visibility = View.GONE
                tvSubject.visibility = View.GONE
                btnOption.visibility = View.VISIBLE
                tiText.visibility = View.GONE
                content.visibility = View.GONE

                btnOption.text = context.getString(R.string.sal_anotacoes)
                btnOption.setOnClickListener {
                    // Opens the comments screen with the lesson key and the question text as
                    // extras; NEW_TASK is added because the Application context starts it.
                    var intent = Intent(context, SalComentariosProfActivity::class.java)
                    intent.putExtra("aulaid", note.aulakey)
                    intent.putExtra("perguntaid", note.perguntaAluno)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)

                }
            }

            //Define Botão Comentário Adicional
            if (note.tipo == "adicional"){
                tvTitle.visibility = View.GONE
                tvSubject.visibility = View.GONE
                btnOption.visibility = View.VISIBLE
                tiText.visibility = View.GONE
                content.visibility = View.GONE

                btnOption.text = itemView.context.getString(R.string.sal_comentario)
                btnOption.setOnClickListener {
                    // Same dialog as the comentario branch, but it shows note.script.
                    AlertDialog.Builder(itemView.context)
                            .setTitle(itemView.context.getString(R.string.sal_comentario))
                            .setMessage(note.script)
                            .setPositiveButton(itemView.context.getString(android.R.string.ok)){ _, _ ->

                            }
                            .show()
                }
            }

            //Define Botão Texto Bíblico
            if (note.tipo == "versiculo"){
                tvTitle.visibility = View.GONE
                tvSubject.visibility = View.GONE
                btnOption.visibility = View.VISIBLE
                tiText.visibility = View.GONE
                content.visibility = View.GONE

                // The button label is the reference text itself.
                btnOption.text =note.script

                btnOption.setOnClickListener {
                    Log.v("TextoBiblico","${note.verisculos}")
                    // itemView.context is the activity, so no NEW_TASK flag is needed; book,
                    // chapter and verse go as extras under the bibleoffline.sal keys.
                    val intent = Intent(itemView.context, TextoBiblicoActivity::class.java)
                    intent.putExtra("bibleoffline.sal.LIVRO",note.livro)
                    intent.putExtra("bibleoffline.sal.CAP",note.cap)
                    intent.putExtra("bibleoffline.sal.VER",note.ver)

                    itemView.context.startActivity(intent)

                }
            }

            //Define Pergunta para Mentor
            if (note.tipo == "mentor"){
                tvTitle.visibility = View.VISIBLE
                tvSubject.visibility = View.VISIBLE
                btnOption.visibility = View.GONE
                tiText.visibility = View.GONE

                tvSubject.text = itemView.context.getString(R.string.cp_resp_mentor)
                tvSubject.setTextColor(BibleUtils.getColorFromAttr(itemView.context,R.attr.colorAccent))
                // Cleared before the read so a recycled row does not show another row's text while
                // loading.
                tvTitle.text = ""

                val db = FirebaseDatabase.getInstance("https://app-database.example/").getReference("")
                // Same path shape as the answer read, but under mentor instead of respostas; the
                // result goes into the title view.
                db.child("cp").child("tarefas").child("${note.alunokey}").child("${note.aulakey}").child("mentor").child("${note.respostakey}").child("script").addListenerForSingleValueEvent(MentorAnswerListener(tvTitle,this).also { pendingRead = it })

            }

            //Define titulo
            if(note.tipo == "titulo"){
                // Title rows put their text in the subject view and hide the title view.
                tvSubject.text = note.titulo
                tvSubject.setTextColor(BibleUtils.getColorFromAttr(itemView.context,R.attr.colorAccent))
                tvTitle.visibility = View.GONE
            }

            //Define Pergunta Múltipla Escolha
            if (note.tipo == "a"){
                // Both the bold label and the option text are parsed as HTML, so markup stored in
                // the option renders as formatting.
                tvTitle.setText(HtmlCompat.fromHtml("<b>a)</b> " + note.a,HtmlCompat.FROM_HTML_MODE_LEGACY))
                tvSubject.visibility = View.GONE
            }
            //Define Pergunta Múltipla Escolha
            if (note.tipo == "b"){
                tvTitle.setText(HtmlCompat.fromHtml("<b>b)</b> " + note.b,HtmlCompat.FROM_HTML_MODE_LEGACY))
                tvSubject.visibility = View.GONE
            }
            //Define Pergunta Múltipla Escolha
            if (note.tipo == "c"){
                tvTitle.setText(HtmlCompat.fromHtml("<b>c)</b> " + note.c,HtmlCompat.FROM_HTML_MODE_LEGACY))
                tvSubject.visibility = View.GONE
            }
            //Define Pergunta Múltipla Escolha
            if (note.tipo == "d"){
                tvTitle.setText(HtmlCompat.fromHtml("<b>d)</b> " + note.d,HtmlCompat.FROM_HTML_MODE_LEGACY))
                tvSubject.visibility = View.GONE
            }
        }

        /**
         * Fills the answer field from the one-shot read, but only while this listener is still the
         * holder's pendingRead.
         */
        class StudentAnswerListener(private val answerField: TextInputEditText, private val holder:NoteViewHolder) : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (holder.pendingRead !== this) return
                // A missing value gives null, which setText shows as an empty field; lastAnswer
                // then matches it, so leaving the field without edits writes nothing.
                answerField.setText(dataSnapshot.getValue(String::class.java))
                holder.lastAnswer = "${answerField.text}"


            }

            /**
             * On a cancelled read the field is left as it is.
             */
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        /**
         * Shows the mentor reply, or the cp_sem_resposta text when the node has no value, provided
         * this listener is still pendingRead.
         */
        class MentorAnswerListener(private val replyView: TextView, private val holder:NoteViewHolder) : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (holder.pendingRead !== this) return
                replyView.text = dataSnapshot.getValue(String::class.java) ?: holder.itemView.context.getString(R.string.cp_sem_resposta)



            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // Devolve o número (01 a 16) contido no tipo, sem o zero à esquerda; "1" por padrão
        fun toOrdinal(mstring:String): String {
            // Checks run in order and each match overwrites the result, so "argumento101", which
            // contains both "01" and "10", returns "10"; "argumento2" has no two-digit match and
            // returns "1".
            var retorno="1"
            if(mstring.contains("01")){
                retorno="1"
            }
            if(mstring.contains("02")){
                retorno="2"
            }
            if(mstring.contains("03")){
                retorno="3"
            }
            if(mstring.contains("04")){
                retorno="4"
            }
            if(mstring.contains("05")){
                retorno="5"
            }
            if(mstring.contains("06")){
                retorno="6"
            }
            if(mstring.contains("07")){
                retorno="7"
            }
            if(mstring.contains("08")){
                retorno="8"
            }
            if(mstring.contains("09")){
                retorno="9"
            }
            if(mstring.contains("10")){
                retorno="10"
            }
            if(mstring.contains("11")){
                retorno="11"
            }
            if(mstring.contains("12")){
                retorno="12"
            }
            if(mstring.contains("13")){
                retorno="13"
            }
            if(mstring.contains("14")){
                retorno="14"
            }
            if(mstring.contains("15")){
                retorno="15"
            }
            if(mstring.contains("16")){
                retorno="16"
            }
            return retorno
        }
    }

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        // position is captured when the row is bound; clickListener receives that value even if
        // items move later.
        val note = notes[position]
        val itemView: CardView = holder.itemView.findViewById(ViewIds.cardView)
        itemView.setOnClickListener { v -> clickListener(note, position, v) }

        // Rows are bound with the application context, not the activity; hostActivity must be non-null
        // here.
        holder.bind(note, hostActivity?.getApplication()!!)
    }

    /**
     * One row per Exercise in the list.
     */
    override fun getItemCount(): Int {

        return notes.size

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {

        // Every row inflates sal_item whatever viewType is; inflating with the activity makes
        // itemView.context the activity, which the dialogs and getColorFromAttr calls in bind use.
        currentContext = hostActivity!!

        return NoteViewHolder(
            LayoutInflater.from(currentContext).inflate(

                R.layout.sal_item, parent, false

            )
        )

    }

}
