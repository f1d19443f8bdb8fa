/*
 * Handles the "yes" button of the delete-bookmark dialog. It removes the preference whose key is
 * the erase icon's tag, commits, requests a backup, and then drops the row at the position the
 * DeleteClickListener captured.
 */
package app.bible.ui;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

            final View view;
            final DeleteClickListener listener;

            ConfirmDeleteListener(DeleteClickListener listener, View view) {
                this.listener = listener;
                this.view = view;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("Removi", String.valueOf(view.getTag()));
                // The tag is the note_chapter_verse_book string set in
                // BookmarkAdapter.onBindViewHolder, used here as the preference key.
                BookmarkAdapter.getPrefsEditor(listener.adapter).remove(String.valueOf(view.getTag()));
                BookmarkAdapter.getPrefsEditor(listener.adapter).commit();
                BookmarkAdapter.getBackupManager(listener.adapter).dataChanged();
                listener.adapter.removeItem(listener.position);
            }
        }
