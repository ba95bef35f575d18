package expo.modules.pclinknet

import kotlin.jvm.functions.Function1

/** Hands the given activation key to the net engine. */
class SetActivationFunction : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    // A null or non-String first element throws here; otherwise the result is always true.
    val token = args[0] as String
    NetEngine.setActivation(token)
    return true
  }
}
