/*
 * Lists User entries, any of which may be null, as cards with a round avatar and a display name,
 * and reports each card click with its item and position. When a photo URL is present, Picasso
 * loads it at 100 by 100 and clips it with CircleTransform. When there is no URL, or the load
 * fails, a tinted account icon is shown instead. The name falls back to "Nome" when the user or
 * its displayName is null.
 */
package app.lesson

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import utils.BibleUtils
import app.bible.ui.CircleTransform
import app.model.User
import views.ViewIds
import com.pelnevio.bibleoffline_pt_ra.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

internal class UserListAdapter(
    private val notes: java.util.ArrayList<User?>,
    private val context: Context,
    private val clickListener: (User?, Int) -> Unit
) : RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder =
        UserViewHolder(LayoutInflater.from(context).inflate(R.layout.sal_card_lista_usuarios, parent, false))

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val item = notes[position]
        holder.itemView.findViewById<CardView>(ViewIds.cardItem).setOnClickListener { clickListener.invoke(item, position) }
        holder.bind(item)
    }

    override fun getItemCount() = notes.size

    internal class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: User?) {

            val titleTextView: TextView = itemView.findViewById(ViewIds.textTitle)
            val capaIV: ImageView = itemView.findViewById(ViewIds.imageItem)
            val resources = itemView.context.resources
            val theme = itemView.context.theme
            val iconDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_account_circle_black_24dp, theme)

            // TextUtils.isEmpty treats null as empty, so a null user or a null photoURL takes the
            // icon branch.
            if (!TextUtils.isEmpty(item?.photoURL)) {
                // Removes the accent tint a recycled row may still carry from the icon branch, so
                // the photo shows in its own colours.
                capaIV.clearColorFilter()
                // centerCrop with resize fills the 100 by 100 box while keeping the aspect ratio
                // and trims the overflow; CircleTransform then clips that square to a circle.
                Picasso.get()
                    .load(item?.photoURL)
                    .transform(CircleTransform())
                    .resize(100, 100)
                    .centerCrop()
                    .into(capaIV, object : Callback {
                        // Nothing else is needed on success, since the tint was already cleared
                        // before the load started.
                        override fun onSuccess() {
                        }

                        // on failure show the default account icon
                        override fun onError(e: Exception) {
                            capaIV.setImageDrawable(iconDrawable)
                            capaIV.setColorFilter(
                                BibleUtils.getColorFromAttr(
                                    itemView
                                        .context, R.attr.colorAccent
                                ), PorterDuff.Mode.SRC_IN
                            )
                        }
                    })
            } else {
                // On a recycled row, a load still running for the previous user would otherwise
                // replace the icon when it completes.
                Picasso.get().cancelRequest(capaIV)
                capaIV.setImageDrawable(iconDrawable)
                capaIV.setColorFilter(
                    BibleUtils.getColorFromAttr(
                        itemView.context, R.attr
                            .colorAccent
                    ), PorterDuff.Mode.SRC_IN
                )
            }

            titleTextView.text = item?.displayName ?: "Nome"
        }
    }
}
