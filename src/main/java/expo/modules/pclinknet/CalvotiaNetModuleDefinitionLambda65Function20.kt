/*
 * Yields the non-nullable String KType; declared public, so it is visible beyond this module.
 */
package expo.modules.pclinknet

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CalvotiaNetModuleDefinitionLambda65Function20 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
