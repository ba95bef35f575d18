/*
 * Exposes the PC link to the app's JavaScript. OnCreate points the static hooks of
 * NetworkSnapshot, NetEngine and LanPairing at small listener objects that hold this module, and
 * subscribes to PcSession; OnDestroy undoes each of them and cancels every transfer. Most
 * functions delegate to callable or runnable objects that receive the module and use its context,
 * its transfer maps, `emitProgress` and `localPath`. Promise-based calls that block, such as path
 * lookup, transfers and LAN pairing, each run on their own daemon thread and settle the promise
 * from there.
 */
package expo.modules.pclinknet

import android.content.Context
import android.net.Uri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentHashMap

/**
 * The "CalvotiaNet" Expo module: the app's JavaScript drives the link to the PC through it. The
 * engine, session and transfer work lives in the helpers beside it; this wires them to the app.
 */
class CalvotiaNetModule : Module() {
  /**
   * Resolved on every access, so it throws IllegalStateException if the React context is missing.
   */
  val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw IllegalStateException("React context is not ready")

  // Running transfers by the app's id, so they can be cancelled together.
  val downloads = ConcurrentHashMap<String, RangedDownloader>()
  /**
   * Keyed like `downloads`; pause and cancel calls look transfers up here by the app's id.
   */
  val uploads = ConcurrentHashMap<String, ChunkedUploader>()

  /**
   * Held as a field so OnDestroy can remove the same instance it added.
   */
  private val sessionListener: (PcSession.Snap) -> Unit = { s -> runCatching { sendEvent("onSession", s.toMap()) } }

  /** Whether the link the transfers ride on is up. */
  fun engineConnected(): Boolean = PcSession.isConnected

  /**
   * The Long counts go out as Double so they reach JavaScript as numbers.
   */
  fun emitProgress(id: String, done: Long, total: Long) {
    runCatching { sendEvent("onProgress", mapOf("id" to id, "done" to done.toDouble(), "total" to total.toDouble())) }
  }

  /** A file: URI or a plain path, as a path. */
  fun localPath(uri: String): String =
    if (uri.startsWith("file:")) Uri.parse(uri).path ?: uri.removePrefix("file://") else uri

  /**
   * Daemon threads do not keep the process alive; the runnable, not this call, must settle the
   * promise.
   */
  private fun onThread(name: String, r: Runnable) = Thread(r, name).apply { isDaemon = true }.start()

  override fun definition() = ModuleDefinition {
    Name("CalvotiaNet")
    Events("onSession", "onProgress", "onNetworkChanged", "onConnectionMode", "onLanInvite", "onLanPeers")

    OnCreate {
      val module = this@CalvotiaNetModule
      NetworkSnapshot.listener = NetworkChangedListener(module)
      NetEngine.onModeChanged = ConnectionModeListener(module)
      // Turning the master switch off cancels every running transfer through this hook.
      NetEngine.onMasterOff = CancelAllTransfers(module)
      LanPairing.onInvite = LanInviteListener(module)
      LanPairing.onPeers = LanPeersEvent(module)
      PcSession.addListener(sessionListener)
    }
    OnDestroy {
      NetworkSnapshot.listener = null
      NetEngine.onModeChanged = null
      NetEngine.onMasterOff = null
      LanPairing.onInvite = null
      LanPairing.onPeers = null
      PcSession.removeListener(sessionListener)
      // The trailing () calls the new CancelAllTransfers at once rather than storing it.
      CancelAllTransfers(this@CalvotiaNetModule)()
    }

    // These wrap their arguments in an array, the shape the function objects take.
    Function("setActivation") { token: String -> SetActivationFunction()(arrayOf(token)) }
    Function("errorCode") { error: String? -> ErrorCodeFunction()(arrayOf(error)) }
    Function("startLanPairing") { LanPairing.start(context); true }
    Function("stopLanPairing") { StopLanPairingFunction()(emptyArray()) }
    Function("lanPeers") { LanPeersFunction()(emptyArray()) }
    Function("connect") { why: String -> NetEngine.connect(context, why); true }
    Function("stop") { reason: String -> PcSession.stop(context, reason); true }
    Function("session") { NetEngine.sessionJson(context) }
    Function("setMaster") { on: Boolean -> NetEngine.setMaster(context, on); true }
    Function("setWifiOnly") { on: Boolean -> NetEngine.setWifiOnly(context, on); true }
    Function("setLinkState") { state: String, reason: String -> NetEngine.setLinkState(context, state, reason); true }
    // One running transfer by its id; false when none runs under it.
    Function("pauseDownload") { id: String -> downloads[id]?.pause() != null }
    Function("cancelDownload") { id: String -> downloads[id]?.cancel() != null }
    Function("cancelUpload") { id: String -> uploads[id]?.cancel() != null }
    Function("integrityInfo") { AppIntegrity.infoJson(context) }

    // These return values, which become the JavaScript promise's result; a thrown exception
    // rejects it.
    AsyncFunction("offlineReason") { peer: String -> NetEngine.offlineReason(context, peer) }
    AsyncFunction("isSetUp") { IsSetUpCallable(this@CalvotiaNetModule)() }
    AsyncFunction("pair") { code: String -> PairCallable(this@CalvotiaNetModule, code)() }
    AsyncFunction("status") { StatusCallable(this@CalvotiaNetModule)() }
    AsyncFunction("startEngine") { StartEngineCallable(this@CalvotiaNetModule)() }
    AsyncFunction("stopEngine") { StopEngineCallable(this@CalvotiaNetModule)() }
    AsyncFunction("ensureStarted") { timeoutMs: Int -> EnsureStartedCallable(this@CalvotiaNetModule, timeoutMs)() }
    AsyncFunction("forward") { peer: String -> ForwardCallable(this@CalvotiaNetModule, peer)() }
    AsyncFunction("unforward") { peer: String -> UnforwardCallable(this@CalvotiaNetModule, peer)() }
    AsyncFunction("portFor") { peer: String, timeoutMs: Int -> PortForCallable(this@CalvotiaNetModule, peer, timeoutMs)() }
    AsyncFunction("refreshDns") { RefreshDnsCallable(this@CalvotiaNetModule)() }

    // Each of these takes the Promise and settles it from a new thread, so the call returns before
    // the work is done.
    AsyncFunction("pathJson") { peer: String, promise: Promise ->
      onThread("calvotia-path", PathJsonRunnable(promise, this@CalvotiaNetModule, peer))
    }
    // The thread name carries the transfer id, e.g. "calvotia-dl-7" for id 7.
    AsyncFunction("download") { opts: Map<String, Any?>, id: String, promise: Promise ->
      onThread("calvotia-dl-$id", DownloadRunnable(opts, this@CalvotiaNetModule, id, promise))
    }
    AsyncFunction("upload") { opts: Map<String, Any?>, id: String, promise: Promise ->
      onThread("calvotia-up-$id", UploadRunnable(opts, this@CalvotiaNetModule, id, promise))
    }
    // LAN pairing request and poll make HTTP calls, so each also runs on its own thread.
    AsyncFunction("lanPair") { pcId: String, promise: Promise -> onThread("calvotia-lan-pair", LanPairRunnable(promise, pcId)) }
    AsyncFunction("lanPoll") { requestId: String, promise: Promise -> onThread("calvotia-lan-poll", LanPollRunnable(promise, requestId)) }
  }
}
