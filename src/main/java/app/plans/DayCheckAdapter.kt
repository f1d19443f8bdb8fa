/*
 * Displays a list of RowItem rows, each with an optional header, a name and a checkbox, and saves
 * each checkbox's state as a boolean in the "Options" SharedPreferences. The key for that boolean
 * is the item's checkboxTAG, which is stored on the checkbox as its tag. Each change to a checkbox
 * also asks BackupManager to schedule a backup. A click on the row layout, as opposed to the
 * checkbox, passes the item and its position to clickListener.
 */
package app.plans

import android.app.backup.BackupManager
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.RowItem
import com.pelnevio.bibleoffline_pt_ra.R
import views.ViewIds

class DayCheckAdapter(private val items: List<RowItem>, private val context: Context, private val clickListener: (RowItem, Int) -> Unit) :
    RecyclerView.Adapter<DayCheckAdapter.DayViewHolder>() {
    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        val item = items[position]

        // The header is hidden when it reads "NULO" and shown otherwise. Both branches set
        // visibility because a recycled row may still carry the visibility from its previous item.
        if("${item.header}".contentEquals("NULO")){
            holder.itemView.findViewById<TextView>(ViewIds.headerText).visibility = View.GONE
        }else{
            holder.itemView.findViewById<TextView>(ViewIds.headerText).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(ViewIds.headerText).text = "${item.header}"
        }
        holder.itemView.findViewById<TextView>(ViewIds.nameText).text = "${item.name}"
        // A null checkboxClick is shown as unchecked. The tag set next is the preference key that
        // the click listener reads back.
        holder.itemView.findViewById<CheckBox>(ViewIds.checkBox).isChecked = item.checkboxClick ?: false
        holder.itemView.findViewById<CheckBox>(ViewIds.checkBox).tag = item.checkboxTAG
        val backupManager = BackupManager(context)
        val sharedPreference = context?.getSharedPreferences("Options", Context.MODE_PRIVATE)
        val editor = sharedPreference?.edit()


        // When this runs, the checkbox has already toggled, so isChecked is the new state. That
        // state is written under the tag's string, apply() saves it asynchronously, and
        // dataChanged() then requests a backup.
        holder.itemView.findViewById<CheckBox>(ViewIds.checkBox).setOnClickListener {
            if( holder.itemView.findViewById<CheckBox>(ViewIds.checkBox).isChecked)
            {
                Log.v("Cliquei","Cliqui check 1 " + holder.itemView.findViewById<CheckBox>(ViewIds.checkBox).tag)
                editor?.putBoolean(holder.itemView.findViewById<CheckBox>(ViewIds.checkBox).tag.toString(), true)
            }
            else{
                Log.v("Cliquei","Cliqui check 2 " + holder.itemView.findViewById<CheckBox>(ViewIds.checkBox).tag)
                editor?.putBoolean( holder.itemView.findViewById<CheckBox>(ViewIds.checkBox).tag.toString(), false)
            }

            editor?.apply()
            backupManager.dataChanged()
        }
        // The position is captured when the row is bound, not when it is clicked.
        holder.itemView.findViewById<LinearLayout>(ViewIds.itemLayout).setOnClickListener { clickListener(item,position) }
        // bind only looks up the row's views and does not change them.
        holder?.bind(item,items,position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_dias, parent, false)
        return DayViewHolder(view)
    }

    class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: RowItem, items: List<RowItem>, position: Int) {
            itemView.findViewById<CheckBox>(ViewIds.checkBox)
            itemView.findViewById<TextView>(ViewIds.nameText)
            itemView.findViewById<TextView>(ViewIds.headerText)
        }
    }
}
