// Stand-in for Firebase Cloud Messaging (host stand-in, stubs/): FirebaseApp, FirebaseMessaging,
// FirebaseMessagingService and RemoteMessage. No push service is reached: a token is minted on this
// phone and kept, and pushes are handed to the service by whoever plays the push server.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
  companion object {
    @Volatile private var default: FirebaseApp? = null

    /** The default app exists when the app's google-services values are in its resources. */
    @JvmStatic fun getApps(context: Context): List<FirebaseApp> {
      default?.let { return listOf(it) }
      val app = context.applicationContext
      if (app.resources.getIdentifier("google_app_id", "string", app.packageName) == 0) return emptyList()
      return listOf(FirebaseApp(app).also { default = it })
    }

    internal fun defaultApp(): FirebaseApp =
      default ?: throw IllegalStateException("Default FirebaseApp is not initialized")
  }
}
