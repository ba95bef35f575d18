// Stand-in for Expo's module API (host stand-in, stubs/; see expo.modules.kotlin.Promise). The
// module's AppContext gives its React context and the host's current activity (the one on screen).
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

class AppContext(
  val reactContext: Context?,
  internal val emit: (String, Map<String, Any?>?) -> Unit,
  private val activity: () -> Activity? = { null },
) {
  // Calls the activity lambda on every read, so it gives null unless the host passed a provider;
  // in Expo the current activity comes from the running React host.
  val currentActivity: Activity? get() = activity()
}

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(name, body)
}

/** One registered function: its argument types, whether it is async, and its body. */
class FunctionEntry(
  val async: Boolean,
  val argTypes: List<KClass<*>>,
  val takesPromise: Boolean,
  val body: (Array<Any?>, Promise?) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionEntry>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
)

class ModuleDefinitionBuilder {
  var name = ""
  val events = ArrayList<String>()
  val functions = LinkedHashMap<String, FunctionEntry>()
  private val onCreate = ArrayList<() -> Unit>()
  private val onDestroy = ArrayList<() -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events.addAll(names) }
  fun OnCreate(body: () -> Unit) { onCreate.add(body) }
  fun OnDestroy(body: () -> Unit) { onDestroy.add(body) }

  fun register(name: String, async: Boolean, types: List<KClass<*>>, body: (Array<Any?>, Promise?) -> Any?) {
    val promise = types.lastOrNull() == Promise::class
    functions[name] = FunctionEntry(async, if (promise) types.dropLast(1) else types, promise, body)
  }

  fun Function(name: String, body: () -> Any?) = register(name, false, emptyList()) { _, _ -> body() }
  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) =
    register(name, false, listOf(P0::class)) { a, _ -> body(a[0] as P0) }
  inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) =
    register(name, false, listOf(P0::class, P1::class)) { a, _ -> body(a[0] as P0, a[1] as P1) }

  fun AsyncFunction(name: String, body: () -> Any?) = register(name, true, emptyList()) { _, _ -> body() }
  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    register(name, true, listOf(P0::class)) { a, p -> body(arg(a, 0, p)) }
  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) =
    register(name, true, listOf(P0::class, P1::class)) { a, p -> body(arg(a, 0, p), arg(a, 1, p)) }
  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> Any?) =
    register(name, true, listOf(P0::class, P1::class, P2::class)) { a, p -> body(arg(a, 0, p), arg(a, 1, p), arg(a, 2, p)) }

  /** The argument at [i], or the call's promise when the function takes one there. */
  @Suppress("UNCHECKED_CAST")
  fun <T> arg(a: Array<Any?>, i: Int, promise: Promise?): T = (if (i < a.size) a[i] else promise) as T

  fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap(), onCreate.toList(), onDestroy.toList())
}

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
