/*
 * Shows a list of EventListItem rows as cards in a RecyclerView and reports taps back to the
 * caller. Each bind gives the holder a fresh PersonClickListenerImpl. The holder's click and
 * long-click handlers pass the holder position to it. It then calls the PersonSelectionListener
 * given to the constructor. The list is kept by reference and not copied, so the count and the
 * bound rows follow its current contents.
 */
package app.bible.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.EventListItem;

import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.PersonViewHolder> {

    public Context context;
    /**
     * Read directly by getItemCount and onBindViewHolder, so it must not be null.
     */
    List<EventListItem> people;
    /**
     * Receives both taps and long presses, without telling them apart.
     */
    private PersonSelectionListener listener;

    public PersonAdapter(List<EventListItem> people, Context context, PersonSelectionListener listener) {
        this.people = people;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_geochurch, parent, false);
        return new PersonViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final PersonViewHolder holder, int position) {
        // Any exception while binding, such as a bad resource id, is logged. The row is then
        // cleared instead of keeping whatever the recycled holder showed before.
        // The listener is set before the try, so a binding failure cannot leave the holder
        // without it.
        holder.setClickListener(new PersonClickListenerImpl());
        try {
            holder.nameText.setText(people.get(position).name);
            holder.ageText.setText(people.get(position).age);
            // photoId is used as a drawable resource id, so an id that is not a drawable throws
            // and falls into the catch below.
            holder.photoView.setImageResource(people.get(position).photoId);
        } catch (Exception e) {
            Log.w("PersonAdapter", "Could not bind row " + position, e);
            holder.nameText.setText("");
            holder.ageText.setText("");
            holder.photoView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // Reflects the list's size at the moment RecyclerView asks.
        return people.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only defers to the base class; it adds no behaviour.
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * position is the holder's position at the moment of the tap.
     */
    public interface PersonSelectionListener {
        void onItemSelected(View v, int position);
    }

    /**
     * Looks up the card's views once per inflated item and is itself the click and long-click
     * handler of the root view, so taps reach whichever PersonClickListener the latest bind set.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        CardView cardView;
        TextView nameText;
        TextView ageText;
        ImageView photoView;
        private PersonClickListener clickListener;

        PersonViewHolder(View itemView) {
            super(itemView);
            // Each id must exist in cardview_geochurch, or the field stays null and binding that
            // row fails.
            cardView = (CardView) itemView.findViewById(R.id.cv);
            nameText = (TextView) itemView.findViewById(R.id.person_name);
            ageText = (TextView) itemView.findViewById(R.id.person_age);
            photoView = (ImageView) itemView.findViewById(R.id.person_photo);
            // Registered once per holder here, not on every bind.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(PersonClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            try {
                // A tap before any listener is set throws here and is logged.
                clickListener.onItemClicked(v, getPosition(), false);
            } catch (Exception e) {
                Log.w("PersonAdapter", "Could not forward tap", e);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            try {
                // Passes true for a long press, though PersonClickListenerImpl ignores the flag.
                clickListener.onItemClicked(v, getPosition(), true);
            } catch (Exception e) {
                Log.w("PersonAdapter", "Could not forward long press", e);
                return false;
            }
            // The long press is reported as consumed only when forwarding succeeded.
            return true;
        }

        public interface PersonClickListener {
            void onItemClicked(View v, int position, boolean isLongClick);
        }
    }

    /**
     * Non-static inner class, so it can reach the adapter's listener field.
     */
    class PersonClickListenerImpl implements PersonViewHolder.PersonClickListener {

        @Override
        public void onItemClicked(View v, int position, boolean isLongClick) {
            // A null listener throws here, and the holder catches and logs it.
            listener.onItemSelected(v, position);
        }
    }
}
