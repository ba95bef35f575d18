/*
 * A stateless singleton that fits any parameter typed Function0<KType>; invoking it reads and
 * changes no state.
 */
package expo.modules.pclinknet

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-nullable Int KType.
 */
internal object CalvotiaNetModuleDefinitionLambda65AsyncFunctionWithPromise29 : Function0<KType> {
    override fun invoke(): KType = typeOf<Int>()
}
