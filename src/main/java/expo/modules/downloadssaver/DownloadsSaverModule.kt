/*
 * Exposes native helpers to the app's JavaScript as synchronous Functions and promise-based
 * AsyncFunctions, each of which reads the application context through `context` at call time.
 * OnCreate points the static hooks of TransferActions and NetworkGate at lambdas that forward to
 * this module's events, and hands the context to PcWidgetApi; OnDestroy clears the two listener
 * hooks again. Option maps from JavaScript are read through `text` and `percent`, which turn
 * missing or mistyped entries into defaults instead of throwing. The unlock calls find a PC among
 * those stored by setServers, so setServers must have run with that PC first.
 */
package expo.modules.downloadssaver

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The "DownloadsSaver" Expo module: the app's JavaScript reaches the widget's PCs, Clipboard Sync,
 * the transfer notification, the unlock key, the wireless debugging ports and the network gate
 * through it.
 */
class DownloadsSaverModule : Module() {
  /**
   * Resolved on every access, so any function called before the React context exists, or after it
   * is gone, fails with IllegalStateException.
   */
  val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw IllegalStateException("React context is not ready")

  /**
   * runCatching swallows any exception from sendEvent, so the code that invokes the listener never
   * sees a failed emit.
   */
  private val transferAction: (String) -> Unit = { what -> runCatching { sendEvent("onTransferAction", mapOf("action" to what)) } }
  private val networkChanged: () -> Unit = { runCatching { sendEvent("onNetworkGate", mapOf("canReach" to NetworkGate.canReach(""))) } }

  /**
   * A missing key or a non-string value reads as "", e.g. {"title": 5} gives "".
   */
  private fun Map<String, Any?>.text(key: String) = this[key] as? String ?: ""
  /**
   * Any Number is truncated to Int (42.9 becomes 42); a missing or non-numeric "progress" becomes
   * -1.
   */
  private fun Map<String, Any?>.percent() = (this["progress"] as? Number)?.toInt() ?: -1

  /** A PC the app saved with setServers. */
  private fun server(id: String) = PcWidgetStore.servers(context).firstOrNull { it.id == id }
    ?: throw CodedException("ERR_NO_PC", "No saved PC $id", null)

  override fun definition() = ModuleDefinition {
    Name("DownloadsSaver")
    Events("onTransferAction", "onNetworkGate")

    // These hooks are static, so the module created last owns them.
    OnCreate {
      PcWidgetApi.appContext = context
      TransferActions.listener = transferAction
      NetworkGate.onChange = networkChanged
    }
    // Only the two listeners are cleared here; PcWidgetApi keeps the context it was given.
    OnDestroy {
      TransferActions.listener = null
      NetworkGate.onChange = null
    }

    Function("setServers") { json: String, deviceId: String -> PcWidgetStore.setServers(context, json, deviceId); true }
    Function("takePending") { PcWidgetStore.takePending(context) }

    // Only a Boolean true resets; a string "true" or a missing "reset" counts as false.
    Function("clipboardSave") { c: Map<String, Any?> ->
      ClipboardSync.save(context, c.text("baseUrl"), c.text("token"), c.text("peer"), c["reset"] == true); true
    }
    Function("clipboardIsEnabled") { ClipboardSync.isEnabled(context) }
    Function("clipboardSetEnabled") { on: Boolean ->
      // As the widget's clip chip does: off stops the service, on starts it once connected.
      if (!on) ClipboardSyncService.stop(context)
      else {
        // The flag is saved before the connected check, so turning on while disconnected still
        // stores the choice without starting the service.
        ClipboardSync.setEnabled(context, true)
        if (NetBridge.session(context).connected) ClipboardSyncService.launch(context)
      }
      true
    }
    Function("clipboardHistory") { ClipboardSync.history(context) }
    Function("clipboardClearHistory") { ClipboardSync.clearHistory(context); true }
    Function("clipboardIndicatorMode") { ClipboardSync.indicatorMode(context) }
    Function("clipboardSetIndicatorMode") { mode: String -> ClipboardSync.setIndicatorMode(context, mode); true }
    Function("clipboardShortError") { ClipboardSync.shortError(context) }
    // The time is converted to Double so it reaches JavaScript as a number.
    Function("clipboardLastEvent") {
      mapOf("dir" to ClipboardSync.lastDir(context), "chars" to ClipboardSync.lastChars(context),
        "at" to ClipboardSync.lastAt(context).toDouble(), "error" to ClipboardSync.lastError(context))
    }

    // "upload" must be exactly true; anything else is treated as a download.
    Function("transferStart") { s: Map<String, Any?> ->
      TransferService.start(context, s.text("title"), s.text("text"), s.percent(), s["upload"] == true); true
    }
    Function("transferUpdate") { s: Map<String, Any?> ->
      TransferService.update(context, s.text("title"), s.text("text"), s.percent(), s["upload"] == true); true
    }
    // Like the start and update calls, plus a "mode" string and a "canPause" flag that is false
    // unless exactly true.
    Function("transferSetState") { s: Map<String, Any?> ->
      TransferService.setState(context, s.text("title"), s.text("text"), s.percent(), s["upload"] == true,
        s.text("mode"), s["canPause"] == true); true
    }
    Function("transferStop") { TransferService.stop(context); true }

    Function("unlockHasKey") { UnlockKey.hasKey() }
    AsyncFunction("unlockCreate") { UnlockKey.create() }
    Function("unlockDelete") { UnlockKey.delete(); true }
    Function("unlockPublicKey") { UnlockKey.publicKeyBase64() }
    Function("unlockCodeFor") { publicKey: String -> UnlockKey.codeFor(publicKey) }
    Function("biometricStatus") { UnlockKey.biometricStatus(context) }
    // The prompt needs a visible activity; without one the promise is rejected at once, otherwise
    // the callback either resolves with the signature or rejects with the error text.
    AsyncFunction("unlockSign") { message: String, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) promise.reject(CodedException("ERR_NO_ACTIVITY", "No activity to show the prompt on", null))
      else UnlockKey.sign(activity, message) { sig, err ->
        if (sig != null) promise.resolve(sig) else promise.reject(CodedException("ERR_UNLOCK_SIGN", err, null))
      }
    }
    // `server` throws ERR_NO_PC before any network call when the id is not among the saved PCs.
    AsyncFunction("unlockChallenge") { serverId: String ->
      val (challengeId, payload) = PcWidgetApi.unlockChallenge(server(serverId), PcWidgetStore.deviceId(context))
      mapOf("challengeId" to challengeId, "payload" to payload)
    }
    AsyncFunction("unlock") { serverId: String, challengeId: String, signature: String ->
      PcWidgetApi.unlock(server(serverId), PcWidgetStore.deviceId(context), challengeId, signature); true
    }

    Function("adbStart") { AdbPortFinder.start(context); true }
    Function("adbStop") { AdbPortFinder.stop() }
    Function("adbStatus") { AdbPortFinder.status(context) }

    Function("networkGateStart") {
      NetworkGate.start(context)
      // A stop drops the listener, so a new start hands it on again.
      NetworkGate.onChange = networkChanged
      true
    }
    Function("networkGateStop") { NetworkGate.stop(); true }
    Function("canReach") { baseUrl: String -> NetworkGate.canReach(baseUrl) }
    Function("reasonWhyNot") { baseUrl: String -> NetworkGate.reasonWhyNot(baseUrl) }
  }
}
