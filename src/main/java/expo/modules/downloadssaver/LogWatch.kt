package expo.modules.downloadssaver

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * From Android 10 an app in the background is not told about copies. The watch that lets the
 * clipboard service notice them reads the system log, which needs READ_LOGS; without it the app
 * must be opened to finish turning Clipboard Sync on.
 */
object LogWatch {
  fun needsApp(ctx: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      ctx.checkSelfPermission(Manifest.permission.READ_LOGS) != PackageManager.PERMISSION_GRANTED

  /** Ends the watch, if one runs. Nothing in this build starts one, so there is nothing to end. */
  fun stop() {}
}
