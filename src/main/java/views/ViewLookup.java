package views;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/**
 * Finds views for the hand-written binding classes (app.databinding), as
 * androidx.viewbinding.ViewBindings does.
 */
public final class ViewLookup {

    private ViewLookup() {
    }

    /**
     * Looks for the view with the given id among the root's children and their descendants;
     * the root itself is not matched.
     * @param rootView the root of the layout
     * @param id the id of the view
     * @return the view, or null when the root is no ViewGroup or no child holds the id
     */
    @Nullable
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        final ViewGroup rootViewGroup = (ViewGroup) rootView;
        final int childCount = rootViewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final T view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
