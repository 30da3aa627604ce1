// Stand-in for AppCompat's font callback: `b` applies the retrieved typeface to its text view.
package h;

import android.graphics.Typeface;
import android.widget.TextView;

public class t_2 {
    public final TextView view;

    public t_2(TextView view) {
        this.view = view;
    }

    public void b(Typeface typeface) {
        view.setTypeface(typeface);
    }
}
