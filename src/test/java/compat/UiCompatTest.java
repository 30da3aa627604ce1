/*
 * Calls each helper of MiscCompat, SystemCompat and BiometricCompat once on a real platform
 * object, then reads the matching platform getter back. Each check thus shows that the helper
 * passed its arguments through unchanged. All helpers run in one test, each on its own object.
 */
package compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.InputView;
import widget.AppPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class UiCompatTest {
    @Test
    public void wrappersHandTheirArgumentsToThePlatform() {
        Application app = RuntimeEnvironment.getApplication();
        View view = new View(app);
        MiscCompat.setTooltip("tip", view);
        assertEquals("tip", view.getTooltipText());
        InputView input = new InputView(app);
        MiscCompat.markImportantForAutofill(input);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, input.getImportantForAutofill());
        assertEquals(2, MiscCompat.createRouteChannel().getImportance());
        TextView text = new TextView(app);
        MiscCompat.setAutoSizeUniform(text, 10, 30, 5);
        // The getters must report the three numbers in the order passed: minimum 10, maximum 30,
        // step 5.
        assertEquals(Arrays.asList(10, 30, 5), Arrays.asList(text.getAutoSizeMinTextSize(), text.getAutoSizeMaxTextSize(), text.getAutoSizeStepGranularity()));

        // Only the bottom side carries the 48; the other three insets stay 0.
        assertEquals(Insets.of(0, 0, 0, 48), SystemCompat.insetsBottom(48));
        AppPopupWindow popup = new AppPopupWindow(app);
        SystemCompat.setClippedToScreen(popup);
        assertTrue(popup.isClippedToScreen());
        PopupWindow modal = new PopupWindow(app);
        // Touch-modal is switched on first, so that reading false afterwards proves the helper
        // turned it off.
        modal.setTouchModal(true);
        SystemCompat.disableTouchModal(modal);
        assertFalse(modal.isTouchModal());

        BiometricPrompt.Builder builder = BiometricCompat.newBiometricPromptBuilder(app).setTitle("t");
        // The executor and empty listener only satisfy the call; what is checked is the button
        // text on the built prompt.
        BiometricCompat.applyNegativeButton(builder, "no", Executors.newSingleThreadExecutor(), (dialog, which) -> { });
        assertEquals("no", builder.build().getNegativeButtonText());
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder("k", KeyProperties.PURPOSE_ENCRYPT);
        // The flag is read from the builder that withUnlockedDeviceRequired returns.
        assertTrue(BiometricCompat.withUnlockedDeviceRequired(spec).build().isUnlockedDeviceRequired());
    }
}
