/*
 * Gives typed access to the fourteen child views of the list_video layout, whose root is a
 * CoordinatorLayout. inflate builds the view tree from R.layout.list_video, optionally adds it to
 * a parent, and hands it to bind. bind looks up every required ID in turn and either returns a
 * binding holding all of them or throws a NullPointerException naming the first ID it could not
 * find. The fields are final and set once in the private constructor, so a binding always refers
 * to the views of the one tree it was created from.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import views.ViewLookup;

public final class ListVideoBinding {

    /**
     * Each public field holds a child found by bind. Because bind returns only after every lookup
     * succeeded, none of them is null on a returned binding, and callers can use them without
     * checks.
     */
    public final RadioButton photoRadioButton;
    public final ImageView photoView;
    public final ImageButton downloadButton;
    public final ImageButton shareButton;
    public final ImageButton soundButton;
    public final ImageView profileImage;
    public final ProgressBar loadingBar;
    public final StyledPlayerView playerView;
    public final RadioGroup mediaTypeGroup;
    public final TextView dataText;
    public final TextView headText;
    public final TextView bodyText;
    public final TextView titleText;
    public final RadioButton videoRadioButton;
    private final CoordinatorLayout rootView;

    /**
     * Construtor
     * @param rootView a raiz
     * @param photoRadioButton a opção de foto
     * @param photoView a foto
     * @param downloadButton o botão de download
     * @param shareButton o botão de compartilhar
     * @param soundButton o botão de som
     * @param profileImage a imagem de perfil
     * @param loadingBar a barra de carregamento
     * @param playerView o player
     * @param mediaTypeGroup o conjunto de tipos de mídia
     * @param dataText o texto de data
     * @param headText o texto de cabeçalho
     * @param bodyText o texto principal
     * @param titleText o título
     * @param videoRadioButton a opção do vídeo
     */
    private ListVideoBinding(@NonNull CoordinatorLayout rootView, @NonNull RadioButton photoRadioButton,
                             @NonNull ImageView photoView, @NonNull ImageButton downloadButton,
                             @NonNull ImageButton shareButton, @NonNull ImageButton soundButton,
                             @NonNull ImageView profileImage, @NonNull ProgressBar loadingBar,
                             @NonNull StyledPlayerView playerView, @NonNull RadioGroup mediaTypeGroup,
                             @NonNull TextView dataText, @NonNull TextView headText, @NonNull TextView bodyText,
                             @NonNull TextView titleText, @NonNull RadioButton videoRadioButton) {
        this.rootView = rootView;
        this.photoRadioButton = photoRadioButton;
        this.photoView = photoView;
        this.downloadButton = downloadButton;
        this.shareButton = shareButton;
        this.soundButton = soundButton;
        this.profileImage = profileImage;
        this.loadingBar = loadingBar;
        this.playerView = playerView;
        this.mediaTypeGroup = mediaTypeGroup;
        this.dataText = dataText;
        this.headText = headText;
        this.bodyText = bodyText;
        this.titleText = titleText;
        this.videoRadioButton = videoRadioButton;
    }

    /**
     * Returns the same root that bind received; the binding never replaces it.
     */
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Se atribui uma view ao layout
     * @param inflater o inflater
     * @param parent o pai
     * @param attachToParent se está atribuído à raiz
     * @return o objeto com esse layout
     */
    @NonNull
    public static ListVideoBinding inflate(@NonNull LayoutInflater inflater,
                                        @Nullable ViewGroup parent, boolean attachToParent) {
        // The tree is always inflated unattached. When attachToParent is true it is added
        // afterwards with addView, so parent must then be non-null or the call throws a
        // NullPointerException.
        @NonNull View root = inflater.inflate(R.layout.list_video, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after any attach, so a missing ID throws with the view already added to
        // the parent.
        return bind(root);
    }

    /**
     * Conecta a UI
     * @param rootView a raiz
     * @return o objeto com a UI conectada
     */
    @NonNull
    public static ListVideoBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that, after a break, it still holds the ID whose
        // lookup failed and can be named in the exception.
        int id;
        // Each lookup that returns null breaks out of this block, skipping the constructor and the
        // remaining lookups. The IDs are checked in name order from fotoRadioButton through
        // videoRadioButton, so when several are missing the message names the earliest one.
        missingId: {
            id = R.id.fotoRadioButton;
            RadioButton photoRadioButton = ViewLookup.findChildViewById(rootView, id);
            if (photoRadioButton == null) {
                break missingId;
            }

            id = R.id.fotoView;
            ImageView photoView = ViewLookup.findChildViewById(rootView, id);
            if (photoView == null) {
                break missingId;
            }

            id = R.id.icon_download;
            ImageButton downloadButton = ViewLookup.findChildViewById(rootView, id);
            if (downloadButton == null) {
                break missingId;
            }

            id = R.id.icon_share;
            ImageButton shareButton = ViewLookup.findChildViewById(rootView, id);
            if (shareButton == null) {
                break missingId;
            }

            id = R.id.icon_sound;
            ImageButton soundButton = ViewLookup.findChildViewById(rootView, id);
            if (soundButton == null) {
                break missingId;
            }

            id = R.id.imgProfile;
            ImageView profileImage = ViewLookup.findChildViewById(rootView, id);
            if (profileImage == null) {
                break missingId;
            }

            id = R.id.pbLoading;
            ProgressBar loadingBar = ViewLookup.findChildViewById(rootView, id);
            if (loadingBar == null) {
                break missingId;
            }

            // The player view is checked like every other child, so a layout lacking
            // R.id.playerView fails here even when every other view is present.
            id = R.id.playerView;
            StyledPlayerView playerView = ViewLookup.findChildViewById(rootView, id);
            if (playerView == null) {
                break missingId;
            }

            id = R.id.radioGroup;
            RadioGroup mediaTypeGroup = ViewLookup.findChildViewById(rootView, id);
            if (mediaTypeGroup == null) {
                break missingId;
            }

            id = R.id.tvData;
            TextView dataText = ViewLookup.findChildViewById(rootView, id);
            if (dataText == null) {
                break missingId;
            }

            id = R.id.tvHead;
            TextView headText = ViewLookup.findChildViewById(rootView, id);
            if (headText == null) {
                break missingId;
            }

            id = R.id.tvTexto;
            TextView bodyText = ViewLookup.findChildViewById(rootView, id);
            if (bodyText == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView titleText = ViewLookup.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.videoRadioButton;
            RadioButton videoRadioButton = ViewLookup.findChildViewById(rootView, id);
            if (videoRadioButton == null) {
                break missingId;
            }

            // Reached only when all fourteen lookups found a view. The cast requires the layout's
            // root to be a CoordinatorLayout; any other root type throws a ClassCastException
            // here.
            return new ListVideoBinding((CoordinatorLayout) rootView, photoRadioButton, photoView, downloadButton,
                    shareButton, soundButton, profileImage, loadingBar, playerView, mediaTypeGroup, dataText,
                    headText, bodyText, titleText, videoRadioButton);
        }
        // getResourceName gives the full name in package:type/entry form. For example, a missing
        // icon_share yields "Missing required view with ID: " followed by the app's package and
        // ":id/icon_share".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
