package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import views.ViewLookup;

/**
 * Classe para acessar a UI (view) do layout activity_ordenar_versaoctivity na linguagem Java
 */
public final class ActivityOrderVersionBinding {

    public final FrameLayout adViewContainer;
    public final RecyclerView recyclerView;
    private final ConstraintLayout rootView;

    /**
     * Construtor
     * @param rootView  a raiz do layout
     * @param adViewContainer a moldura do ad
     * @param recyclerView a lista
     */
    private ActivityOrderVersionBinding(@NonNull ConstraintLayout rootView,
                                     @NonNull FrameLayout adViewContainer,
                                     @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.adViewContainer = adViewContainer;
        this.recyclerView = recyclerView;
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
     * @return o objeto com a UI desse layout
     */
    @NonNull
    public static ActivityOrderVersionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Se atribui uma raiz de UI
     * @param inflater o inflater
     * @param parent a raiz
     * @param attachToParent se anexa à moldura
     * @return o objeto com a UI definida
     */
    @NonNull
    public static ActivityOrderVersionBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false so the parent only lends layout params. The view is added
        // by hand, and parent must then be non-null.
        @NonNull View root = inflater.inflate(R.layout.activity_ordenar_versaoctivity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Se conecta essa UI
     * @param rootView a raiz
     * @return o objeto com a UI definida
     */
    @NonNull
    public static ActivityOrderVersionBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the last id tried. A break leaves the id of the first absent view, ad
        // container before list, for the message below.
        missingId: {
            id = R.id.ad_view_container;
            FrameLayout adViewContainer = ViewLookup.findChildViewById(rootView, id);
            if (adViewContainer == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewLookup.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
            return new ActivityOrderVersionBinding((ConstraintLayout) rootView, adViewContainer, recyclerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Both views are required. The message names the absent one as package:id/name, for
        // example package:id/recyclerView.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
