/*
 * Lists a plan's days as fragment_dias rows, each with a label and a checkbox whose state is saved
 * in the "Options" SharedPreferences under the day's summary. onBindViewHolder binds a BookInfo,
 * then attaches two listeners. The row listener picks the reading screen from the plan label
 * (tested through BibleUtils), the model's width and the row position. The checkbox listener
 * writes the new state to preferences and back into the model. The holder forwards taps to
 * whatever row listener the last bind set, so a row must be bound before it can be clicked.
 */
package app.bible.ui;

import utils.BibleUtils;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;

import java.util.List;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    /**
     * Activated flags keyed by adapter position, read during binding; a missing position counts as
     * not activated.
     */
    public SparseBooleanArray selection;
    public List<BookInfo> items;
    private DayListener listener;

    public Context context;
    /**
     * Both are created once in the constructor; the single editor is reused for every checkbox
     * click, and each click commits its own change.
     */
    private SharedPreferences options;
    private SharedPreferences.Editor optionsEditor;
    private BackupManager backupManager;

    public interface DayListener {

    }


    public DayAdapter(List<BookInfo> modelData, Context context, DayListener listener) {

        // A null list is rejected here; an empty list is accepted and simply shows zero rows.
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.listener = listener;
        items = modelData;
        this.context = context;
        selection = new SparseBooleanArray();
        backupManager = new BackupManager(this.context);
        options = this.context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        optionsEditor = options.edit();

    }

    @Override public void onBindViewHolder(final DayViewHolder holder, final int position) {

        final BookInfo model = items.get(position);

        holder.bookText.setText(String.valueOf(model.key));
        // Restores the checkbox from the model, which the checkbox listener keeps current, so
        // recycled rows show the saved state.
        holder.checkBox.setChecked(model.enabled);


        // The summary stored as the tag becomes the preference key on click. Two days with the
        // same summary share one saved flag.
        holder.checkBox.setTag(model.summary);

        holder.itemView.setActivated(selection.get(position, false));

        // longClick is never read, so a long press opens the same screen as a short tap.
        DayViewHolder.DayRowListener listener_item = new DayViewHolder.DayRowListener() {
            @Override
            public void onRowClick(View view, int rowPosition, boolean longClick) {


                // The branches are tried in order: devotional plans, intro plans with width 0,
                // weekly plans whose width is a listed multiple of 7, then the default. In the
                // first three, row 0 opens DevPlanoTextoActivity with index 0, and later rows open
                // NewPlanoTexto with rowPosition - 1, so row 1 is sent as 0.
                if (BibleUtils.isDevotionalPlan(model.label)) {
                    if (rowPosition == 0) {
                        Intent intent = new Intent(context, DevPlanoTextoActivity.class);

                        // Extras: the plan label, width as the tab, the row-derived index, and
                        // count as the total.
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, model.label);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, model.width);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, rowPosition);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, model.count);
                        // NO_ANIMATION suppresses the window transition when the reading screen
                        // opens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent
                        );

                    } else {

                        Intent intent = new Intent(context, NewPlanoTexto.class);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, model.label);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, model.width);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, (rowPosition - 1));
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, model.count);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent);

                    }
                } else if (BibleUtils.isIntroPlan(model.label) && model.width == 0) {
                    if (rowPosition == 0) {
                        Intent intent = new Intent(context, DevPlanoTextoActivity.class);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, model.label);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, model.width);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, rowPosition);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, model.count);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent
                        );

                    } else {

                        Intent intent = new Intent(context, NewPlanoTexto.class);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, model.label);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, model.width);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, (rowPosition - 1));
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, model.count);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent);

                    }
                } else if (BibleUtils.isWeeklyPlan(model.label) && (model.width == 0 || model.width == 7 || model.width == 14 || model.width == 21 || model.width == 28 || model.width == 35 || model.width == 42 || model.width == 49 || model.width == 56 || model.width == 63 || model.width == 70 || model.width == 77 || model.width == 84)) {
                    if (rowPosition == 0) {
                        // Width 0 and the other listed widths both start DevPlanoTextoActivity
                        // with the same extras for row 0.
                        if (model.width == 0) {

                            Intent intent = new Intent(context, DevPlanoTextoActivity.class);
                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, model.label);
                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, model.width);
                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, rowPosition);
                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, model.count);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            context.startActivity(intent);


                        } else {

                            Intent intent = new Intent(context, DevPlanoTextoActivity.class);
                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, model.label);
                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, model.width);
                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, rowPosition);
                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, model.count);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            context.startActivity(intent);


                        }
                    } else {

                        Intent intent = new Intent(context, NewPlanoTexto.class);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, model.label);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, model.width);
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, (rowPosition - 1));
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, model.count);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent);

                    }
                } else {
                    // The default branch keeps the row index unchanged. Width 10 on row 3 sends
                    // TAB_VER 3, and row 0 opens NewPlanoTexto rather than DevPlanoTextoActivity.
                    Intent intent = new Intent(context, NewPlanoTexto.class);
                    intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, model.label);
                    intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, model.width);
                    intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, rowPosition);
                    intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, model.count);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    context.startActivity(intent);
                }
            }
        };

        // Replaced on every bind, so a recycled holder always calls the closure built for its
        // current model and position.
        holder.setClickListener(listener_item);

        holder.checkBox.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {

                // isChecked already reflects the toggle that caused this click. Both branches
                // write the same key, only the value differs.
                if (holder.checkBox.isChecked()) {
                    optionsEditor.putBoolean(holder.checkBox.getTag().toString(), true);

                } else {
                    optionsEditor.putBoolean(holder.checkBox.getTag().toString(), false);

                }
                // Keeping the model in step means a later rebind at 360 shows the same state
                // without rereading preferences.
                model.enabled = holder.checkBox.isChecked();
                // commit writes synchronously on the calling thread; its boolean result is not
                // checked.
                optionsEditor.commit();
            }
        });

    }

    @NonNull
    @Override public DayViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflating against the parent with attachToRoot false gives the row RecyclerView layout
        // params without adding it twice.
        return new DayViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_dias, parent, false));
    }

    @Override public int getItemCount() {
        return items.size();
    }

    public static final class DayViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        public CheckBox checkBox;
        public TextView bookText;


        public interface DayRowListener {
            void onRowClick(View view, int position, boolean longClick);
        }

        /**
         * Null until setClickListener runs in onBindViewHolder; onClick and onLongClick call it
         * without a check.
         */
        private DayRowListener clickListener;


        public void setClickListener(DayRowListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        public DayViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            bookText = (TextView) itemView.findViewById(R.id.textViewBook);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        @Override public void onClick(View view) {
            clickListener.onRowClick(view, getPosition(), false);
        }

        /**
         * Returning true consumes the long press, so the same gesture does not also fire onClick.
         */
        @Override public boolean onLongClick(View view) {
            clickListener.onRowClick(view, getPosition(), true);
            return true;
        }


    }
}
