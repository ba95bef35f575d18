/*
 * Each invoke yields the reflected Kotlin type for non-nullable String and takes no arguments.
 */
package expo.modules.pclinknet

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object CalvotiaNetModuleDefinitionLambda65Function16 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
