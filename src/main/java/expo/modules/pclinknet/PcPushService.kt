package expo.modules.pclinknet

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The FCM receiver. It keeps new tokens and acts on the push the sign-up service
 * sends when a PC comes online ({"type":"pc_online","node":"..."}), handing that
 * node to the session.
 */
class PcPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = PcPush.onNewToken(applicationContext, token)

    override fun onMessageReceived(message: RemoteMessage) {
        val q = message.data
        if (q["type"] != "pc_online") return
        // A missing node is passed on as an empty string.
        val node = q["node"].orEmpty()
        PcSession.onPcOnline(applicationContext, node)
    }
}
