package expo.modules.pclinknet

import kotlin.jvm.functions.Function1

/** Hands the given activation key to the net engine. */
class CalvotiaNetModuleDefinitionLambda65Function11 : Function1<Array<Any?>, Any> {
  override fun invoke(os: Array<Any?>): Any {
    // A null or non-String first element throws here; otherwise the result is always true.
    val s = os[0] as String
    NetEngine.setActivation(s)
    return true
  }
}
