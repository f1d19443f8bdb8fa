/*
 * Binds CardItem entries into card_layout rows of a RecyclerView and routes taps by the tag stored
 * on the title view. onBindViewHolder copies each item's drawables, texts and tags into the
 * holder, and loads the background with Picasso from a URL built on BibleUtils.getBaseUrl(). The
 * click listener set in the holder's constructor later reads those tags back, so the tags set at
 * bind time decide the destination screen and its extras. A "default" tag opens
 * YourAppMainActivity; every other tag opens ReflexaoTextoActivityAnimation with a shared-element
 * transition on the card.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    /**
     * Set once in the constructor; image URLs are formed by appending paths directly to it, with
     * no separator added.
     */
    String baseUrl="";
    private List<CardItem> items;
    /**
     * Launch context for every click; both plan-screen branches cast it to Activity to build the
     * scene transition.
     */
    public Context context;

    /**
     * Holds the five views of one card. Its click handler reads the tags of titleText and
     * descriptionText, so onBindViewHolder must have set them before a tap. An unset tag is null,
     * and toString() then throws.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {

        protected ImageView backgroundImage;
        protected ImageView iconImage;
        protected TextView titleText;
        protected TextView descriptionText;
        protected ImageView gradientImage;





        public CardViewHolder(View v,  Context context) {
            super(v);
            backgroundImage = (ImageView) v.findViewById(R.id.image_fundo);
            iconImage = (ImageView) v.findViewById(R.id.image_icon);
            titleText = (TextView) v.findViewById(R.id.string_titulo);
            descriptionText = (TextView) v.findViewById(R.id.string_descricao);
            gradientImage = (ImageView) v.findViewById(R.id.image_degrade);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.v("Cliquei 3 ", getAdapterPosition() + " - ");

                    // The order of the tests matters. The exact text "default" is tested first and
                    // "apo_" is matched as a substring second. A tag such as "apo_12" takes the
                    // second branch, and any other tag falls to the guarded third branch.
                    if(titleText.getTag().toString().contentEquals("default")){
                        // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                        Intent it = new Intent(context, YourAppMainActivity.class);


                        // CLEAR_TOP finishes the activities above an existing YourAppMainActivity
                        // in the task instead of stacking a new copy on top.
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        it.putExtra("classw", "plano");
                        context.startActivity(it);

                    }
                    else if(titleText.getTag().toString().contains("apo_")) {

                        // An apostolic plan opens the plan screen, which reads the apo_ arrays for its code.
                        Intent intent = new Intent(context, ReflexaoTextoActivityAnimation.class);
                        View sharedView = view.findViewById(R.id.card_view); //view indicada
                        Activity activity = (Activity) context;
                        // The card view is the shared element under the name "imagemprincipal".
                        // The target screen's view needs the same transition name for the
                        // animation to pair them.
                        ActivityOptionsCompat options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(activity,
                                        sharedView,
                                        "imagemprincipal");


                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, titleText.getTag().toString());
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, titleText.getText());
                        // For apo_ cards this tag is the planId written in onBindViewHolder. For
                        // all other cards it is the imageName.
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, descriptionText.getTag().toString());


                        // The options bundle carries the scene transition; without it the screen
                        // would open with the default animation.
                        ContextCompat.startActivity(activity, intent, options.toBundle());
                    }

                    else {


                        // Same launch as the apo_ branch, but any exception, such as a context
                        // that is not an Activity, is caught and logged and the click does nothing.
                        try{ Intent intent = new Intent(context, ReflexaoTextoActivityAnimation.class);
                            View sharedView = view.findViewById(R.id.card_view); //view indicada
                            Activity activity = (Activity) context;
                            ActivityOptionsCompat options = ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(activity,
                                            sharedView,
                                            "imagemprincipal");


                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, titleText.getTag().toString());
                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, titleText.getText());
                            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, descriptionText.getTag().toString());


                            ContextCompat.startActivity(activity, intent, options.toBundle());}
                        catch (Exception e){
                            Log.e("CardAdapter", "Could not open plan screen", e);
                        }

                    }


                }
            });
        }
    }

    public CardAdapter(List<CardItem> items, Context context) {
        this.items = items;
        this.context = context;
        this.baseUrl = BibleUtils.getBaseUrl();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_layout, parent, false);
        // The holder receives the adapter's stored context, not parent.getContext(), so clicks
        // launch from the context passed to the constructor.
        return new CardViewHolder(v, context);
    }

    @Override
    public void onBindViewHolder(CardViewHolder viewHolder, int i) {
        CardItem item = items.get(i);

        viewHolder.gradientImage.setImageDrawable(item.backgroundDrawable);



        viewHolder.iconImage.setImageDrawable(item.iconDrawable);
        viewHolder.titleText.setText(item.title);
        // Both tags set here are what the holder's click handler reads back to choose the screen
        // and fill the extras.
        viewHolder.titleText.setTag(item.tag);
        viewHolder.descriptionText.setText(item.description);
        viewHolder.descriptionText.setTag(item.imageName);



        // An apo_ tag replaces descriptionText's tag with planId and loads from baseUrl +
        // "/res/drawable/planos/" + planId + ".jpg". With planId "p1", the path ends in
        // "/res/drawable/planos/p1.jpg". Other cards load baseUrl + "drawable/" + imageName +
        // ".jpg".
        if(item.tag.contains("apo_")){
            viewHolder.descriptionText.setTag(item.planId);
            // degrade_bgrey is shown while the image loads and stays in place if the load fails.
            Picasso.get().load(baseUrl+"/res/drawable/planos/"+item.planId+".jpg").placeholder(R.drawable.degrade_bgrey)
                    .error(R.drawable.degrade_bgrey).into(viewHolder.backgroundImage);
        }else {
            Picasso.get().load(baseUrl+"drawable/"+item.imageName+".jpg").placeholder(R.drawable.degrade_bgrey)
                    .error(R.drawable.degrade_bgrey).into(viewHolder.backgroundImage);
        }



    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The list is copied into a new ArrayList, so later changes to the caller's list do not reach
     * the adapter. notifyDataSetChanged then rebinds every row.
     */
    public void setItems(List<CardItem> items) {
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }



}
