// Stand-in for the form-builder library's element model (a RecyclerView form builder the app used under the
// names form.* / formmodel.*; no registry serves it). Only the members the app calls.
package formmodel;

public class FormElement {
    private int tag;
    private String title;
    private String value = "";
    private String hint;
    private final int inputType;

    protected FormElement(int inputType) {
        this.inputType = inputType;
    }

    public FormElement setTag(int tag) {
        this.tag = tag;
        return this;
    }

    public FormElement setTitle(String title) {
        this.title = title;
        return this;
    }

    public FormElement setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    public FormElement setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public int getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getHint() {
        return hint;
    }

    public int getInputType() {
        return inputType;
    }
}
