/*
 * Scrolls the fragment's verse list through small function objects that Anko async tasks run on
 * the main thread. RunAsync and ScrollToVisible share one IntRef: the main-thread step writes the
 * chosen row into it, then scrolls there with no offset. ScrollTask and ScrollPosition animate to
 * a fixed position instead. The LinearSmoothScroller subclasses set where a smoothly scrolled row
 * stops.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home

import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref.IntRef
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import views.ViewIds

class MainNewFragment {

    /**
     * It receives the finished DatabaseLoadTask but reads all its state from the fragment.
     */
    class ScrollToVisible(
        private val mainNewFragment: MainNewFragment,
        private val it: IntRef
    ) : Function1<DatabaseLoadTask, Unit> {

        private fun scrollToVisible(it: DatabaseLoadTask) {

            try {
                // For these translations the search walks back from getFontIndex. Example: index
                // 5, with visibilidade nonzero at rows 4 and 3 and zero at row 2, stores 2. A null
                // verseList stores index minus 1, and if no row matches, the IntRef keeps its old
                // value.
                if (mainNewFragment.getTranslation().contentEquals("ntlh") || mainNewFragment.getTranslation().contentEquals("msgpt")){
                    // Step back to the nearest verse whose visibilidade is 0
                    val list = mainNewFragment.verseList
                    var i = mainNewFragment.getFontIndex()
                    while (i > 0) {
                        if ((list?.get(i-1)?.visibilidade ?: 0) == 0) {
                            mainNewFragment.viewHolder?.p(i - 1)
                          this.it.element = i - 1
                            break
                        }
                        i--
                    }
                } else {
                    mainNewFragment.viewHolder?.p(mainNewFragment.getFontIndex()-1)
                    this.it.element = mainNewFragment.getFontIndex() -1
                }


                val mainView = mainNewFragment.mainView
                val rv = mainView.findViewById<RecyclerView>(ViewIds.recyclerView)
                val lm = rv.layoutManager as LinearLayoutManager
                // Any exception, such as a missing view or a non-linear layout manager, is caught
                // and the scroll is skipped.
                lm.scrollToPositionWithOffset(this.it.element, 0)
            } catch (e: Exception) {

            }

        }

        override fun invoke(p1: DatabaseLoadTask) {
            scrollToVisible(p1)
        }
    }

    class RunAsync(
        private val mainNewFragment: MainNewFragment,
        private val it: IntRef
    ) : Function1<AnkoAsyncContext<DatabaseLoadTask>, Unit>
    {
        private fun runAsync(it: AnkoAsyncContext<DatabaseLoadTask>) {
            // Passes the same IntRef on, so the index written on the main thread reaches its
            // creator.
            it.uiThread(
                ScrollToVisible(
                    mainNewFragment,
                    this.it
                )
            )
        }

        override fun invoke(p1: AnkoAsyncContext<DatabaseLoadTask>) {
            runAsync(p1)
        }
    }
    class ScrollTask(private val position: Int, private val mainNewFragment: MainNewFragment) :
        Function1<AnkoAsyncContext<MainNewFragment>, Unit> {

        private fun runAsync(it: AnkoAsyncContext<MainNewFragment>) {
            it.uiThread(ScrollPosition(position, mainNewFragment))
        }

        override fun invoke(p1: AnkoAsyncContext<MainNewFragment>) {
            runAsync(p1)
        }
    }

    class ScrollPosition(private val position: Int, private val mainNewFragment: MainNewFragment) :
        Function1<MainNewFragment, Unit> {

        private fun scrollPosition(it: MainNewFragment) {
            Log.v("audioscroll", "vou me mexer $position")
            val mainView = mainNewFragment.mainView
            val rv = mainView.findViewById<RecyclerView>(ViewIds.recyclerView)
            // Calls smoothSnapToPosition in the fragment's scope; the fragment passed to invoke is
            // ignored.
            with(mainNewFragment) { rv.smoothSnapToPosition(this@ScrollPosition.position) }
        }

        override fun invoke(p1: MainNewFragment) {
            scrollPosition(p1)
        }
    }

    /**
     * Both snap preferences return this value, so it is read as SNAP_TO_START (-1), SNAP_TO_ANY
     * (0) or SNAP_TO_END (1).
     */
    class PositionLayoutManager(private val position: Int, context: Context?) :
        LinearSmoothScroller(context) {

        override fun getHorizontalSnapPreference(): Int {
            return position
        }

        override fun getVerticalSnapPreference(): Int {
            return position
        }
    }

    class NoScrollLayoutManager(context: FragmentActivity?) :
        LinearSmoothScroller(context) {
        /**
         * -1 is SNAP_TO_START: vertical scrolls stop with the target at the top.
         */
        override fun getVerticalSnapPreference(): Int {
            return -1
        }
    }
}
