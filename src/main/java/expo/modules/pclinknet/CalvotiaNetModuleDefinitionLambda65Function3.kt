/*
 * A stateless singleton that fits any parameter typed Function0<KType>; invoking it reads no
 * state.
 */
package expo.modules.pclinknet

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-nullable Boolean KType.
 */
internal object CalvotiaNetModuleDefinitionLambda65Function3 : Function0<KType> {
    override fun invoke(): KType = typeOf<Boolean>()
}
