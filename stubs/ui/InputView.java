// Stand-in for AppCompat's text input view: a platform EditText.
package ui;

import android.content.Context;
import android.widget.EditText;

public class InputView extends EditText {
    public InputView(Context context) {
        super(context);
    }
}
