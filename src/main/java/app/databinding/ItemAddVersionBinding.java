package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnevio.bibleoffline_pt_ra.R;

import views.ViewLookup;

/**
 * Classe para acessar a UI (view) do layout item_adicionar_versao na linguagem Java
 */
public final class ItemAddVersionBinding {

    public final LinearLayout itemLayout;
    public final Switch versionSwitch;
    public final TextView nameText;
    public final TextView signatureText;
    public final ImageView defaultIcon;
    private final LinearLayout rootView;

    /**
     * Construtor
     * @param rootView a raiz do layout
     * @param itemLayout o layout do item
     * @param versionSwitch o interruptor de versões
     * @param nameText o texto de nome
     * @param signatureText o texto de assinatura
     * @param defaultIcon o ícone padrão
     */
    private ItemAddVersionBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout itemLayout,
                               @NonNull Switch versionSwitch, @NonNull TextView nameText, @NonNull TextView signatureText,
                               @NonNull ImageView defaultIcon) {
        this.rootView = rootView;
        this.itemLayout = itemLayout;
        this.versionSwitch = versionSwitch;
        this.nameText = nameText;
        this.signatureText = signatureText;
        this.defaultIcon = defaultIcon;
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
     * Infla o layout do objeto
     * @param inflater o inflater
     * @param parent o pai deste layout
     * @param attachToParent atribui à definição de raiz
     * @return o objeto com essa definição
     */
    @NonNull
    public static ItemAddVersionBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false so the parent only lends layout params. The view is added
        // by hand, and parent must then be non-null.
        @NonNull View root = inflater.inflate(R.layout.item_adicionar_versao, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Se  conecta a UI à linguagem Java
     * @param rootView a raiz
     * @return o objeto com a UI definida
     */
    @NonNull
    public static ItemAddVersionBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the last id tried. A break leaves the id of the first absent view for
        // the message after the block.
        missingId: {
            // itemLayout is the root itself, not a looked-up child, so itemLayout and rootView are
            // the same object. The layout root must be a LinearLayout, or the cast throws
            // ClassCastException.
            final LinearLayout linearLayout = (LinearLayout) rootView;

            // The views are checked in this order: switch, name, signature, default icon. When
            // several are absent, only the earliest is reported.
            id = R.id.switchversao;
            Switch versionSwitch = ViewLookup.findChildViewById(rootView, id);
            if (versionSwitch == null) {
                break missingId;
            }

            id = R.id.txt_name;
            TextView nameText = ViewLookup.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }

            id = R.id.txt_sig;
            TextView signatureText = ViewLookup.findChildViewById(rootView, id);
            if (signatureText == null) {
                break missingId;
            }

            id = R.id.versaodefault;
            ImageView defaultIcon = ViewLookup.findChildViewById(rootView, id);
            if (defaultIcon == null) {
                break missingId;
            }

            return new ItemAddVersionBinding((LinearLayout) rootView, linearLayout, versionSwitch, nameText,
                    signatureText, defaultIcon);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // A binding is never returned with an absent view. The message names it as
        // package:id/name, for example package:id/versaodefault.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
