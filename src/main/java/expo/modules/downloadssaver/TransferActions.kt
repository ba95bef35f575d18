package expo.modules.downloadssaver

// Global handoff between the transfer notification's action buttons (Pause /
// Resume / Cancel) and the listener that handles them.
object TransferActions {
    const val ACTION = "expo.modules.downloadssaver.TRANSFER_ACTION"
    const val EXTRA = "what"
    const val PAUSE = "pause"
    const val RESUME = "resume"
    const val CANCEL = "cancel"

    /**
     * Volatile so the receiver sees a listener set on another thread. While null, taps are
     * ignored.
     */
    @Volatile
    var listener: ((String) -> Unit)? = null
}
