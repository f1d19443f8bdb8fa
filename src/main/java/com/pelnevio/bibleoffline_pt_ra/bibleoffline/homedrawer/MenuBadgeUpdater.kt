/*
 * Writes bookmark and note counts into the badge TextViews of two navigation drawer menu items
 * when invoked with the main activity, which it does not use. The counts come from Ref.IntRef
 * holders shared with the caller, so each call shows whatever values were stored there last. A
 * positive count is shown as its number and anything else clears the badge.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.view.View
import android.widget.TextView
import androidx.core.view.MenuItemCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.google.android.material.navigation.NavigationView
import kotlin.jvm.internal.Ref

internal class MenuBadgeUpdater(
    private val navigationView: NavigationView,
    private val bookmarkBadge: Ref.IntRef,
    private val noteBadge: Ref.IntRef
) : Function1<YourAppMainActivity, Unit> {
    override fun invoke(it: YourAppMainActivity) {
        try {
            // Bookmark and note updates share one try block, so a missing action view or failed
            // cast here also skips the note badge without any error.
            val actionViewBookmark = MenuItemCompat.getActionView(navigationView.menu.findItem(R.id.bookmark_menu))
            val bookmarkBadgeView = actionViewBookmark.findViewById<View>(R.id.navdrawer_item) as TextView
            // A count of zero or less clears the badge text.
            if (bookmarkBadge.element > 0) {
                bookmarkBadgeView.text = bookmarkBadge.element.toString()
            } else {
                bookmarkBadgeView.text = ""
            }

            val actionViewNotes = MenuItemCompat.getActionView(navigationView.menu.findItem(R.id.anotacoes_menu))
            val noteBadgeView = actionViewNotes.findViewById<View>(R.id.navdrawer_item) as TextView
            if (noteBadge.element > 0) {
                noteBadgeView.text = noteBadge.element.toString()
            } else {
                noteBadgeView.text = ""
            }
        } catch (e: Exception) {
            // Ignore this exception
        }
    }
}
