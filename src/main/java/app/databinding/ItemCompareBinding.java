package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.pelnevio.bibleoffline_pt_ra.R;

import views.ViewLookup;

/**
 * Classe para acessar a UI (view) do layout item_adapter_compare na linguagem Java
 */
public final class ItemCompareBinding {

    public final CardView cardView;
    public final TextView bookNameText;
    public final TextView verseText;
    public final TextView versionCodeText;
    public final TextView versionNameText;
    private final CardView rootView;

    /**
     * Construtor
     * @param rootView a raiz
     * @param cardView a moldura de cartões
     * @param bookNameText o texto de nome
     * @param verseText0 o texto do conteúdo
     * @param versionCodeText o texto do código
     * @param versionNameText o texto do nome
     */
    private ItemCompareBinding(@NonNull CardView rootView, @NonNull CardView cardView,
                               @NonNull TextView bookNameText, @NonNull TextView verseText0,
                               @NonNull TextView versionCodeText, @NonNull TextView versionNameText) {
        this.rootView = rootView;
        this.cardView = cardView;
        this.bookNameText = bookNameText;
        this.verseText = verseText0;
        this.versionCodeText = versionCodeText;
        this.versionNameText = versionNameText;
    }

    /**
     * Retorna a raiz do layout
     * @return a raiz do layout
     */
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Atribui uma UI
     * @param inflater o inflater
     * @param parent a raiz
     * @param attachToParent atribuição à raiz
     * @return o objeto com definição de views
     */
    @NonNull
    public static ItemCompareBinding inflate(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false so the parent only lends layout params. The view is added
        // by hand, and parent must then be non-null.
        @NonNull View root = inflater.inflate(R.layout.item_adapter_compare, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Se  conecta o objeto a uma UI via Java
     * @param rootView a raiz
     * @return o objeto com a UI definida
     */
    @NonNull
    public static ItemCompareBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the last id tried. A break leaves the id of the first absent text view
        // for the message below.
        missingId: {
            // The card is the root itself, not a looked-up child, so cardView and rootView are the
            // same object. The layout root must be a CardView, or the cast throws
            // ClassCastException.
            final CardView cardView = (CardView) rootView;

            // The text views are checked in this order: book name, verse, version code, version
            // name. Only the first absent one is reported.
            id = R.id.nomelivro;
            TextView bookNameText = ViewLookup.findChildViewById(rootView, id);
            if (bookNameText == null) {
                break missingId;
            }

            id = R.id.texto;
            TextView verseText = ViewLookup.findChildViewById(rootView, id);
            if (verseText == null) {
                break missingId;
            }

            id = R.id.versaocod;
            TextView versionCodeText = ViewLookup.findChildViewById(rootView, id);
            if (versionCodeText == null) {
                break missingId;
            }

            id = R.id.versaoextenso;
            TextView versionNameText = ViewLookup.findChildViewById(rootView, id);
            if (versionNameText == null) {
                break missingId;
            }

            return new ItemCompareBinding((CardView) rootView, cardView, bookNameText, verseText, versionCodeText,
                    versionNameText);
        }
        // The message names the absent view as package:id/name, for example package:id/versaocod.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
