/*
 * Supplies, on each call, the reflected Kotlin type for non-nullable String, taking no arguments.
 */
package expo.modules.pclinknet

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object CalvotiaNetModuleDefinitionLambda65AsyncFunctionWithPromise9 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
