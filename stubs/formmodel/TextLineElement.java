// Stand-in for the form-builder library's single-line text element (see FormElement).
package formmodel;

import android.text.InputType;

public class TextLineElement extends FormElement {
    private TextLineElement() {
        super(InputType.TYPE_CLASS_TEXT);
    }

    public static TextLineElement create() {
        return new TextLineElement();
    }
}
