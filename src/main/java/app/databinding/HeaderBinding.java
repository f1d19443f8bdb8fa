package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnevio.bibleoffline_pt_ra.R;

import views.ViewLookup;

/**
 * Classe para acessar a UI (view) do layout header na linguagem Java
 */
public final class HeaderBinding {

    public final TextView nameText;
    private final LinearLayout rootView;

    /**
     * Construtor
     * @param rootView a raiz
     * @param nameText o texto do nome
     */
    private HeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView nameText) {
        this.rootView = rootView;
        this.nameText = nameText;
    }

    /**
     * Retorna a raiz do layout
     * @return a raiz do layout
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Define a UI do objeto com anexação
     * @param inflater o inflater
     * @param parent a raiz
     * @param attachToParent definida na raiz
     * @return o objeto com a UI definida
     */
    @NonNull
    public static HeaderBinding inflate(@NonNull LayoutInflater inflater,
                                     @Nullable ViewGroup parent, boolean attachToParent) {
        // This is the only inflate here, so callers always pass a parent, or null with
        // attachToParent false. When attaching, parent must be non-null.
        @NonNull View root = inflater.inflate(R.layout.header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Define a UI
     * @param rootView a raiz
     * @return o objeto com a UI definida
     */
    @NonNull
    public static HeaderBinding bind(@NonNull View rootView) {
        int id;
        // With a single required view, a break here always reports txt_name.
        missingId: {
            id = R.id.txt_name;
            TextView nameText = ViewLookup.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }

            // The layout root must be a LinearLayout, or this cast throws ClassCastException.
            return new HeaderBinding((LinearLayout) rootView, nameText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
