package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.pelnevio.bibleoffline_pt_ra.R;

import views.ViewLookup;

/**
 * Classe para acessar a UI (view) do layout activity_reels na linguagem Java
 */
public final class ActivityReelsBinding {

    public final ProgressBar progressBar;
    public final LinearLayout tutorialLayout;
    public final ImageView tutorialAnimation;
    public final Toolbar toolbar;
    public final ViewPager2 viewPager;
    private final ConstraintLayout rootView;

    /**
     * Construtor
     * @param rootView a raiz desse layout
     * @param progressBar a barra de progresso
     * @param tutorialLayout a moldura do tutorial
     * @param tutorialAnimation a animação do tutorial
     * @param toolbar a barra de título
     * @param viewPager o pager
     */
    private ActivityReelsBinding(@NonNull ConstraintLayout rootView, @NonNull ProgressBar progressBar,
                              @NonNull LinearLayout tutorialLayout, @NonNull ImageView tutorialAnimation,
                              @NonNull Toolbar toolbar, @NonNull ViewPager2 viewPager) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.tutorialLayout = tutorialLayout;
        this.tutorialAnimation = tutorialAnimation;
        this.toolbar = toolbar;
        this.viewPager = viewPager;
    }

    /**
     * Retorna a raiz do layout
     * @return a raiz do layout
     */
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Infla o layout sem pai
     * @param inflater o inflater
     * @return o objeto com essa UI
     */
    @NonNull
    public static ActivityReelsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Se atribui uma UI
     * @param inflater o inflater
     * @param parent o pai
     * @param attachToParent atribuir à raiz
     * @return o objeto com essa UI
     */
    @NonNull
    public static ActivityReelsBinding inflate(@NonNull LayoutInflater inflater,
                                            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false so the parent only lends layout params. The view is added
        // by hand, and parent must then be non-null.
        @NonNull View root = inflater.inflate(R.layout.activity_reels, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Se conecta a UI
     * @param rootView a raiz
     * @return o objeto com essa UI
     */
    @NonNull
    public static ActivityReelsBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the last id tried. Any break leaves the id of the first absent view for
        // the message after the block.
        missingId: {
            // The check order is progress bar, tutorial layout, tutorial animation, toolbar,
            // pager. When several views are absent, only the earliest in this order is reported.
            id = R.id.pbLoading;
            ProgressBar progressBar = ViewLookup.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.reelstutorial;
            LinearLayout tutorialLayout = ViewLookup.findChildViewById(rootView, id);
            if (tutorialLayout == null) {
                break missingId;
            }

            id = R.id.reelstutorialanim;
            ImageView tutorialAnimation = ViewLookup.findChildViewById(rootView, id);
            if (tutorialAnimation == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewLookup.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.viewPager2;
            ViewPager2 viewPager = ViewLookup.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // Reached only when all five views were found. The layout root must be a
            // ConstraintLayout, or the cast throws ClassCastException.
            return new ActivityReelsBinding((ConstraintLayout) rootView, progressBar, tutorialLayout,
                    tutorialAnimation, toolbar, viewPager);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // A binding is never returned with an absent view. The message names it as
        // package:id/name, for example package:id/viewPager2.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
