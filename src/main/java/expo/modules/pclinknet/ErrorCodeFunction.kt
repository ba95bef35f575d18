package expo.modules.pclinknet

import kotlin.jvm.functions.Function1
import calvotia.online.net.ldmobile.Ldmobile

/** Passes an error code to Ldmobile.errorCode, treating a missing code as empty. */
class ErrorCodeFunction : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    // A null first element becomes an empty string, while a non-String element throws
    // ClassCastException.
    val error = args[0] as String?
    return Ldmobile.errorCode(error ?: "")
  }

}
