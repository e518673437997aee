/*
 * Checks the app's pure rules against fixed inputs and exact expected outputs. It covers
 * activation-code parsing and its error messages, ConfigStore clamping and persistence, the
 * ESC/POS bytes for text size and bitmap printing, and Wi-Fi security and password checks. Each
 * test builds its own inputs. Only the ConfigStore test shares state, through the preferences of
 * app, which it reopens to show that saved values survive.
 */
package com.beltelix.pos

import android.graphics.Bitmap
import android.graphics.Color
import android.net.wifi.ScanResult
import android.util.Base64
import com.beltelix.pos.core.config.ActivationCodec
import com.beltelix.pos.core.config.ActivationCodec.Result
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.PrinterRef
import com.beltelix.pos.core.config.PrinterTransport
import com.beltelix.pos.core.config.WhatsappMode
import com.beltelix.pos.print.EscPos
import com.beltelix.pos.ui.wifi.WifiSecurity
import com.beltelix.pos.ui.wifi.security
import com.beltelix.pos.ui.wifi.validWifiPassword
import com.beltelix.stubs.HostRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class RulesTest {
    /**
     * NO_WRAP keeps the encoded code on one line. Any whitespace around a code therefore comes
     * from the test itself, like the space and newline added in the first case, which decode must
     * trim.
     */
    private fun code(raw: String) = Base64.encodeToString(raw.toByteArray(), Base64.NO_WRAP)

    @Test
    fun activationCodesAreDecodedOrRefusedWithAReason() {
        // The scheme and the trailing path are dropped from the host, and the last field is parsed
        // as branch 12.
        assertEquals(Result.Ok("ACME", "pos.example.com", 12), ActivationCodec.decode(" " + code("ACME{<|>}https://pos.example.com/Dev/{<|>}12") + "\n"))
        // An empty field between two delimiters is skipped, so the three remaining fields still
        // map to CO, host and branch.
        assertEquals(Result.Ok("A", "h", 7), ActivationCodec.decode(code("A{<|>}{<|>}h{<|>}7")))
        // Each refusal carries its own reason: whitespace only, no delimiter, a single field, a
        // branch that is absent or not a number such as 7a, a CO of only spaces, and a URL with a
        // scheme but no host.
        assertEquals(Result.Error("empty code"), ActivationCodec.decode("   "))
        assertEquals(Result.Error("delimiter not found"), ActivationCodec.decode(code("ACME|pos|1")))
        assertEquals(Result.Error("expected at least CO and host"), ActivationCodec.decode(code("ACME{<|>}")))
        assertEquals(Result.Error("missing or invalid branch ID"), ActivationCodec.decode(code("ACME{<|>}pos{<|>}7a")))
        assertEquals(Result.Error("missing or invalid branch ID"), ActivationCodec.decode(code("ACME{<|>}pos")))
        assertEquals(Result.Error("missing CO"), ActivationCodec.decode(code(" {<|>}pos{<|>}1")))
        assertEquals(Result.Error("missing host"), ActivationCodec.decode(code("ACME{<|>}http://{<|>}1")))
    }

    @Test
    fun configClampsKeepsCredentialsPerHostAndClearsOnlyTheActivation() {
        // The store reads and writes the preferences of app, so the second instance below sees
        // what this one saved.
        val store = ConfigStore(app)
        store.saveActivation("ACME", "Shop.Example:8080", 4)
        // Print scale is clamped to 50..800: 30 becomes 50 and 1000 becomes 800.
        store.savePrintScale(30)
        assertEquals(50, store.current.printScale)
        store.savePrintScale(1000)
        assertEquals(800, store.current.printScale)
        // Pos zoom has the same lower bound of 50, and a negative branch ID is raised to 0.
        store.savePosZoom(10)
        assertEquals(50, store.current.posZoom)
        store.saveBranchId(-3)
        assertEquals(0, store.current.branchId)
        // A remote URL of only spaces is stored as null.
        store.saveWhatsappMode(WhatsappMode.REMOTE, "  ")
        assertEquals(null, store.current.remoteApiBaseUrl)
        store.saveDefaultPrinter(PrinterRef(PrinterTransport.USB, "USB", "1:2"))
        // Credentials are keyed by host after trimming and without regard to case. That is why the
        // padded lowercase key and the uppercase lookup find the same entry.
        store.saveLoginCredentials(" shop.example:8080 ", "mia", "pw1")
        store.saveLoginCredentials("other.example", "leo.k", "pw-2")
        assertEquals("mia" to "pw1", store.loadLoginCredentials("SHOP.EXAMPLE:8080"))
        val reopened = ConfigStore(app)
        assertEquals(store.current, reopened.current)
        // Clearing the activation drops the credentials of the activated host, saved as
        // Shop.Example:8080, and keeps those of other hosts. Scale, zoom, mode and the default
        // printer stay in place.
        reopened.clearActivation()
        assertFalse(reopened.current.isActivated)
        assertEquals(null, reopened.loadLoginCredentials("shop.example:8080"))
        assertEquals("leo.k" to "pw-2", reopened.loadLoginCredentials("other.example"))
        assertEquals(listOf(800, 50, WhatsappMode.REMOTE), listOf(reopened.current.printScale, reopened.current.posZoom, reopened.current.whatsappMode))
        assertEquals("1:2", ConfigStore(app).current.defaultPrinter?.address)
        // The second host's credentials must not appear as plain text anywhere in the preferences
        // file.
        val raw = java.io.File(app.dataDir, "shared_prefs/beltelix_secure_config.xml").readText()
        assertFalse(raw.contains("leo.k") || raw.contains("pw-2"))
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun escPosScalesTextAndPrintsImagesIn24DotBands() {
        // ESC M picks the character font and GS ! the size. In GS !, the high nibble is the width
        // and the low nibble the height, each stored as multiplier minus one. So 70 selects font 1
        // at normal size, 250 gives 0x22 (three times each way), and 5000 is capped at 0x77 (eight
        // times).
        assertArrayEquals(bytes(0x1B, 0x4D, 0x01, 0x1D, 0x21, 0x00), EscPos().textScale(70).bytes())
        assertArrayEquals(bytes(0x1B, 0x4D, 0x00, 0x1D, 0x21, 0x22), EscPos().textScale(250).bytes())
        assertArrayEquals(bytes(0x1B, 0x4D, 0x00, 0x1D, 0x21, 0x77), EscPos().textScale(5000).bytes())
        // ESC E switches bold and ESC a 1 centers; each call appends its bytes in call order.
        assertArrayEquals(bytes(0x1B, 0x45, 0x01, 0x1B, 0x61, 0x01, 0x1B, 0x45, 0x00), EscPos().boldOn().alignCenter().boldOff().bytes())

        // 2 dots wide, ink on row 0 and row 30 of 100: bands at 0 and 24, blank rows after 55 left out.
        val image = Bitmap.createBitmap(2, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE); setPixel(0, 0, Color.BLACK); setPixel(1, 30, Color.BLACK)
        }
        // Each band is ESC * 33 (24-dot double density) with width 2 as low and high bytes, then 3
        // bytes per column, top dot in the high bit. Row 0 of column 0 is 0x80 in the first byte.
        // Row 30 lies 6 rows into the second band, so it is bit 1 of column 1's first byte, 0x02.
        // The third band, rows 48 to 71, is blank but still sent. ESC 3 24 makes each line feed
        // advance exactly one band, and ESC 2 restores the default spacing.
        val raster = EscPos().raster(image).bytes()
        val band = bytes(0x1B, 0x2A, 33, 2, 0)
        val expected = bytes(0x1B, 0x33, 24) +
            band + bytes(0x80, 0, 0, 0, 0, 0, 0x0A) +
            band + bytes(0, 0, 0, 0x02, 0, 0, 0x0A) +
            band + bytes(0, 0, 0, 0, 0, 0, 0x0A) +
            bytes(0x1B, 0x32)
        assertArrayEquals(expected, raster)
    }

    /**
     * Builds a scan result whose only set field is its capabilities string.
     */
    private fun scan(capabilities: String) = ScanResult().apply { this.capabilities = capabilities }

    @Test
    fun wifiSecurityAndPasswordRules() {
        // Enterprise EAP and ad hoc IBSS networks go to system settings. A network offering both
        // PSK and SAE counts as WPA2, and SAE alone as WPA3.
        assertEquals(WifiSecurity.SYSTEM_SETTINGS, scan("[WPA2-EAP-CCMP][ESS]").security())
        assertEquals(WifiSecurity.WPA2, scan("[WPA2-PSK-CCMP][RSN-SAE-CCMP][ESS]").security())
        assertEquals(WifiSecurity.WPA3, scan("[RSN-SAE-CCMP][ESS]").security())
        assertEquals(WifiSecurity.OWE, scan("[RSN-OWE-CCMP][ESS]").security())
        assertEquals(WifiSecurity.OPEN, scan("[ESS]").security())
        assertEquals(WifiSecurity.SYSTEM_SETTINGS, scan("[IBSS]").security())
        // A password is valid at 8 to 63 characters. A non-ASCII character such as ä fails it even
        // within that length.
        assertTrue(validWifiPassword("12345678") && validWifiPassword("x".repeat(63)))
        assertFalse(validWifiPassword("1234567") || validWifiPassword("x".repeat(64)) || validWifiPassword("pässwort1"))
    }
}
