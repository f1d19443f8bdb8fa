package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.pelnevio.bibleoffline_pt_ra.R;

import views.ViewLookup;

/**
 * Classe para acessar a UI (view) do layout widget_config na linguagem Java
 */
public final class WidgetConfigBinding {

    public final RadioGroup fundoradio;
    public final RadioButton fundocinza;
    public final Button confirmButton;
    private final LinearLayout rootView;

    private WidgetConfigBinding(@NonNull LinearLayout rootView, @NonNull RadioGroup fundoradio,
                                @NonNull RadioButton fundocinza, @NonNull Button confirmButton) {
        this.rootView = rootView;
        this.fundoradio = fundoradio;
        this.fundocinza = fundocinza;
        this.confirmButton = confirmButton;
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
     * Infla o layout sem pai
     * @param inflater o inflater
     * @return o objeto com essa UI
     */
    @NonNull
    public static WidgetConfigBinding inflate(@NonNull LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.widget_config, null, false);
        int id;
        missingId: {
            id = R.id.fundoradio;
            RadioGroup fundoradio = ViewLookup.findChildViewById(root, id);
            if (fundoradio == null) {
                break missingId;
            }
            id = R.id.fundocinza;
            RadioButton fundocinza = ViewLookup.findChildViewById(root, id);
            if (fundocinza == null) {
                break missingId;
            }
            id = R.id.confirm_button;
            Button confirmButton = ViewLookup.findChildViewById(root, id);
            if (confirmButton == null) {
                break missingId;
            }
            return new WidgetConfigBinding((LinearLayout) root, fundoradio, fundocinza, confirmButton);
        }
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
