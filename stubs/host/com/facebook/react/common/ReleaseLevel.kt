// Stand-in for React Native's ReleaseLevel (host stand-in, stubs/).
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
