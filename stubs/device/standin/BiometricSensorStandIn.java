// Stand-in for the phone's biometric sensor (stubs/): Robolectric's own BiometricPrompt shadow
// passes no CryptoObject back on success, so this one keeps the one the app handed in and returns
// it when the user is recognised, as the device does, and lets the user tap the negative button.
// Everything else is Robolectric's.
package standin;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@Implements(BiometricPrompt.class)
public class BiometricSensorStandIn extends ShadowBiometricPrompt {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;
  private static BiometricPrompt prompt;
  @RealObject private BiometricPrompt real;

  @Implementation
  @Override
  protected void authenticate(
      BiometricPrompt.CryptoObject cryptoObject,
      CancellationSignal cancel,
      Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    BiometricSensorStandIn.crypto = cryptoObject;
    BiometricSensorStandIn.executor = executor;
    BiometricSensorStandIn.callback = callback;
    BiometricSensorStandIn.prompt = real;
    super.authenticate(cryptoObject, cancel, executor, callback);
  }

  /** Whether a prompt is waiting for the user. */
  public static boolean waiting() {
    return callback != null;
  }

  /** The user touches the sensor and is recognised. */
  public static void recognise() {
    BiometricPrompt.AuthenticationCallback cb = callback;
    BiometricPrompt.AuthenticationResult result =
        new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    callback = null;
    executor.execute(() -> cb.onAuthenticationSucceeded(result));
  }

  /** The user taps the prompt's negative button. */
  public static void tapNegativeButton() {
    Object info = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
    Executor e = ReflectionHelpers.getField(info, "executor");
    DialogInterface.OnClickListener listener = ReflectionHelpers.getField(info, "listener");
    callback = null;
    e.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
  }
}
