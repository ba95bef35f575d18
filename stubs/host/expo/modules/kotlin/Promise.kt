// Stand-in for Expo's module API (host stand-in, stubs/): Promise, CodedException, Module,
// ModuleDefinition and the part of the host that creates a module, calls its functions by name as
// the JavaScript bundle does, and receives its events.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)
  fun reject(exception: CodedException)
}
