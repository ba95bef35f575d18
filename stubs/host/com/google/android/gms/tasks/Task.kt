// Stand-in for Google Play services' Task (host stand-in, stubs/): an already finished result.
package com.google.android.gms.tasks

class Task<T>(private val result: T) {
  fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
    listener(result)
    return this
  }
}
