package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.pelnevio.bibleoffline_pt_ra.R;

/** View binding of layout perfil (the profile hub activity). */
public final class PerfilBinding implements ViewBinding {
    private final CoordinatorLayout rootView;
    public final FrameLayout adViewContainer;
    public final CoordinatorLayout mainLayout;
    public final TextView tvEmail;
    public final ImageView imageViewProfile;
    public final LinearLayout perfil;
    public final TextView tvName;
    public final ProgressBar progressBarBooka;
    public final TextView paraTV;
    public final RecyclerView myRecyclerView;

    private PerfilBinding(CoordinatorLayout root) {
        rootView = root;
        mainLayout = root;
        adViewContainer = root.findViewById(R.id.ad_view_container);
        tvEmail = root.findViewById(R.id.tvEmail);
        imageViewProfile = root.findViewById(R.id.ImageViewProfile);
        perfil = root.findViewById(R.id.perfil);
        tvName = root.findViewById(R.id.tvName);
        progressBarBooka = root.findViewById(R.id.progressBarBooka);
        paraTV = root.findViewById(R.id.ParaTV);
        myRecyclerView = root.findViewById(R.id.my_recycler_view);
    }

    public static PerfilBinding inflate(LayoutInflater inflater) {
        return new PerfilBinding((CoordinatorLayout) inflater.inflate(R.layout.perfil, null, false));
    }

    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }
}
