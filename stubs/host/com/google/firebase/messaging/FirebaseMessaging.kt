// Stand-in for Firebase Cloud Messaging's client (host stand-in, stubs/): see com.google.firebase.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
  /** This phone's token: minted once and kept. */
  val token: Task<String>
    get() {
      val prefs = context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)
      val kept = prefs.getString("token", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
      return Task(kept)
    }

  companion object {
    @JvmStatic fun getInstance(): FirebaseMessaging =
      FirebaseMessaging(FirebaseApp.defaultApp().applicationContext)
  }
}

open class FirebaseMessagingService : Service() {
  open fun onNewToken(token: String) {}
  open fun onMessageReceived(message: RemoteMessage) {}
  override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
