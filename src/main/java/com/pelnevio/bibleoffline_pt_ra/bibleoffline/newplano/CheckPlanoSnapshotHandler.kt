/*
 * Marks one day of an internet reading plan as read when its Firestore document arrives. For each
 * field in the document, it writes a true boolean "<planKey>_<day>_<index>" through the activity's
 * shared editor, with the index counting 0 up to the field count. Field names are not used; only
 * their count is. A null snapshot or null data writes nothing, and any exception or
 * OutOfMemoryError in a write is swallowed.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import com.google.firebase.firestore.DocumentSnapshot

class CheckPlanoSnapshotHandler(
    private val activity: CheckPlanoActivity,
    private val planDay: Int
) : (DocumentSnapshot?) -> Unit {
    fun handleSnapshot(snapshot: DocumentSnapshot?) {
        if (snapshot != null) {
            val map: Map<String, Any>? = snapshot.data
            val fieldCount = (map?.size ?: 0)
            for (index in 0 until fieldCount) {
                try {
                    CheckPlanoActivity.getPrefsEditor(activity)
                        ?.putBoolean(
                            "${activity.getPlanKey()}_${planDay}_${index}", true
                        )
                    CheckPlanoActivity.getPrefsEditor(activity)?.apply()
                } catch (_: Exception) {
                } catch (_: OutOfMemoryError) {
                }
            }
        }
    }

    override fun invoke(snapshot: DocumentSnapshot?) = handleSnapshot(snapshot)
}
