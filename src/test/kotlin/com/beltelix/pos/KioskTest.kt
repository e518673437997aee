/*
 * Robolectric test of KioskActivity's WebView behaviour. It starts the activity and takes the
 * WebView and the offline overlay TextView as the first two children of the content container. It
 * then calls the WebViewClient callbacks directly to simulate a page load, a navigation to the
 * cashier page, a connection error and a logout. The private request helper builds the main-frame
 * GET request that shouldOverrideUrlLoading and onReceivedError take.
 */
package com.beltelix.pos

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.ui.kiosk.KioskActivity
import com.beltelix.stubs.Host
import com.beltelix.stubs.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class KioskTest {
    /**
     * Always reports a main-frame GET with no redirect, no gesture and no headers, so only the URL
     * varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun kioskLoadsThePosWithShimsAndHandlesCashierLogoutAndOffline() {
        // The zoom is saved before the activity is built, so the script injected when the page
        // finishes carries 80 as its fallback percent.
        activate().savePosZoom(80)
        val activity = Robolectric.buildActivity(KioskActivity::class.java).setup().get()
        val container = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val web = container.getChildAt(0) as WebView
        val overlay = container.getChildAt(1) as TextView
        val pos = "https://127.0.0.1:${Host.posBackend.port}/Dev/?CO=DEMO"
        assertEquals(pos, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("BelteLixNative") != null)
        val client = shadowOf(web).webViewClient

        client.onPageFinished(web, pos)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("var fallbackPercent = 80;"))

        val cashier = "https://127.0.0.1:${Host.posBackend.port}/Dev/Cashier.php?CO=DEMO"
        // The cashier page without ESCPOS is intercepted (true) and reloaded with &ESCPOS=true
        // once the looper runs. The URL that already has the flag loads normally (false), so the
        // rewrite cannot loop.
        assertTrue(client.shouldOverrideUrlLoading(web, request(cashier)))
        idle(0)
        assertEquals("$cashier&ESCPOS=true", shadowOf(web).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(web, request("$cashier&ESCPOS=true")))

        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        // A connection error on the main frame shows the overlay. After five idle seconds, the
        // overlay is hidden and the POS URL is loaded again.
        client.onReceivedError(web, request(pos), error)
        assertEquals(View.VISIBLE, overlay.visibility)
        idle(5)
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(pos, shadowOf(web).lastLoadedUrl)

        // Starting the logout page hands the user to the dashboard and finishes the kiosk, but it
        // must keep the activation.
        client.onPageStarted(web, "https://127.0.0.1:${Host.posBackend.port}/Dev/logout.php?CO=DEMO", null)
        assertEquals("AdminDashboardActivity", pending(shadowOf(app).nextStartedActivity))
        assertTrue(activity.isFinishing)
        assertTrue(ConfigStore(app).current.isActivated)
    }
}
