// Stand-in for the dialog-button callback handed to BiometricPrompt's negative button.
package callback;

import android.content.DialogInterface;

public interface ResultCallback extends DialogInterface.OnClickListener {
}
