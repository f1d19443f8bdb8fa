/*
 * Stores each session id it is called with into a shared Ref box, so the holder of that Ref sees
 * the latest id, and logs the assignment.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.moremenu

import android.util.Log
import kotlin.jvm.internal.Ref

class MoreMenuSessionCallback(
    private val sessionRef: Ref.ObjectRef<Int?>
) : (Int?) -> Unit {
    fun setSessionId(id: Int?) {
        sessionRef.element = id
        Log.v("Sessao ID 2", " ==" + sessionRef.element)
    }

    override fun invoke(id: Int?) = setSessionId(id)
}
