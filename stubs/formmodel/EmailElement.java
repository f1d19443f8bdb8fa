// Stand-in for the form-builder library's e-mail element (see FormElement).
package formmodel;

import android.text.InputType;

public class EmailElement extends FormElement {
    private EmailElement() {
        super(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    public static EmailElement create() {
        return new EmailElement();
    }
}
