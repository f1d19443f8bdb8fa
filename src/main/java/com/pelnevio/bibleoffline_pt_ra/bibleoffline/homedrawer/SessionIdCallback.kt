/*
 * Stores each received Int into a shared Ref.IntRef session holder and logs the stored value.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.util.Log
import kotlin.jvm.internal.Ref

internal class SessionIdCallback(private val sessionId: Ref.IntRef) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        sessionId.element = value
        Log.v("Sessao ID 2", " ==" + sessionId.element)
    }
}
