// Stand-in for React Native's DefaultNewArchitectureEntryPoint (host stand-in, stubs/).
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.EXPERIMENTAL
  @JvmStatic val fabricEnabled: Boolean get() = releaseLevel == ReleaseLevel.STABLE
}
