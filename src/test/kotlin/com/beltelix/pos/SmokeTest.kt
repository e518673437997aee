package com.beltelix.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.beltelix.pos.ui.launcher.LauncherActivity
import com.beltelix.stubs.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class SmokeTest {
    @get:Rule val compose = createAndroidComposeRule<LauncherActivity>()

    @Test
    fun launcherRoutes() {
        compose.waitForIdle()
        val next = shadowOf(compose.activity).nextStartedActivityForResult
        println("NEXT: " + next?.intent)
        assertEquals("com.beltelix.pos.ui.activation.ActivationActivity", next.intent.component?.className)
    }
}
