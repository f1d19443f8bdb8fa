package adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.DestaqueModel
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.pelnevio.bibleoffline_pt_ra.R
import utils.BibleUtils

/**
 * The devotional series (title in comment, subtitle in link). A tap opens the series; without a signed-in user it
 * first starts the sign-in (request 201, whose result DevocionaisActivity handles).
 */
class DevocionaisAdapter(private val items: MutableList<DestaqueModel>, private val activity: Activity) :
    RecyclerView.Adapter<DevocionaisAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.devocionalTitle)
        val subtitle: TextView = view.findViewById(R.id.devocionalSubtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_devocional, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.comment
        holder.subtitle.text = item.link
        holder.itemView.setOnClickListener {
            if (FirebaseAuth.getInstance().currentUser == null) {
                val mode = activity.getSharedPreferences("Options", Context.MODE_PRIVATE).getInt("modo", 0)
                activity.startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder()
                    .setTheme(BibleUtils.themeForMode(mode, false))
                    .setAvailableProviders(listOf(AuthUI.IdpConfig.EmailBuilder().build()))
                    .build(), 201)
            } else {
                activity.startActivity(Intent(activity, com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimActivityAnimation::class.java))
            }
        }
    }
}
