/*
 * Hosts the POS web page fullscreen in a WebView and connects page actions to native code.
 * onCreate builds a container holding the WebView and an offline overlay, and registers a
 * JavaScript bridge whose callbacks send print jobs to the two printer managers and allow login
 * storage only after token and host checks. It then installs a cash drawer message listener and
 * loads the configured POS URL. The custom WebViewClient tracks the main-frame URL, rewrites or
 * intercepts Cashier.php and logout.php navigations, injects print, login and zoom scripts after
 * each clean load, and schedules a reload after main-frame errors. Receipt HTML sent for native
 * printing is rendered in a second WebView, captured to a 576-dot-wide bitmap, scaled and handed
 * to the printer manager, while the lastError and leavingPos flags coordinate these paths.
 */
package com.beltelix.pos.ui.kiosk

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.FrameLayout
import android.widget.TextView
import java.util.UUID

import androidx.activity.OnBackPressedCallback
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.beltelix.pos.core.config.AppConfig
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.kiosk.KioskController
import com.beltelix.pos.print.PortPrinterManager
import com.beltelix.pos.print.PrinterManager
import com.beltelix.pos.ui.admin.AdminDashboardActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import org.json.JSONObject

/**
 * Fullscreen POS host: a WebView loading the configured POS URL, with native
 * printing, cash drawer access and login storage exposed to the page.
 */
@AndroidEntryPoint
class KioskActivity : Hilt_KioskActivity() {

    /**
     * Hilt fills these fields during super.onCreate, so nothing may read them before that call.
     */
    @Inject lateinit var configStore: ConfigStore
    /**
     * Used for HTML, raster, base64 and bitmap receipts and for the cash drawer.
     */
    @Inject lateinit var printerManager: PrinterManager
    /**
     * Receives order JSON through enqueueOrder, and its result goes back to the page as a string.
     */
    @Inject lateinit var portPrinterManager: PortPrinterManager

    /**
     * The main POS WebView, which also serves as the parent anchor and base-URL source for the
     * receipt renderer.
     */
    private lateinit var webView: WebView
    /**
     * Covers the WebView while a main-frame load has failed, and tapping it reloads at once.
     */
    private lateinit var offlineOverlay: TextView
    /**
     * A main-frame load error sets this flag and reload() clears it. While it is set,
     * onPageFinished leaves the overlay up and injects no scripts, so an error page never gets the
     * shims.
     */
    private var lastError = false
    /**
     * Set when logout starts the move to the dashboard and cleared on resume. It blocks repeated
     * exits and refuses cash drawer requests in the meantime.
     */
    private var leavingPos = false
    // URL of the page currently loaded in the main frame, updated on the UI thread.
    @Volatile private var mainFrameUrl: String? = null
    // Given only to the login shim, which runs in the main frame: every frame sees the bridge and
    // can claim any origin, but no other frame can read this.
    private val loginToken = UUID.randomUUID().toString()

    /**
     * JavaScript must be on for the POS page itself, the injected shims and the bridge calls.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come first so the injected fields used below are filled.
        super.onCreate(savedInstanceState)

        // Draw the whole document at once rather than in tiles.
        WebView.enableSlowWholeDocumentDraw()
        // Drop any saved form data so the page gets no autofill suggestions.
        WebViewDatabase.getInstance(this).clearFormData()

        val container = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH, MATCH)
            setBackgroundColor(Color.parseColor("#0F172A"))
        }

        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
            // Keep the WebView and all its descendants out of autofill.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            // No scroll-edge effects.
            overScrollMode = WebView.OVER_SCROLL_NEVER
            // DOM storage and database stay on for the page's own state, and form-data saving is
            // off to match the autofill exclusion above.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                saveFormData = false
                // Lets the page play sounds without a prior tap.
                mediaPlaybackRequiresUserGesture = false
                cacheMode = WebSettings.LOAD_DEFAULT
                // Lets an HTTPS POS page load HTTP subresources instead of having them blocked.
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // A wide viewport honours the page's viewport meta tag, and overview mode is off
                // so the page is not zoomed out to fit the screen.
                useWideViewPort = true
                loadWithOverviewMode = false
                // No pinch or double-tap zoom.
                setSupportZoom(false)
            }
            // Viewport at 100%.
            setInitialScale(100)
            // The bridge callbacks are positional: three print paths, order queueing, native
            // ESC/POS rendering, then the two login-storage calls, which are gated below.
            addJavascriptInterface(
                PosJsBridge(
                    { html -> printerManager.printReceiptHtml(html) },
                    { image -> printerManager.printReceiptRaster(image) },
                    { b64 -> printerManager.printRawBase64(b64) },
                    { json -> portPrinterManager.enqueueOrder(json).toString() },
                    { html ->
                        runOnUiThread { renderEscPosHtml(html) }
                    },
                    { origin, username, password, token ->
                        val host = Uri.parse(origin).host.orEmpty()
                        if (token == loginToken && host.equals(Uri.parse(configStore.current.posUrl).host, ignoreCase = true) &&
                            mainFrameOnPosHost() &&
                            username.isNotBlank() && password.isNotBlank()) {
                            // The entry is keyed by configStore.current.host, not by the host of
                            // the page origin.
                            configStore.saveLoginCredentials(configStore.current.host, username, password)
                        }
                    },
                    { origin, token ->
                        val host = Uri.parse(origin).host.orEmpty()
                        // Uses the same token and host checks as saving, without the blank check.
                        // On any mismatch the page gets empty strings instead of an error, so a
                        // refusal looks the same as having no saved login.
                        val credentials = if (token == loginToken && host.equals(Uri.parse(configStore.current.posUrl).host, ignoreCase = true) &&
                            mainFrameOnPosHost()) {
                            configStore.loadLoginCredentials(configStore.current.host)
                        } else null
                        // Returned as a JSON string because the shim reads it with JSON.parse.
                        JSONObject()
                            .put("username", credentials?.first ?: "")
                            .put("password", credentials?.second ?: "")
                            .toString()
                    },
                ),
                PosJsBridge.NAME,
            )
            webChromeClient = WebChromeClient()
            // Routing, script injection and error handling all live in posWebViewClient.
            webViewClient = posWebViewClient()
        }

        offlineOverlay = TextView(this).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
            setBackgroundColor(Color.parseColor("#E60F172A"))
            setTextColor(Color.parseColor("#E2E8F0"))
            textSize = 18f
            gravity = Gravity.CENTER
            text = "Connection lost — reconnecting…"
            visibility = View.GONE
            // A tap retries at once instead of waiting; any reload already scheduled still runs
            // afterwards.
            setOnClickListener { reload() }
        }

        // The overlay is added after the WebView so it draws on top of it.
        container.addView(webView)
        container.addView(offlineOverlay)
        setContentView(container)

        // Back moves only through WebView history. With no history the press is consumed and the
        // activity stays open.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack()
            }
        })

        // Registered before the first load so the cash drawer object is present on the initial
        // page.
        installCashDrawerBridge()
        webView.loadUrl(configStore.current.posUrl)
    }

    /**
     * Lets pages from the HTTPS POS origin ask for the cash drawer to be
     * opened over the BelteLixCashDrawer web message channel and replies
     * with the outcome.
     */
    private fun installCashDrawerBridge() {
        // If the installed WebView lacks WebMessageListener support, the page gets no cash drawer
        // channel at all.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        val pos = Uri.parse(configStore.current.posUrl)
        // Only HTTPS POS URLs that have a host get the channel; otherwise the method returns
        // silently.
        if (pos.scheme != "https" || pos.host.isNullOrEmpty()) return
        val port = if (pos.port == -1) "" else ":${pos.port}"
        val origin = "https://${pos.host}$port"
        // Exposes a BelteLixCashDrawer object only to frames whose origin is in this set.
        WebViewCompat.addWebMessageListener(
            webView,
            "BelteLixCashDrawer",
            setOf(origin),
        ) { _, message, _, isMainFrame, replyProxy ->
            val request = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()
            // Message data must be JSON with a positive id. optInt returns 0 for a missing id, so
            // unparseable data or an id of zero or less is dropped without a reply, because there
            // would be nothing to pair the reply with.
            val id = request?.optInt("id") ?: 0
            if (id <= 0) return@addWebMessageListener
            // Subframes, and requests that arrive while leaving the POS, get an error reply
            // carrying their id without touching the drawer.
            if (!isMainFrame || leavingPos) {
                replyProxy.postMessage(
                    JSONObject()
                    .put("id", id)
                    .put("error", "Open the BelteLix POS page first")
                        .toString()
                )
                return@addWebMessageListener
            }
            // The outcome arrives through a callback. The reply echoes the id so the page can pair
            // it with its request, for example {"id":7,"ok":true}.
            printerManager.openCashDrawer { result ->
                val response = JSONObject()
                    .put("id", id)
                    .put("ok", result.isSuccess)
                // On failure, the exception message is added as error, or a fixed text when the
                // exception has no message.
                result.exceptionOrNull()?.let {
                    response.put("error", it.message ?: "Unable to send drawer command")
                }
                // Posting can fail once the page or channel is gone, and runCatching swallows that
                // so the callback never throws.
                runCatching { replyProxy.postMessage(response.toString()) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag here re-enables drawer requests and logout handling when the activity
        // returns.
        leavingPos = false
        KioskController.enterKiosk(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // KioskController.applyImmersive runs again on every focus gain, not only once.
        if (hasFocus) KioskController.applyImmersive(this)
    }

    /**
     * Returns true only when the last recorded main-frame URL has a non-empty host equal, ignoring
     * case, to the POS URL's host. Before the first page start the URL is null, so it returns
     * false. Scheme and port are not compared.
     */
    private fun mainFrameOnPosHost(): Boolean {
        val pageHost = mainFrameUrl?.let { Uri.parse(it).host }.orEmpty()
        return pageHost.isNotEmpty() &&
            pageHost.equals(Uri.parse(configStore.current.posUrl).host, ignoreCase = true)
    }

    /**
     * Clears the error flag first so the next onPageFinished hides the overlay and injects the
     * shims. It always loads the configured POS URL, not the URL that failed.
     */
    private fun reload() {
        lastError = false
        offlineOverlay.visibility = View.GONE
        webView.loadUrl(configStore.current.posUrl)
    }

    /**
     * Renders the receipt HTML in a helper WebView to a bitmap of the
     * printer's dot width and sends it to the receipt printer.
     */
    private fun renderEscPosHtml(html: String) {
        // Reads the scale from the HTML before the style is injected, so it reflects only the
        // page's own attribute.
        val printScale = receiptPrintScale(html)
        val density = resources.displayMetrics.density
        // Gives the CSS width that fills 576 dots at the screen density. For example, density 2.0
        // gives 288 CSS px, which renders 576 device pixels wide.
        val cssWidthPx = (ESC_POS_WIDTH_DOTS / density).toInt().coerceAtLeast(1)
        // Pin the page to the printable CSS width.
        val printableHtml = html.replace(
            "</head>",
            """
                <style id="beltelix-native-escpos">
                  html,body{margin:0!important;padding:0!important;width:${cssWidthPx}px!important;max-width:${cssWidthPx}px!important;min-width:${cssWidthPx}px!important;background:#fff!important;}
                </style></head>""".trimIndent(),
            ignoreCase = true,
        )

        // If the HTML has no </head>, no width style is injected and the page keeps its own width.
        // The replace is case-insensitive and hits every occurrence.
        val renderer = WebView(this).apply {
            // Keep the renderer visible, opaque and software-drawn so it can
            // be captured onto a canvas.
            visibility = View.VISIBLE
            alpha = 1f
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            setBackgroundColor(Color.WHITE)
            settings.apply {
                javaScriptEnabled = true
                loadsImagesAutomatically = true
                // With the wide viewport off, CSS pixels follow the device density, which matches
                // the width computed above.
                useWideViewPort = false
                loadWithOverviewMode = false
            }
            webViewClient = object : WebViewClient() {
                // Fires for the loadDataWithBaseURL call below, and the capture follows after
                // ESC_POS_RENDER_DELAY_MS.
                override fun onPageFinished(view: WebView, url: String?) {
                    // Give the page a moment to settle before capturing it.
                    view.postDelayed({
                        // Drop images without a src, then report the
                        // document height in CSS pixels.
                        view.evaluateJavascript("""
                            document.querySelectorAll('img').forEach(function(img) {
                              if (!img.getAttribute('src')) img.remove();
                            });
                            String(Math.max(
                              document.body.scrollHeight,
                              document.documentElement.scrollHeight,
                              1
                            ))
                        """.trimIndent()) { heightText ->
                            // The script's String result comes back JSON-quoted.
                            val rawHeightPx = heightText.trim().trim('"')
                                .toIntOrNull()
                                ?.coerceIn(1, 20_000)
                                ?: 1
                            // The page height in CSS px is clamped to 1..20000, with 1 if it
                            // cannot be parsed, then converted to device px and capped at 40000.
                            // For example, 1200 CSS px at density 2.0 gives 2400 px.
                            val heightPx = (rawHeightPx * density)
                                .toInt()
                                .coerceIn(1, 40_000)
                            // Forces an exact 576 by heightPx layout so the whole document is
                            // drawn, not just the 1-px placeholder height.
                            view.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                    ESC_POS_WIDTH_DOTS,
                                    View.MeasureSpec.EXACTLY,
                                ),
                                View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY),
                            )
                            view.layout(0, 0, ESC_POS_WIDTH_DOTS, heightPx)
                            view.invalidate()

                            // At the 40000-px cap, an ARGB_8888 bitmap 576 wide takes 576 × 40000
                            // × 4 = 92,160,000 bytes.
                            val bitmap = Bitmap.createBitmap(
                                ESC_POS_WIDTH_DOTS,
                                heightPx,
                                Bitmap.Config.ARGB_8888,
                            )
                            val canvas = Canvas(bitmap)
                            // A white fill means any areas the page leaves transparent end up
                            // white.
                            canvas.drawColor(Color.WHITE)
                            view.draw(canvas)
                            // Always returns a new bitmap, which is why the source can be recycled
                            // on the next line.
                            val bitmapToPrint = scaleReceiptBitmap(bitmap, printScale)
                            bitmap.recycle()
                            runCatching {
                                // Overwrites the same private file on every print. Write failures
                                // are ignored so printing still goes ahead.
                                openFileOutput(ESC_POS_DEBUG_FILE, Context.MODE_PRIVATE)
                                    .use { output ->
                                        bitmapToPrint.compress(
                                            Bitmap.CompressFormat.PNG,
                                            100,
                                            output,
                                        )
                                    }
                            }
                            Log.i(
                                TAG,
                                "ESC/POS renderer bitmap=${bitmapToPrint.width}" +
                                    "${bitmapToPrint.height} scale=" +
                                    "${(printScale * 100).toInt()}% contentHeight=" +
                                    "${view.contentHeight} density=$density",
                            )
                            // The bitmap is recycled as soon as this call returns, so
                            // printReceiptBitmap must finish reading or copying its pixels before
                            // returning.
                            printerManager.printReceiptBitmap(bitmapToPrint)
                            bitmapToPrint.recycle()
                            (view.parent as? ViewGroup)?.removeView(view)
                            // Detached and destroyed after each print, so every receipt gets a new
                            // renderer.
                            view.destroy()
                        }
                    }, ESC_POS_RENDER_DELAY_MS)
                }
            }
        }
        // Attach the renderer behind the main WebView so it gets laid out
        // and drawn.
        val overlayParent = webView.parent as? ViewGroup
        // Index 0 places the renderer beneath the main WebView and the overlay, so it is laid out
        // while staying behind them. If the main WebView has no parent, the renderer is never
        // attached.
        overlayParent?.addView(
            renderer,
            0,
            ViewGroup.LayoutParams(
                ESC_POS_WIDTH_DOTS,
                /* height = */ 1, // grows to content after onPageFinished
            ),
        )
        // Using the main page URL as the base lets relative image and stylesheet paths in the
        // receipt resolve against the POS site. This runs on the UI thread because
        // renderEscPosHtml is called through runOnUiThread.
        renderer.loadDataWithBaseURL(
            webView.url,
            printableHtml,
            "text/html",
            "UTF-8",
            null,
        )
    }

    private fun receiptPrintScale(html: String): Float {
        // Takes the first data-beltelix-print-scale attribute of one to three digits, in either
        // quote style. A missing attribute gives 100, and values are clamped to 50..200, so "250"
        // gives 2.0 and "30" gives 0.5.
        val percent = Regex(
            "data-beltelix-print-scale\\s*=\\s*[\"'](\\d{1,3})[\"']",
            RegexOption.IGNORE_CASE,
        ).find(html)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 100
        return percent.coerceIn(50, 200) / 100f
    }

    private fun scaleReceiptBitmap(source: Bitmap, scale: Float): Bitmap {
        // Scale 1 still returns a copy, so the caller can recycle the source in every case.
        if (scale == 1f) return source.copy(Bitmap.Config.ARGB_8888, false)
        val scaledWidth = (source.width * scale).toInt().coerceAtLeast(1)
        val scaledHeight = (source.height * scale).toInt().coerceAtLeast(1)
        // The output keeps the full 576-dot width but uses the scaled height. Scaling down narrows
        // the receipt between white margins, and scaling up crops both sides. For example, scale
        // 0.8 on 576x1000 draws a 460x800 image at left 58 on a 576x800 canvas.
        val output = Bitmap.createBitmap(source.width, scaledHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.WHITE)
        // Centre the scaled receipt horizontally on the full-width canvas.
        val left = (source.width - scaledWidth) / 2f
        val target = RectF(left, 0f, scaledWidth + left, scaledHeight.toFloat())
        canvas.drawBitmap(
            source,
            null,
            target,
            Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG),
        )
        return output
    }

    private fun posWebViewClient(): WebViewClient = object : WebViewClient() {
        // Returning true cancels the navigation; handleAppNavigation has already posted any
        // replacement load.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            handleAppNavigation(request.url)

        // Older API levels call this String overload instead of the request overload.
        @Deprecated("API < 24")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            handleAppNavigation(Uri.parse(url))

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // The URL is recorded before the check so the bridge's host checks see the page now
            // loading. This also catches Cashier.php or logout.php loads that skip
            // shouldOverrideUrlLoading, such as the app's own loadUrl calls.
            mainFrameUrl = url
            if (url?.let { handleAppNavigation(Uri.parse(it)) } == true) {
                view.stopLoading()
                return
            }
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Also runs after a failed load, so mainFrameUrl ends up holding the failed URL as
            // well.
            mainFrameUrl = url
            if (!lastError) {
                offlineOverlay.visibility = View.GONE
                view.evaluateJavascript(PosJsBridge.PRINT_SHIM, null)
                // The token is JSON-quoted so every LOGIN_TOKEN placeholder becomes a string
                // literal. The shim turns off autocomplete, fills empty login fields from the
                // saved login, including forms added later, and saves the login on any submit or
                // button click.
                view.evaluateJavascript(DISABLE_PASSWORD_MANAGER_SHIM.replace("LOGIN_TOKEN", JSONObject.quote(loginToken)), null)
                view.evaluateJavascript(
                    zoomShim(configStore.current.posZoom),
                    null,
                )
            }
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Subresource errors are ignored. Only a main-frame failure shows the overlay and
            // schedules a reload five seconds later, and each failed reload schedules another one.
            if (request.isForMainFrame) {
                lastError = true
                offlineOverlay.visibility = View.VISIBLE
                view.postDelayed({ reload() }, RELOAD_DELAY_MS)
            }
        }
    }

    /**
     * Reloads Cashier.php with the ESCPOS=true flag when it is missing and
     * leaves the kiosk for the dashboard on logout.php. Returns true when the
     * navigation was handled here.
     */
    private fun handleAppNavigation(uri: Uri): Boolean {
        val path = uri.path.orEmpty()
        // Path matching ignores case and trailing whitespace. A Cashier.php URL without
        // ESCPOS=true is reloaded with the parameter appended, for example
        // /pos/Cashier.php?table=3 becomes /pos/Cashier.php?table=3&ESCPOS=true, and the rewritten
        // URL then passes this check.
        if (path.trimEnd().endsWith("/Cashier.php", ignoreCase = true) &&
            uri.getQueryParameter("ESCPOS").equals("true", ignoreCase = true).not()) {
            val nativePrintUrl = uri.buildUpon()
                .appendQueryParameter("ESCPOS", "true")
                .build()
                .toString()
            // Posted instead of loaded inline because this runs inside WebView callbacks that are
            // cancelling the current load.
            webView.post { webView.loadUrl(nativePrintUrl) }
            return true
        }
        // logout.php never loads. The first hit leaves the kiosk, and later hits while leaving are
        // simply consumed.
        if (path.trimEnd().endsWith("/logout.php", ignoreCase = true)) {
            if (!leavingPos) {
                webView.stopLoading()
                exitToDashboard()
            }
            return true
        }
        return false
    }

    /**
     * The flag is set first so further logout navigations and drawer requests are refused during
     * the move to the dashboard. CLEAR_TOP with SINGLE_TOP reuses an existing dashboard below this
     * activity instead of stacking a new one.
     */
    private fun exitToDashboard() {
        leavingPos = true
        KioskController.exitKiosk(this)
        startActivity(Intent(this, AdminDashboardActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    // Applies CSS zoom to the cashier page (a page-selected scale wins over
    // the configured one), re-applies it on resize and hides all scrolling.
    private fun zoomShim(zoomPercent: Int): String {
        // The configured zoom is clamped to the AppConfig limits before being written into the
        // script as a number.
        val safePercent = zoomPercent.coerceIn(AppConfig.MIN_POS_ZOOM, AppConfig.MAX_POS_ZOOM)
        // The script writes the chosen scale back to window.BelteLixCashierScale, so later runs
        // keep it. It re-applies at 50 ms up to 3 s to cover late page changes. The style id and
        // __beltelixZoomHook checks stop repeated injections from adding duplicate styles or
        // resize listeners, and any error is swallowed.
        return """
            (function(){
              try {
                var fallbackPercent = $safePercent;
                function selectedPercent(){
                  var pagePercent = Number(window.BelteLixCashierScale);
                  if (pagePercent >= 50 && pagePercent <= 150) return pagePercent;
                  return fallbackPercent;
                }
                function applyZoom(){
                  var p = selectedPercent();
                  var f = p / 100;
                  window.BelteLixCashierZoomManaged = true;
                  window.BelteLixCashierScale = p;
                  var html = document.documentElement;
                  var body = document.body;
                  if (!html) return;
                  html.style.setProperty('zoom', String(f), 'important');
                  html.style.setProperty('overflow', 'hidden', 'important');
                  html.style.setProperty('-webkit-text-size-adjust', '100%', 'important');
                  if (body) {
                    body.style.setProperty('overflow', 'hidden', 'important');
                    body.style.setProperty('-webkit-text-size-adjust', '100%', 'important');
                  }
                }
                applyZoom();
                [50,250,750,1500,3000].forEach(function(ms){
                  setTimeout(applyZoom, ms);
                });
                // No scroll, ever: hide overflow on the root + body.
                var id='beltelix-noscroll';
                if(!document.getElementById(id)){
                  var s=document.createElement('style');
                  s.id=id;
                  s.textContent=
                    'html,body{overflow:hidden!important;-webkit-tap-highlight-color:transparent!important;}' +
                    'a,button,[role="button"],input[type="button"],input[type="submit"],input[type="reset"],' +
                    '[onclick],.btn,.button{-webkit-tap-highlight-color:transparent!important;outline:none!important;}' +
                    'a:focus,button:focus,[role="button"]:focus,[onclick]:focus{outline:none!important;}';
                  document.head.appendChild(s);
                }
                if (!window.__beltelixZoomHook) {
                  window.__beltelixZoomHook = true;
                  window.addEventListener('resize', applyZoom);
                }
              } catch(e){}
            })();
        """.trimIndent()
    }

    private companion object {
        const val TAG = "KioskActivity"
        /**
         * How long to wait after a main-frame error before retrying the POS URL.
         */
        const val RELOAD_DELAY_MS = 5_000L
        // Delay between the renderer finishing its page load and the capture.
        const val ESC_POS_RENDER_DELAY_MS = 500L
        // Receipt bitmap width in printer dots.
        const val ESC_POS_WIDTH_DOTS = 576
        // Every rendered receipt bitmap is also written to this file in the
        // app's private files directory.
        const val ESC_POS_DEBUG_FILE = "escpos-render.png"

        /**
         * Turns off browser autocomplete on the page's forms and instead fills
         * and stores the login through the native bridge.
         */
        val DISABLE_PASSWORD_MANAGER_SHIM = """
(function() {
  function findFields(root) {
    var password = root.querySelector('input[type="password"]');
    if (!password) return null;
    var form = password.form || password.closest('form') || root;
    var username = form.querySelector(
      'input[type="email"],input[name*="user" i],input[id*="user" i],' +
      'input[name*="login" i],input[id*="login" i],input[type="text"]'
    );
    return username ? {form:form, username:username, password:password} : null;
  }

  function emitValue(input, value) {
    if (!input || !value || input.value) return;
    var setter = Object.getOwnPropertyDescriptor(
      HTMLInputElement.prototype,
      'value'
    ).set;
    setter.call(input, value);
    input.dispatchEvent(new Event('input', {bubbles:true}));
    input.dispatchEvent(new Event('change', {bubbles:true}));
  }

  function loadSavedLogin(root) {
    var fields = findFields(root);
    if (!fields) return;
    try {
      var saved = JSON.parse(
        BelteLixNative.loadLoginCredentials(location.origin, LOGIN_TOKEN) || '{}'
      );
      emitValue(fields.username, saved.username);
      emitValue(fields.password, saved.password);
    } catch (e) {}
  }

  function saveCurrentLogin(root) {
    var fields = findFields(root);
    if (!fields || !fields.username.value || !fields.password.value) return;
    try {
      BelteLixNative.saveLoginCredentials(
        location.origin,
        fields.username.value,
        fields.password.value,
        LOGIN_TOKEN
      );
    } catch (e) {}
  }

  function disablePasswordManager(root) {
    if (!root || !root.querySelectorAll) return;
    root.querySelectorAll('form').forEach(function(form) {
      form.setAttribute('autocomplete', 'off');
    });
    root.querySelectorAll('input').forEach(function(input) {
      input.setAttribute('autocomplete', 'off');
      input.setAttribute('autocorrect', 'off');
      input.setAttribute('autocapitalize', 'off');
      input.setAttribute('data-lpignore', 'true');
      input.setAttribute('data-1p-ignore', 'true');
      if (input.type === 'password') {
        input.setAttribute('autocomplete', 'new-password');
      }
    });
    loadSavedLogin(root);
  }
  disablePasswordManager(document);
  document.addEventListener('submit', function() {
    saveCurrentLogin(document);
  }, true);
  document.addEventListener('click', function(event) {
    var button = event.target.closest &&
      event.target.closest('button,input[type="submit"],[role="button"]');
    if (button) saveCurrentLogin(document);
  }, true);
  if (!window.__beltelixPasswordObserver) {
    window.__beltelixPasswordObserver = new MutationObserver(function(records) {
      records.forEach(function(record) {
        record.addedNodes.forEach(disablePasswordManager);
      });
    });
    window.__beltelixPasswordObserver.observe(
      document.documentElement,
      {childList:true, subtree:true}
    );
  }
})();
""".trimIndent()

        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
