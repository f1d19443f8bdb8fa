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
 * Classe para acessar a UI (view) do layout activity_adicionar_versao na linguagem Java
 */
public final class ActivityAddVersionBinding {

    public final FrameLayout adViewContainer;
    public final RecyclerView versionList;
    private final ConstraintLayout rootView;

    /**
     * Construtor
     * @param rootView a raiz do layout
     * @param adViewContainer a moldura do ad
     * @param versionList a lista de versões
     */
    private ActivityAddVersionBinding(@NonNull ConstraintLayout rootView,
                                   @NonNull FrameLayout adViewContainer,
                                   @NonNull RecyclerView versionList) {
        this.rootView = rootView;
        this.adViewContainer = adViewContainer;
        this.versionList = versionList;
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
    public static ActivityAddVersionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Se atribui uma raiz para essa UI
     * @param inflater o inflater
     * @param parent o pai da UI
     * @param attachToParent se anexa à moldura
     * @return o objeto com a UI desse layout
     */
    @NonNull
    public static ActivityAddVersionBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false, so the parent only supplies layout params. The view is
        // added by hand below, and parent must then be non-null.
        @NonNull View root = inflater.inflate(R.layout.activity_adicionar_versao, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Se  conecta a UI pela linguagem Java
     * @param rootView a moldura
     * @return o objeto de conexão
     */
    @NonNull
    public static ActivityAddVersionBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the last id tried. A break therefore leaves the id of the first absent
        // view, in this order, for the error message.
        missingId: {
            id = R.id.ad_view_container;
            FrameLayout adViewContainer = ViewLookup.findChildViewById(rootView, id);
            if (adViewContainer == null) {
                break missingId;
            }

            id = R.id.listaversoes;
            RecyclerView versionList = ViewLookup.findChildViewById(rootView, id);
            if (versionList == null) {
                break missingId;
            }

            // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
            return new ActivityAddVersionBinding((ConstraintLayout) rootView, adViewContainer, versionList);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Every required view must be present. The message names the first absent one as
        // package:id/name, for example package:id/listaversoes.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
