// Stand-in for Expo's CodedException (host stand-in, stubs/; see expo.modules.kotlin.Promise).
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
