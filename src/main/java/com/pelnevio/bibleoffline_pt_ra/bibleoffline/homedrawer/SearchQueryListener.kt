/*
 * Filters the navigation drawer menu by search text. Submitting a query shows only items whose
 * title, passed through the drawer's normalizeText, contains the normalized query and that the
 * drawer's menuVisibility list marks visible. Clearing the text restores each item from that same
 * list. Both handlers return false, leaving SearchView's default handling in place.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.util.Log
import androidx.appcompat.widget.SearchView
import com.google.android.material.navigation.NavigationView

class SearchQueryListener internal constructor(
    private val navigationView: NavigationView,
    private val drawer: YourAppMainActivityDrawer
) : SearchView.OnQueryTextListener {

    override fun onQueryTextChange(newText: String): Boolean {
        Log.i("well", " this worked 2")
        if (newText.isEmpty()) {
            for (i in drawer.menuVisibility.indices) {
                navigationView.menu.getItem(i).isVisible = drawer.menuVisibility[i]
            }
        }
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        Log.i("well", " this worked 1")
        for (i in 0 until navigationView.menu.size()) {
            if (drawer.normalizeText(navigationView.menu.getItem(i).title.toString()).contains(drawer.normalizeText(query)) && drawer.menuVisibility[i]) {
                navigationView.menu.getItem(i).isVisible = true
            } else {
                navigationView.menu.getItem(i).isVisible = false
            }
        }
        return false
    }
}
