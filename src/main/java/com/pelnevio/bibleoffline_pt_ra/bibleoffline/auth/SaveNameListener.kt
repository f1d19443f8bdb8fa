/*
 * Completion listener for the display-name update started by LoginProfileActivity's save button;
 * it shows a confirmation snackbar on success and nothing on failure.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth

import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class SaveNameListener(private val activity: LoginProfileActivity) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            activity.showSnackbar(R.string.tab_log_e_salvanome)

        }
    }


}
