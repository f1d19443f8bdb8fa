/*
 * Handles the "no" button of the delete-bookmark dialog; its empty onClick lets the dialog close
 * with nothing changed.
 */
package app.bible.ui;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
            final DeleteClickListener listener;

            CancelListener(DeleteClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }
