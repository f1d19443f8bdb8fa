package app.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelnevio.bibleoffline_pt_ra.R;

/** Data binding of layout movie_card (a version row of the order screen); the layout binds no variables. */
public class MovieItemBinding extends ViewDataBinding {

    @NonNull
    public final TextView codeText;
    @NonNull
    public final TextView languageText;
    @NonNull
    public final ImageView checkIcon;
    @NonNull
    public final ImageButton actionButton;

    public MovieItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        codeText = root.findViewById(R.id.codeText);
        languageText = root.findViewById(R.id.languageText);
        checkIcon = root.findViewById(R.id.checkIcon);
        actionButton = root.findViewById(R.id.actionButton);
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
