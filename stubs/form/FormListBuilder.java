// Stand-in for the form-builder library's builder (form.FormListBuilder; no registry serves it): shows each
// element as a title over an edit field in the given RecyclerView, keeps what is typed as the element's value
// and tells the listener after each change.
package form;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import formmodel.FormElement;

public class FormListBuilder {

    public interface OnValueChangedListener {
        void onValueChanged(FormElement element);
    }

    private final List<FormElement> elements = new ArrayList<>();
    private final OnValueChangedListener listener;
    private final RecyclerView.Adapter<RowHolder> adapter = new RecyclerView.Adapter<RowHolder>() {
        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            holder.bind(elements.get(position));
        }

        @Override
        public int getItemCount() {
            return elements.size();
        }
    };

    public FormListBuilder(Context context, RecyclerView recyclerView, OnValueChangedListener listener) {
        this.listener = listener;
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
        }
    }

    public void addElements(List<FormElement> list) {
        elements.addAll(list);
        adapter.notifyDataSetChanged();
    }

    public FormElement getElement(int tag) {
        for (FormElement element : elements) {
            if (element.getTag() == tag) return element;
        }
        return null;
    }

    private final class RowHolder extends RecyclerView.ViewHolder implements TextWatcher {
        final TextView title;
        final EditText edit;
        FormElement element;

        RowHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            title = new TextView(context);
            edit = new EditText(context);
            row.addView(title);
            row.addView(edit);
            edit.addTextChangedListener(this);
        }

        void bind(FormElement e) {
            element = null;
            title.setText(e.getTitle());
            edit.setHint(e.getHint());
            edit.setInputType(e.getInputType());
            edit.setText(e.getValue());
            element = e;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (element == null || element.getValue().equals(s.toString())) return;
            element.setValue(s.toString());
            if (listener != null) listener.onValueChanged(element);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
