/*
 * Shows reading-plan cards in a RecyclerView and opens the matching plan screen when a card is
 * tapped. Binding fills the visible views and also stores the data the click needs in view tags:
 * the progress on the image, the plan code on the title and the image name on the description. The
 * click handler in PlanCardHolder reads those tags back and picks the screen from the plan code.
 * Every launch goes through the context given to the constructor, and several branches cast it to
 * Activity, so it needs to be one.
 */
package app.bible.ui;

import utils.BibleUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.plano.PlanoDefault;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PlanCardAdapter extends RecyclerView.Adapter<PlanCardAdapter.PlanCardHolder> {
    private List<CardItem> items;
    public Context context;
    String baseUrl = "";
    public PlanCardAdapter(List<CardItem> items,Context _context) {
        this.items = items;
        this.context = _context;
        baseUrl = BibleUtils.getBaseUrl();
    }

    @Override
    public void onBindViewHolder(PlanCardHolder holder, int position) {
        CardItem item = items.get(position);
        // Uses the same URL scheme as the category cards: baseUrl + "/drawable/" + imageName +
        // ".jpg". A grey drawable shows both while loading and on failure.
        Picasso.get().load( baseUrl + "/drawable/"+ item.imageName + ".jpg").placeholder(R.drawable.degrade_bgrey).error(R.drawable.degrade_bgrey).into(holder.image);
        // These tags are the only channel to the click handler, so changing what is stored here
        // changes the extras that the opened screens receive.
        holder.image.setTag(item.progress);
        holder.title.setText(item.title);
        holder.title.setTag(item.tag);
        holder.description.setText(item.description);
        holder.description.setTag(item.imageName);
    }

    @Override
    public PlanCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardnewplano_layout, parent, false);
        return new PlanCardHolder(v, context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * On the home screen (YourAppMainActivity) the opening plan shows its progress bar.
     */
    static void showHostProgress(Activity activity) {
        // The class-name check guards the cast below, and any other host activity is left
        // untouched. overridePendingTransition(0, 0) drops the transition animation for the launch
        // just made.
        if (activity.getLocalClassName().contains("YourAppMainActivity")) {
            activity.overridePendingTransition(0, 0);
            ((YourAppMainActivity) activity).setProgressVisible(true);
        }
    }

    public static class PlanCardHolder extends RecyclerView.ViewHolder {
        protected ImageView image;
        protected TextView title;
        protected TextView description;

        public PlanCardHolder(View itemView, final Context context) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image_fundo);
            title = (TextView) itemView.findViewById(R.id.string_titulo);
            description = (TextView) itemView.findViewById(R.id.string_descricao);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Do something in response to the click
                    Log.v("Cliquei 3 " , getAdapterPosition() + " - ");
                    // The checks run in order on the plan code: an exact "default" first, then
                    // "apo_", then "internet_". A code such as "internet_apo_1" therefore takes
                    // the apo_ branch.
                    if(title.getTag().toString().contentEquals("default")) {
                        Intent i = new Intent(context, PlanoDefault.class);
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing PlanoDefault in the task to
                        // the front and finishes the activities above it, instead of stacking a
                        // second one.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                    } else if (title.getTag().toString().contains("apo_")) {
                        // An apostolic plan opens the plan screen, which reads the apo_ arrays for its code.
                        Intent planIntent = new Intent(context, ReflexaoTextoActivityAnimation.class);
                        View sharedView = v.findViewById(R.id.card_view);
                        Activity activity = (Activity) context;
                        // The card view is animated into the new screen as the shared element
                        // named "imagemprincipal". Because of the cast, this branch needs an
                        // Activity context.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, "imagemprincipal");

                        planIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, title.getTag().toString());
                        planIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, title.getText());
                        planIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, description.getTag().toString());
                        ContextCompat.startActivity(activity, planIntent, options.toBundle());
                    } else {
                        // Any exception thrown in these two launches, including a failed cast to
                        // Activity, is caught, and nothing further happens.
                        try {
                            if (title.getTag().toString().contains("internet_")) {
                                // An internet_ plan code opens BoasVindasAnimation. Besides the
                                // plan code, title and image, it also receives the description
                                // text and the progress value stored on the image tag, passed as
                                // the tab total.
                                Intent i = new Intent(context, BoasVindasAnimation.class);
                                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, title.getTag().toString());
                                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, title.getText());
                                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_DESCRICAO, description.getText());
                                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, description.getTag().toString());
                                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, image.getTag().toString());
                                // FLAG_ACTIVITY_NO_ANIMATION suppresses the system transition for
                                // this launch.
                                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                                // This is called after startActivity, so the pending transition it
                                // clears is the one just requested. On the home screen it also
                                // turns on the progress indicator.
                                showHostProgress((Activity) context);
                            } else {
                                // Every other plan code opens ReflexaoTextoActivityAnimation
                                // directly, without the shared-element animation used for apo_
                                // codes.
                                Intent i = new Intent(context, ReflexaoTextoActivityAnimation.class);
                                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, title.getTag().toString());
                                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, title.getText());
                                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, description.getTag().toString());
                                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                                showHostProgress((Activity) context);
                            }
                        } catch (Exception e) {

                        }
                    }

                }
            });
        }
    }
}
