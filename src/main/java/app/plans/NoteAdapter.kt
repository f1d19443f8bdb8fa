/*
 * Lists PlanDay entries, each row showing a day title and a checkbox. The checkbox is checked when
 * the "Options" SharedPreferences mark the day's first reading, key "{cod_plano}_{dia_plano}_0",
 * as done. Toggling the checkbox writes the same boolean for every reading of that day, keyed by
 * index. For plans whose code starts with "internet_", the number of readings comes from a
 * Firestore document; for other plans it comes from the plan's own data string. A click on the row
 * container passes the item and its position to clickListener.
 */
package app.plans

import android.app.backup.BackupManager
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.model.PlanDay
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.firestore.FirebaseFirestore
import views.ViewIds

class NoteAdapter(private val notes: ArrayList<PlanDay>, private val context: Context,private val clickListener: (PlanDay, Int) -> Unit) :
    RecyclerView.Adapter<NoteAdapter.NoteViewHolder>() {
    override fun onBindViewHolder(holder: NoteAdapter.NoteViewHolder, position: Int) {
        val item = notes[position]

        holder.itemView.findViewById<ConstraintLayout>(ViewIds.itemContainer).setOnClickListener { clickListener(item,position) }
        holder?.bind(item)
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteAdapter.NoteViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.checkplano_adapter, parent, false)
        return NoteAdapter.NoteViewHolder(view)
    }

    class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: PlanDay?) {

            val backupManager = BackupManager(this.itemView.context     )
            val sharedPreference = this.itemView.context?.getSharedPreferences("Options",
                Context.MODE_PRIVATE)
            val editor = sharedPreference?.edit()

            val check = itemView.findViewById<CheckBox>(ViewIds.checkBox)
            val daycontent = itemView.findViewById<TextView>(ViewIds.dayText)
            val rcviewchecks = item?.plano_data
            // With a null item, the day falls back to 0 and the plan code to "all365day".
            val diaNum = item?.dia_plano ?: 0
            val codPlan = item?.cod_plano ?: "all365day"

            check.text = item?.checkBoxTitle
            daycontent.text = item?.dayTitle

            // The listener is removed before the state is set. Otherwise a recycled row's previous
            // listener would fire and overwrite the saved state of another day.
            check?.setOnCheckedChangeListener(null)
            // For example, plan "all365day" on day 5 reads the key "all365day_5_0".
            check.isChecked = sharedPreference?.getBoolean("${codPlan}_${diaNum}_0", false) ?: false

            check?.setOnCheckedChangeListener { _, isChecked ->
                if (codPlan.startsWith("internet_")) {
                    FirebaseFirestore.getInstance().collection("planos").document(codPlan).collection("dias")
                        .document(diaNum.toString().padStart(3, '0')).get()
                        .addOnSuccessListener {
                            if (it != null) {
                                // A document with no data gives zero iterations, so nothing is
                                // written.
                                for (i in 0 until (it.data?.size ?: 0)) {
                                    if (isChecked) {
                                        editor?.putBoolean("${codPlan}_${diaNum}_${i}", true)
                                    } else {
                                        editor?.putBoolean("${codPlan}_${diaNum}_${i}", false)
                                    }
                                    editor?.apply()
                                }

                            }
                        }
                        .addOnFailureListener { e -> Log.w("NoteAdapter", "Could not load plan day", e) }
                } else {
                    try {
                        // The day's entry is split on ";", one key per piece, so "a;b;c" writes
                        // indices 0 to 2. A missing entry makes split!! throw, and the catch block
                        // only logs it.
                        val split =
                            rcviewchecks?.getString(diaNum)?.split(";")?.toTypedArray()
                        for (i in split!!.indices) {
                            if (isChecked) {
                                editor?.putBoolean("${codPlan}_${diaNum}_${i}", true)
                            } else {
                                editor?.putBoolean("${codPlan}_${diaNum}_${i}", false)
                            }
                            editor?.apply()
                        }
                    } catch (e: Exception) {
                        Log.w("NoteAdapter", "Could not save plan day state", e)
                    }

                }
            }
        }
    }
}
