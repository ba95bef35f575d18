package expo.modules.pclinknet

class PairCallable(
  private val module: CalvotiaNetModule,
  private val code: String
) : () -> Any {
  override fun invoke(): Any {
    if (!NetPrefs.isMasterOn(module.context)) throw IllegalStateException("PC Link is turned off")
    val net = NetEngine.get(module.context)
    NetEngine.refreshDns(module.context, net)
    val peer = net.pair(code)
    // The paired flag, link peer and session are set only after pair returns. A thrown pairing
    // leaves them untouched.
    NetPrefs.setPairedPc(module.context, true)
    NetPrefs.setLinkPeer(module.context, peer)
    PcSession.connect(module.context, "pair")
    return peer
  }
}
