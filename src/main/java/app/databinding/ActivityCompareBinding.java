package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import views.ViewLookup;

/**
 * Classe para acessar a UI (view) do layout activity_compare na linguagem Java
 */
public final class ActivityCompareBinding {

    public final FrameLayout adViewContainer;
    public final Button versionButton;
    public final FloatingActionButton minusButton;
    public final FloatingActionButton plusButton;
    public final ProgressBar loadingBar;
    public final RecyclerView recyclerView;
    public final ImageView wifiOffIcon;
    private final ConstraintLayout rootView;

    /**
     * Construtor
     * @param rootView a raiz
     * @param adViewContainer a moldura do ad
     * @param versionButton o botão de versão
     * @param minusButton o botão menos
     * @param plusButton o botão mais
     * @param loadingBar a barra de progresso
     * @param recyclerView a lista
     * @param wifiOffIcon o ícone offline
     */
    private ActivityCompareBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout adViewContainer,
                                   @NonNull Button versionButton, @NonNull FloatingActionButton minusButton, @NonNull FloatingActionButton plusButton,
                                   @NonNull ProgressBar loadingBar, @NonNull RecyclerView recyclerView, @NonNull ImageView wifiOffIcon) {
        this.rootView = rootView;
        this.adViewContainer = adViewContainer;
        this.versionButton = versionButton;
        this.minusButton = minusButton;
        this.plusButton = plusButton;
        this.loadingBar = loadingBar;
        this.recyclerView = recyclerView;
        this.wifiOffIcon = wifiOffIcon;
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
     * @param inflater o inflador
     * @return o objeto com a UI desse layout
     */
    @NonNull
    public static ActivityCompareBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Se anexa essa UI a um inflador
     * @param inflater o inflador
     * @param parent a raiz
     * @param attachToParent atribui à raiz
     * @return o objeto com a UI desse layout
     */
    @NonNull
    public static ActivityCompareBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false, so the parent only lends layout params. Attaching happens
        // here by hand, and parent must then be non-null.
        @NonNull View root = inflater.inflate(R.layout.activity_compare, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Se conecta a UI nesse layout
     * @param rootView a raiz
     * @return o objeto com a UI desse layout
     */
    @NonNull
    public static ActivityCompareBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the last id tried. Any break leaves the id of the first absent view for
        // the message after the block.
        missingId: {
            // Views are checked in this fixed order: ad container, version button, minus, plus,
            // loading bar, list, offline icon. If both buttons are absent, only the version button
            // is reported.
            id = R.id.ad_view_container;
            FrameLayout adViewContainer = ViewLookup.findChildViewById(rootView, id);
            if (adViewContainer == null) {
                break missingId;
            }

            id = R.id.buttonadversao;
            Button versionButton = ViewLookup.findChildViewById(rootView, id);
            if (versionButton == null) {
                break missingId;
            }

            id = R.id.fabminus;
            FloatingActionButton minusButton = ViewLookup.findChildViewById(rootView, id);
            if (minusButton == null) {
                break missingId;
            }

            id = R.id.fabplus;
            FloatingActionButton plusButton = ViewLookup.findChildViewById(rootView, id);
            if (plusButton == null) {
                break missingId;
            }

            id = R.id.loading;
            ProgressBar loadingBar = ViewLookup.findChildViewById(rootView, id);
            if (loadingBar == null) {
                break missingId;
            }

            id = R.id.recycler_view;
            RecyclerView recyclerView = ViewLookup.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.wifioff;
            ImageView wifiOffIcon = ViewLookup.findChildViewById(rootView, id);
            if (wifiOffIcon == null) {
                break missingId;
            }

            // Reached only when all seven views were found. The layout root must be a
            // ConstraintLayout, or the cast throws ClassCastException.
            return new ActivityCompareBinding((ConstraintLayout) rootView, adViewContainer, versionButton,
                    minusButton, plusButton, loadingBar, recyclerView, wifiOffIcon);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // A binding is never returned with an absent view. The message carries the full resource
        // name, for example package:id/fabplus.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
