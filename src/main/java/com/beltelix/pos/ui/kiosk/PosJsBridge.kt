/*
 * Exposes JavaScript-callable methods to a WebView page and forwards each call to a Kotlin
 * callback supplied by the host, so the bridge itself holds no printing or storage logic. The
 * companion script is injected into pages and builds a promise-based printer object on window, and
 * it replaces window.print in the page and its iframes. It also intercepts XMLHttpRequest calls to
 * a local new.php endpoint. Every print path in the script ends in a call on the global whose name
 * equals NAME, so the host has to add this object under that name before the script runs. In the
 * top window only, cash drawer requests go through a separate message channel, matched by an
 * increasing id and rejected after 30 seconds.
 */
package com.beltelix.pos.ui.kiosk

import android.webkit.JavascriptInterface

/**
 * The seven constructor lambdas are the only state, and each annotated method hands its arguments
 * to exactly one of them, so the effect of any call depends wholly on the host. WebView invokes
 * JavascriptInterface methods on a background thread rather than the main thread, so callbacks
 * that touch views must switch threads themselves.
 */
class PosJsBridge(
    private val onPrintHtml: (String) -> Unit,
    private val onPrintRaster: (String) -> Unit,
    private val onPrintRaw: (String) -> Unit,
    private val onPrintPorts: (String) -> String,
    private val onPrintEscPosHtml: (String) -> Unit,
    private val onSaveLogin: (String, String, String, String) -> Unit,
    private val onLoadLogin: (String, String) -> String
) {

    /**
     * Takes page HTML unchanged. In the script, printHtml, printElement and the default
     * window.print path all end here; window.print sends the outerHTML of the first receipt-like
     * element, falling back to the body or the whole document element.
     */
    @JavascriptInterface
    fun printReceipt(html: String) {
        onPrintHtml(html)
    }

    /**
     * Lets plain text reuse the HTML print callback instead of needing a separate text path; null
     * or undefined from the script's printText arrives as an empty string, giving an empty pre
     * block.
     */
    @JavascriptInterface
    fun printText(text: String) {
        // Escaping runs before newlines become br tags, otherwise the inserted tags would be
        // escaped too; for example "a<b" then a newline then "c" becomes "<pre>a&lt;b<br>c</pre>".
        onPrintHtml("<pre>${escapeHtml(text).replace("\n", "<br>")}</pre>")
    }

    /**
     * Receives an image data URL string as-is; the script's printRaster passes whatever value the
     * page supplies, coerced to a string, with an empty string for null or undefined, so the
     * callback must handle empty or non-image input itself.
     */
    @JavascriptInterface
    fun printRaster(dataUrl: String) {
        onPrintRaster(dataUrl)
    }

    /**
     * The argument is base64 text as supplied by the page and is not decoded or checked here; the
     * script turns a falsy argument into an empty string before calling.
     */
    @JavascriptInterface
    fun printRaw(base64EscPos: String) {
        onPrintRaw(base64EscPos)
    }

    /**
     * Unlike the other print methods this one is synchronous and returns the callback's string to
     * JavaScript. The script's printPorts parses that string with JSON.parse, so a non-JSON reply
     * makes its promise reject.
     */
    @JavascriptInterface
    fun printPorts(orderJson: String): String {
        // The legacy XHR hook also calls this. It splits a body such as
        // Data=[{"sn":5}]&snData=[{"table":"3"}]&user=cash%201 at "&snData=" and the last
        // "&user=", giving order {table:"3", number:5, cashier:"cash 1", Type:""} plus the items
        // array. That hook returns the reply unparsed as responseText with status 200. Only an
        // exception while parsing or calling gives status 500 with an ok:false JSON body.
        return onPrintPorts(orderJson)
    }

    /**
     * Used only when the page URL has ESCPOS=true. The script then sends a doctype plus a clone of
     * the whole document. The clone carries a data-beltelix-print-scale attribute holding the
     * page's scale setting clamped to 50..200, with 70 as the default. Each canvas is replaced by
     * a PNG img of the matching source canvas, paired by index. Any .qr-container or #qrcode
     * element with a title is redrawn as a 128px QR image from that title. Images with no src
     * attribute are removed.
     */
    @JavascriptInterface
    fun printEscPosHtml(html: String) {
        onPrintEscPosHtml(html)
    }

    /**
     * The callback's parameters are positional and unnamed, so the order origin, username,
     * password, token here must match the order the host lambda expects; swapping two would store
     * values under the wrong meaning without any error.
     */
    @JavascriptInterface
    fun saveLoginCredentials(origin: String, username: String, password: String, token: String) {
        onSaveLogin(origin, username, password, token)
    }

    /**
     * Returns whatever string the host builds for this origin and token pair; the bridge does not
     * inspect or reshape it, and the callback type does not allow null.
     */
    @JavascriptInterface
    fun loadLoginCredentials(origin: String, token: String): String {
        return onLoadLogin(origin, token)
    }

    /**
     * Covers only the three characters that would otherwise create or break tags and entities
     * inside the pre block built by printText.
     */
    private fun escapeHtml(value: String): String {
        // The ampersand is replaced first; if it ran after the others, the "&lt;" just produced
        // from "<" would turn into "&amp;lt;" and print literally.
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }

    /**
     * A window flag makes repeated injection do nothing. The replaced window.print chooses the
     * full-document path when ESCPOS=true and the receipt path otherwise; if either throws, it
     * calls the saved original print. Iframes are hooked at start, for nodes added later through a
     * MutationObserver, and again every 500 ms. A frame counts as done only while its document is
     * unchanged. A load listener, added once per frame, re-hooks after navigation, because a new
     * document brings a fresh print function.
     */
    companion object {
        /**
         * The script calls the bridge through a global with exactly this literal name rather than
         * reading the constant. Changing the value without editing every call in the script would
         * make each print call throw; for window.print that falls back to the original print, but
         * for the printer object it does not.
         */
        const val NAME = "BelteLixNative"

        // Script injected into pages to route window.print and legacy print requests through this bridge.
        val PRINT_SHIM = """
(function() {
  if (window.__beltelixPrintHooked) return;
  window.__beltelixPrintHooked = true;
  var drawer = window === window.top && window.BelteLixCashDrawer;
  var drawerSequence = 0;
  var drawerPending = new Map();
  if (drawer) drawer.onmessage = function(event) {
    var response = JSON.parse(event.data);
    var finish = drawerPending.get(response.id);
    if (finish) finish(response);
  };
  window.BelteLixPrinter = {
    openCashDrawer: function() {
      if (!drawer) return Promise.reject(new Error('Cash drawer is unavailable in this WebView'));
      return new Promise(function(resolve, reject) {
        var id = ++drawerSequence;
        function finish(response) {
          clearTimeout(timer);
          drawerPending.delete(id);
          if (response.ok) resolve({ok:true});
          else reject(new Error(response.error));
        }
        var timer = setTimeout(function() { finish({error:'Cash drawer request timed out'}); }, 30000);
        drawerPending.set(id, finish);
        try { drawer.postMessage(JSON.stringify({id:id})); }
        catch (error) { finish({error:error.message}); }
      });
    },
    printHtml: function(html) {
      BelteLixNative.printReceipt(String(html || ''));
      return Promise.resolve({ok:true});
    },
    printText: function(text) {
      BelteLixNative.printText(String(text || ''));
      return Promise.resolve({ok:true});
    },
    printRawBase64: function(base64) {
      BelteLixNative.printRaw(String(base64 || ''));
      return Promise.resolve({ok:true});
    },
    printRaster: function(dataUrl) {
      BelteLixNative.printRaster(String(dataUrl || ''));
      return Promise.resolve({ok:true});
    },
    printPorts: function(order) {
      try {
        return Promise.resolve(JSON.parse(BelteLixNative.printPorts(JSON.stringify(order || {}))));
      } catch (e) {
        return Promise.reject(e);
      }
    },
    printElement: function(elementOrSelector) {
      var el = typeof elementOrSelector === 'string'
        ? document.querySelector(elementOrSelector)
        : elementOrSelector;
      if (!el) return Promise.reject(new Error('Receipt element not found'));
      BelteLixNative.printReceipt(el.outerHTML);
      return Promise.resolve({ok:true});
    },
    endpoint: 'http://127.0.0.1:9101'
  };

  // Compatibility for older Cashier.php builds that still POST
  // Data/snData to localhost:8080/New.php.
  (function hookLegacyPortPrinterRequest() {
    if (window.__beltelixLegacyPortPrintHooked) return;
    window.__beltelixLegacyPortPrintHooked = true;
    var nativeOpen = XMLHttpRequest.prototype.open;
    var nativeSend = XMLHttpRequest.prototype.send;
    var nativeSetRequestHeader = XMLHttpRequest.prototype.setRequestHeader;
    XMLHttpRequest.prototype.open = function(method, url) {
      this.__beltelixPortPrint = /(^|\/)new\.php(?:[?#]|$)/i.test(String(url || '')) &&
        /localhost:8080|127\.0\.0\.1:8080/i.test(String(url || ''));
      if (this.__beltelixPortPrint) {
        this.__beltelixPortPrintMethod = method;
        return;
      }
      return nativeOpen.apply(this, arguments);
    };
    XMLHttpRequest.prototype.setRequestHeader = function(name, value) {
      if (this.__beltelixPortPrint) return;
      return nativeSetRequestHeader.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function(body) {
      if (!this.__beltelixPortPrint) return nativeSend.apply(this, arguments);
      var xhr = this;
      setTimeout(function() {
        var status = 200;
        var response = '';
        try {
          var raw = String(body || '');
          var snAt = raw.indexOf('&snData=');
          var userAt = raw.lastIndexOf('&user=');
          var dataText = raw.substring(raw.indexOf('Data=') + 5, snAt);
          var snText = raw.substring(snAt + 8, userAt);
          var userText = raw.substring(userAt + 6);
          var items = JSON.parse(dataText || '[]');
          var snData = JSON.parse(snText || '[]');
          var first = items[0] || {};
          var order = Object.assign({}, snData[0] || {}, {
            table: (snData[0] && (snData[0].table || snData[0].tables)) || first.table || '',
            number: first.sn || (snData[0] && (snData[0].sn || snData[0].id)) || '',
            cashier: decodeURIComponent(userText || ''),
            Type: first.Type || (snData[0] && snData[0].Type) || ''
          });
          response = BelteLixNative.printPorts(JSON.stringify({order: order, items: items}));
        } catch (e) {
          status = 500;
          response = JSON.stringify({ok:false, error:String(e)});
        }
        try {
          Object.defineProperty(xhr, 'readyState', {configurable:true, value:4});
          Object.defineProperty(xhr, 'status', {configurable:true, value:status});
          Object.defineProperty(xhr, 'responseText', {configurable:true, value:response});
        } catch (ignored) {}
        if (typeof xhr.onreadystatechange === 'function') xhr.onreadystatechange();
        if (status === 200 && typeof xhr.onload === 'function') xhr.onload();
        if (status !== 200 && typeof xhr.onerror === 'function') xhr.onerror();
        if (typeof xhr.onloadend === 'function') xhr.onloadend();
      }, 0);
    };
  })();

  var escposMode = false;
  try {
    escposMode = new URLSearchParams(window.location.search)
      .get('ESCPOS') === 'true';
  } catch (e) {}

  function printableElement(doc) {
    return doc.querySelector(
      '[data-beltelix-receipt], #receipt, #print-area, #printableArea, ' +
      '.receipt, .print-area, .printableArea, .receipt-container'
    ) || doc.body || doc.documentElement;
  }

  function normalizeEscPosReceipt(doc, target, targetDots) {
    var scope = '#beltelix-escpos-stage ';
    var items = target.querySelector('#allitems');
    if (items) {
      Array.prototype.slice.call(items.querySelectorAll(':scope > #All_Item'))
        .forEach(function(name) {
          var price = name.nextElementSibling;
          if (!price || price.tagName === 'BR') return;
          var row = doc.createElement('div');
          row.className = 'beltelix-item-row';
          name.parentNode.insertBefore(row, name);
          row.appendChild(name);
          row.appendChild(price);
          var spacer = row.nextElementSibling;
          if (spacer && spacer.tagName === 'BR') spacer.remove();
        });
    }
    var style = doc.getElementById('beltelix-escpos-style');
    if (!style) {
      style = doc.createElement('style');
      style.id = 'beltelix-escpos-style';
      (doc.head || doc.documentElement).appendChild(style);
    }
    style.textContent =
      '#beltelix-escpos-stage{margin:0!important;padding:0!important;background:#fff!important;' +
      'overflow:visible!important;width:' + targetDots + 'px!important;}' +
      scope + '[data-beltelix-receipt],' + scope + '.receipt-container,' +
      scope + '#printableArea,' + scope + '#print-area,' + scope + '#receipt,' +
      scope + '.receipt,' + scope + '.print-area,' + scope + '.printableArea{' +
      'display:block!important;visibility:visible!important;opacity:1!important;' +
      'position:relative!important;left:auto!important;right:auto!important;' +
      'top:auto!important;bottom:auto!important;margin:0 auto!important;' +
      'padding:0!important;width:' + targetDots + 'px!important;' +
      'max-width:' + targetDots + 'px!important;height:auto!important;' +
      'max-height:none!important;overflow:visible!important;background:#fff!important;' +
      'color:#000!important;box-sizing:border-box!important;' +
      'transform:none!important;zoom:1!important;}' +
      scope + '[data-beltelix-receipt] *,' + scope + '.receipt-container *,' +
      scope + '#printableArea *,' + scope + '#print-area *,' +
      scope + '#receipt *,' + scope + '.receipt *,' +
      scope + '.print-area *,' + scope + '.printableArea *{' +
      'color:#000!important;text-shadow:none!important;opacity:1!important;' +
      'visibility:visible!important;box-sizing:border-box!important;' +
      'transform:none!important;}' +
      scope + '#allitems,' + scope + '.receipt-body,' + scope + '.receipt-sheet{' +
      'display:block!important;width:100%!important;' +
      'max-width:100%!important;height:auto!important;overflow:visible!important;}' +
      scope + '#tableST,' + scope + '#table{display:inline-block!important;float:none!important;' +
      'position:static!important;vertical-align:top!important;}' +
      scope + '.beltelix-item-row{display:grid!important;' +
      'grid-template-columns:minmax(0,1fr) auto!important;' +
      'column-gap:8px!important;align-items:start!important;width:100%!important;' +
      'min-height:28px!important;clear:both!important;}' +
      scope + '.beltelix-item-row>#All_Item,' + scope + '.beltelix-item-row>div{' +
      'display:block!important;float:none!important;position:static!important;' +
      'width:auto!important;max-width:none!important;margin:0!important;' +
      'padding:0!important;line-height:28px!important;white-space:normal!important;}' +
      scope + '.beltelix-item-row>div:last-child{' +
      'text-align:right!important;white-space:nowrap!important;}' +
      scope + '#allitems>#XOX{' +
      'display:block!important;float:none!important;position:static!important;' +
      'width:100%!important;clear:both!important;margin:8px 4px!important;' +
      'line-height:24px!important;}' +
      scope + '#cashed{display:block!important;position:static!important;float:none!important;' +
      'clear:both!important;margin:12px 0!important;line-height:36px!important;}' +
      scope + '.receipt-footer,' + scope + '.receipt-footer *{' +
      'position:static!important;float:none!important;' +
      'margin:0!important;line-height:22px!important;}' +
      scope + 'table{width:100%!important;max-width:100%!important;' +
      'border-collapse:collapse!important;}' +
      scope + 'td,' + scope + 'th{' +
      'position:static!important;float:none!important;color:#000!important;}' +
      scope + 'img,' + scope + 'canvas,' + scope + 'svg{max-width:100%!important;}' +
      scope + '[data-po]{display:block!important;}';
    target.setAttribute('data-beltelix-receipt', '');
  }

  function sendRaster(doc) {
    var source = printableElement(doc);
    if (!source) {
      sendDocument(doc);
      return;
    }
    var widthMm = Math.min(
      120,
      Math.max(40, Number(window.BelteLixPrintSize || 80))
    );
    var targetDots = widthMm <= 58 ? 384 : Math.round(576 * widthMm / 80);
    var stage = document.createElement('div');
    stage.id = 'beltelix-escpos-stage';
    stage.style.cssText =
      'position:fixed;left:-10000px;top:0;z-index:-2147483647;' +
      'display:block;visibility:visible;opacity:1;' +
      'width:' + targetDots + 'px;height:auto;border:0;' +
      'pointer-events:none;background:#fff;zoom:1;transform:none;';
    stage.innerHTML = source.outerHTML;
    document.body.appendChild(stage);
    var target = stage.querySelector(
      '[data-beltelix-receipt], #receipt, #print-area, #printableArea, ' +
      '.receipt, .print-area, .printableArea, .receipt-container'
    ) || stage.firstElementChild || stage;
    normalizeEscPosReceipt(document, target, targetDots);
    var printScale = Math.min(
      2,
      Math.max(0.5, Number(window.BelteLixPrintScale || 70) / 100)
    );
    var sourceWidth = targetDots;
    var sourceHeight = Math.max(
      1,
      target.scrollHeight || target.getBoundingClientRect().height
    );
    var renderScale = 1;
    var images = Array.prototype.slice.call(target.querySelectorAll('img'));
    Promise.all(images.map(function(img) {
      if (img.complete) return Promise.resolve();
      return new Promise(function(resolve) {
        img.addEventListener('load', resolve, {once:true});
        img.addEventListener('error', resolve, {once:true});
        setTimeout(resolve, 1500);
      });
    })).then(function() {
      var options = {
        backgroundColor: '#ffffff',
        scale: renderScale,
        useCORS: true,
        allowTaint: true,
        logging: false,
        width: sourceWidth,
        height: sourceHeight,
        windowWidth: sourceWidth,
        windowHeight: sourceHeight,
        scrollX: 0,
        scrollY: 0
      };
      if (typeof window.html2canvas === 'function') {
        return window.html2canvas(target, options);
      }
      if (typeof window.html2pdf === 'function') {
        return window.html2pdf()
          .set({html2canvas: options})
          .from(target)
          .toCanvas()
          .get('canvas');
      }
      throw new Error('HTML raster renderer is unavailable');
    }).then(function(canvas) {
      var output = document.createElement('canvas');
      var scaledWidth = Math.max(1, Math.round(canvas.width * printScale));
      var scaledHeight = Math.max(1, Math.round(canvas.height * printScale));
      output.width = targetDots;
      output.height = scaledHeight;
      var context = output.getContext('2d', {alpha:false});
      context.fillStyle = '#ffffff';
      context.fillRect(0, 0, output.width, output.height);
      context.imageSmoothingEnabled = true;
      context.imageSmoothingQuality = 'high';
      var left = Math.round((targetDots - scaledWidth) / 2);
      context.drawImage(
        canvas,
        0, 0, canvas.width, canvas.height,
        left, 0, scaledWidth, scaledHeight
      );
      stage.remove();
      var stageStyle = document.getElementById('beltelix-escpos-style');
      if (stageStyle) stageStyle.remove();
      BelteLixNative.printRaster(output.toDataURL('image/png'));
    }).catch(function() {
      stage.remove();
      var stageStyle = document.getElementById('beltelix-escpos-style');
      if (stageStyle) stageStyle.remove();
      sendDocument(doc);
    });
  }

  function sendDocument(doc) {
    var receipt = printableElement(doc);
    BelteLixNative.printReceipt(
      receipt ? receipt.outerHTML : doc.documentElement.outerHTML
    );
  }

  function regenerateQrCodes(root, ownerDoc) {
    if (typeof window.QRCode !== 'function') return;
    var qrCodes = root.querySelectorAll(
      '.qr-container[title], #qrcode[title]'
    );
    for (var i = 0; i < qrCodes.length; i++) {
      var qr = qrCodes[i];
      var qrText = qr.getAttribute('title');
      if (!qrText) continue;
      var holder = document.createElement('div');
      holder.style.cssText =
        'position:fixed;left:-10000px;top:0;width:128px;height:128px;';
      document.body.appendChild(holder);
      try {
        new window.QRCode(holder, {
          text: qrText,
          width: 128,
          height: 128,
          colorDark: '#000000',
          colorLight: '#ffffff',
          correctLevel: window.QRCode.CorrectLevel.H
        });
        var generatedCanvas = holder.querySelector('canvas');
        if (generatedCanvas) {
          var image = ownerDoc.createElement('img');
          image.src = generatedCanvas.toDataURL('image/png');
          image.setAttribute('data-beltelix-qr', '1');
          image.style.cssText =
            'display:block;margin:0 auto;width:110px;height:110px;';
          image.width = 128;
          image.height = 128;
          qr.innerHTML = '';
          qr.appendChild(image);
        }
      } catch (ignored) {
      } finally {
        holder.remove();
      }
    }
  }

  function sendEscPosDocument(doc) {
    var root = doc.documentElement.cloneNode(true);
    var selectedPrintScale = Math.min(
      200,
      Math.max(50, Number(window.BelteLixPrintScale || 70))
    );
    root.setAttribute(
      'data-beltelix-print-scale',
      String(Math.round(selectedPrintScale))
    );
    var sourceCanvases = doc.querySelectorAll('canvas');
    var clonedCanvases = root.querySelectorAll('canvas');
    for (var i = 0; i < clonedCanvases.length; i++) {
      try {
        var dataUrl = sourceCanvases[i].toDataURL('image/png');
        var image = doc.createElement('img');
        image.src = dataUrl;
        image.style.cssText = clonedCanvases[i].style.cssText || '';
        image.width = sourceCanvases[i].width;
        image.height = sourceCanvases[i].height;
        clonedCanvases[i].replaceWith(image);
      } catch (ignored) {}
    }
    // qrcode.js can return a transparent PNG in Android WebView.
    // Recreate it from the tax payload retained in the title.
    regenerateQrCodes(root, doc);
    root.querySelectorAll('img').forEach(function(img) {
      if (!img.getAttribute('src')) img.remove();
    });
    BelteLixNative.printEscPosHtml('<!DOCTYPE html>' + root.outerHTML);
  }

  var _print = window.print;
  window.print = function() {
    try {
      if (escposMode) sendEscPosDocument(document);
      else sendDocument(document);
    } catch (e) {
      if (_print) _print.apply(window, arguments);
    }
  };

  function hookFrame(frame) {
    try {
      var child = frame.contentWindow;
      if (!child) return;
      if (child.__beltelixPrintHookedDocument === child.document) return;
      var childPrint = child.print;
      child.__beltelixPrintHookedDocument = child.document;
      child.print = function() {
        try {
          if (escposMode) sendEscPosDocument(child.document);
          else sendDocument(child.document);
        } catch (e) {
          if (childPrint) childPrint.apply(child, arguments);
        }
      };
      if (!frame.__beltelixLoadHooked) {
        frame.__beltelixLoadHooked = true;
        frame.addEventListener('load', function() {
          setTimeout(function() { hookFrame(frame); }, 0);
        });
      }
    } catch (e) {}
  }

  function hookFrames(root) {
    if (!root || root.nodeType !== 1) return;
    if (root.tagName === 'IFRAME') hookFrame(root);
    var frames = root.querySelectorAll ? root.querySelectorAll('iframe') : [];
    for (var i = 0; i < frames.length; i++) hookFrame(frames[i]);
  }

  hookFrames(document.documentElement);
  new MutationObserver(function(records) {
    for (var i = 0; i < records.length; i++) {
      for (var j = 0; j < records[i].addedNodes.length; j++) {
        hookFrames(records[i].addedNodes[j]);
      }
    }
  }).observe(document.documentElement, {childList:true, subtree:true});
  setInterval(function() {
    hookFrames(document.documentElement);
  }, 500);
})();""".trimIndent()
    }
}
