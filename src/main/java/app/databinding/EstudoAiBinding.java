package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelnevio.bibleoffline_pt_ra.R;

import views.ViewLookup;

/**
 * Classe para acessar a UI (view) do layout estudo_ai na linguagem Java
 */
public final class EstudoAiBinding {

    public final CoordinatorLayout rootLayout;
    public final TextView titleText;
    public final TextView referenceText;
    public final TextView versionText;
    public final ProgressBar progressBar;
    public final TextView studyText;
    public final Button retryButton;
    public final TextView reportText;
    public final Button shareButton;
    public final Button appPromoButton;
    public final FrameLayout adContainer;

    private EstudoAiBinding(CoordinatorLayout rootLayout) {
        this.rootLayout = rootLayout;
        titleText = find(rootLayout, R.id.titleText);
        referenceText = find(rootLayout, R.id.referenceText);
        versionText = find(rootLayout, R.id.versionText);
        progressBar = find(rootLayout, R.id.progressBar);
        studyText = find(rootLayout, R.id.studyText);
        retryButton = find(rootLayout, R.id.retryButton);
        reportText = find(rootLayout, R.id.reportText);
        shareButton = find(rootLayout, R.id.shareButton);
        appPromoButton = find(rootLayout, R.id.appPromoButton);
        adContainer = find(rootLayout, R.id.adContainer);
    }

    private static <T extends View> T find(View root, int id) {
        T view = ViewLookup.findChildViewById(root, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
        }
        return view;
    }

    /**
     * Retorna a raiz do layout
     * @return a raiz do layout
     */
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootLayout;
    }

    /**
     * Infla o layout sem pai
     * @param inflater o inflater
     * @return o objeto com essa UI
     */
    @NonNull
    public static EstudoAiBinding inflate(@NonNull LayoutInflater inflater) {
        return new EstudoAiBinding((CoordinatorLayout) inflater.inflate(R.layout.estudo_ai, null, false));
    }
}
