// The host's part of a run under Robolectric: the Android keystore stand-in is installed before
// the app starts.
package com.beltelix.stubs

import org.robolectric.RobolectricTestRunner

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreStub.install()
    }
}
