package app.bible.ui;

import utils.BibleUtils;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress.ProgressActivity;

import java.util.List;

/**
 * Lists books with their reading progress. Every tap is reported to the selection listener first.
 * Rows whose item has a description then offer a dialog to mark every chapter of that book read or
 * unread.
 */
public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.ProgressViewHolder> {

    public List<BookInfo> items;
    public SparseBooleanArray selectedPositions;
    private BackupManager backupManager;
    private ItemSelectionListener listener;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public ProgressAdapter(List<BookInfo> modelData, ItemSelectionListener mListener) {

        // A null list is rejected up front, so getItemCount and onBindViewHolder can use items
        // without null checks.
        if (null == modelData) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.listener = mListener;
        items = modelData;
        selectedPositions = new SparseBooleanArray();
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_progress, parent, false);
        return new ProgressViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ProgressViewHolder holder, int position) {
        final BookInfo item = items.get(position);
        holder.nameText.setText(String.valueOf(item.title));
        holder.percentageText.setText(item.subtitle);
        holder.completedText.setText(item.summary);

        if (((position == 0) || (position == 6) || (position == 11))) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.light_grey_500));

            holder.nameText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
            holder.completedText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
            holder.percentageText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
        }
        // Positions never stored in selectedPositions count as not selected.
        holder.itemView.setActivated(selectedPositions.get(position, false));
        // A fresh listener is made on each bind, so a recycled holder acts on the item now bound
        // to it, not the one it showed before.
        holder.setClickListener(new ProgressItemClickListener(this, item, holder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ItemSelectionListener {
        void onItemSelected(View v, int position);
    }

    /**
     * Text colors are chosen once, when the holder is created, from the "modo" preference. Mode 1
     * or 15 gives white text and the theme accent for the third field.
     */
    public static final class ProgressViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public TextView nameText;
        public TextView percentageText;
        public TextView completedText;
        int mode;
        private ItemClickListener clickListener;
        private SharedPreferences preferences;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_name);
            percentageText = itemView.findViewById(R.id.porcentagem);
            completedText = itemView.findViewById(R.id.completos);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            preferences = itemView.getContext().getSharedPreferences("Options", Context.MODE_PRIVATE);
            // A missing preference reads as 0 and takes the default color branch.
            mode = preferences.getInt("modo", 0);

            if ((mode == 1) || (mode == 15)) {
                nameText.setTextColor(Color.WHITE);
                percentageText.setTextColor(Color.WHITE);
                completedText.setTextColor(BibleUtils.getColorFromAttr(itemView.getContext(), R.attr.colorAccent));
            } else {
                nameText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.light_grey_900));
            }
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            // Relies on onBindViewHolder having set clickListener before the row can be tapped.
            clickListener.onItemClicked(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no plain click follows it.
            clickListener.onItemClicked(v, getPosition(), true);
            return true;
        }

        public interface ItemClickListener {
            void onItemClicked(View v, int position, boolean isLongClick);
        }
    }

    final static class ProgressItemClickListener implements ProgressViewHolder.ItemClickListener {
        final BookInfo item;
        final ProgressViewHolder holder;
        final ProgressAdapter adapter;

        ProgressItemClickListener(ProgressAdapter adapter, BookInfo item, ProgressViewHolder holder) {
            this.adapter = adapter;
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onItemClicked(View v, int position, boolean isLongClick) {
            // The listener is told about every tap, including items without a description that
            // show no dialog.
            adapter.listener.onItemSelected(v, position);
            // Chapter keys are built from the description, so without one there is nothing to
            // reset or complete.
            if (this.item.description != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(holder.nameText.getContext());
                builder.setTitle(holder.nameText.getContext().getString(R.string.menu_progress))
                        .setMessage(holder.nameText.getContext().getString(R.string.progress_action_reset_dialog, item.title))
                        .setPositiveButton(holder.nameText.getContext().getString(R.string.progress_action_reset_dialog_reset), new ResetProgressDialogListener(this))
                        .setNegativeButton(holder.nameText.getContext().getString(R.string.progress_action_reset_dialog_completar), new CompleteProgressDialogListener(this))
                        .show();
            }
        }

        /**
         * Marks every chapter of the book as read and stores the total.
         */
        static class CompleteProgressDialogListener implements DialogInterface.OnClickListener {
            final ProgressItemClickListener parent;

            CompleteProgressDialogListener(ProgressItemClickListener parent) {
                this.parent = parent;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (parent.item.description != null) {
                    parent.adapter.backupManager = new BackupManager(parent.holder.nameText.getContext());
                    parent.adapter.preferences = parent.holder.nameText.getContext().getSharedPreferences("Options", Context.MODE_PRIVATE);
                    parent.adapter.editor = parent.adapter.preferences.edit();

                    // Keys are "read_<description>_<n>" for n from 1 to chaptersTotal. With 50
                    // chapters, 50 keys are set true and readtotal_ becomes 50. A count of 0 or
                    // less skips the loop and stores 0.
                    final int chaptersTotal = BibleUtils.getChapterCount(parent.item.description);
                    int readTotal = 0;
                    for (int i = 1; i <= chaptersTotal; i++) {
                        parent.adapter.editor.putBoolean("read_" + parent.item.description + "_" + i, true);
                        readTotal = readTotal + 1;
                    }
                    parent.adapter.editor.putInt("readtotal_" + parent.item.description, readTotal);
                    // commit writes synchronously, so the values are saved before the backup
                    // service is notified and the screen restarts.
                    parent.adapter.editor.commit();
                    // Tells the backup service the preferences changed so it can schedule a
                    // backup.
                    parent.adapter.backupManager.dataChanged();
                    dialog.dismiss();
                    // Restarting ProgressActivity reloads the list with the new totals. The cast
                    // needs the holder's context to be an Activity. Any failure here is swallowed
                    // after the data is already saved.
                    try {
                        parent.holder.nameText.getContext().startActivity(new Intent(parent.holder.nameText.getContext(), ProgressActivity.class));
                        ((Activity) parent.holder.nameText.getContext()).finish();
                    } catch (Exception ignored) {
                    }
                } else {
                    dialog.dismiss();
                }
            }
        }

        /**
         * Same as the complete listener, but clears every chapter flag and stores a total of 0.
         */
        static class ResetProgressDialogListener implements DialogInterface.OnClickListener {
            final ProgressItemClickListener parent;

            ResetProgressDialogListener(ProgressItemClickListener parent) {
                this.parent = parent;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (parent.item.description != null) {
                    parent.adapter.backupManager = new BackupManager(parent.holder.nameText.getContext());
                    parent.adapter.preferences = parent.holder.nameText.getContext().getSharedPreferences("Options", Context.MODE_PRIVATE);
                    parent.adapter.editor = parent.adapter.preferences.edit();

                    final int chaptersTotal = BibleUtils.getChapterCount(parent.item.description);
                    for (int i = 1; i <= chaptersTotal; i++) {
                        parent.adapter.editor.putBoolean("read_" + parent.item.description + "_" + i, false);
                    }
                    parent.adapter.editor.putInt("readtotal_" + parent.item.description, 0);
                    parent.adapter.editor.commit();
                    parent.adapter.backupManager.dataChanged();
                    dialog.dismiss();
                    try {
                        parent.holder.nameText.getContext().startActivity(new Intent(parent.holder.nameText.getContext(), ProgressActivity.class));
                        ((Activity) parent.holder.nameText.getContext()).finish();
                    } catch (Exception ignored) {
                    }
                } else {
                    dialog.dismiss();
                }
            }
        }
    }
}
