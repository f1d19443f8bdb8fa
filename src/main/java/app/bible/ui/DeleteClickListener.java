/*
 * Handles clicks on a bookmark's erase icon by showing a cancelable yes/no dialog built from the
 * adapter's context. "Yes" hands the clicked view to ConfirmDeleteListener, which does the
 * deletion, and "no" goes to CancelListener.
 */
package app.bible.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pelnevio.bibleoffline_pt_ra.R;

class DeleteClickListener implements View.OnClickListener {
        final BookmarkAdapter adapter;
        /**
         * Captured at bind time; rows rebound by notifyItemRangeChanged after a removal get a new
         * listener holding their updated position.
         */
        final int position;

        DeleteClickListener(BookmarkAdapter adapter, final int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(final View v) {
            new AlertDialog.Builder(BookmarkAdapter.getContext(adapter))
                    .setMessage(BookmarkAdapter.getContext(adapter).getString(R.string.ebookmark))
                    .setTitle(BookmarkAdapter.getContext(adapter).getString(R.string.bookmark))
                    .setCancelable(true)
                    .setPositiveButton(BookmarkAdapter.getContext(adapter).getString(R.string.yes),
                            new ConfirmDeleteListener(DeleteClickListener.this, v))
                    .setNegativeButton(BookmarkAdapter.getContext(adapter).getString(R.string.no), new CancelListener(DeleteClickListener.this))
                    .show();
        }
    }
