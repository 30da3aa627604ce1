/*
 * Checked failure carrying a display message, a short code such as bad_config, and an optional
 * cause.
 */
package app.secure.storage;

import kotlin.jvm.internal.Intrinsics;

public final class TunnelException extends Exception {
   public final String code;

   public TunnelException(String message, String code, Exception cause) {
      super(message, cause);
      Intrinsics.checkNotNullParameter(message, "message");
      this.code = code;
   }
}
