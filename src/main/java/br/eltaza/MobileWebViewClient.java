/*
 * Answers the WebView's loads of bundled asset URLs from the app's files directory and reacts to
 * page and renderer events for MobileWebRenderer. An asset request first asks native code for an
 * encrypted path and serves the decrypted bytes through a size-capped memory cache; otherwise it
 * streams a plain updated file; otherwise it returns null so WebView loads the URL itself. Both
 * paths honour a single Range header with 200, 206 or 416 answers. When a page finishes the client
 * marks it loaded, injects CSS and the keyboard shim and drains queued scripts; when the render
 * process dies it counts losses, may turn on lite mode, reports, and rebuilds the view after a
 * delay.
 */
package br.eltaza;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Built by initWebViewOnUIThread for each new view; it writes renderer state on page events and
 * reads the shared static caches from request threads.
 */
class MobileWebViewClient extends WebViewClient {
    final MobileWebRenderer renderer;

    public MobileWebViewClient(MobileWebRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Static access to evaluateScript. The script runs on the renderer's current m_webView with no
     * result callback.
     */
    public static void evaluatePageScript(MobileWebViewClient client, String script) {
        // Runs on the renderer's current view, whichever one that is when called.
        client.evaluateScript(script);
    }

    /**
     * Monta a resposta a partir do conteúdo descriptografado em memória,
     * respeitando o header Range da requisição.
     */
    private WebResourceResponse buildResponse(String url, byte[] buf,
                                              WebResourceRequest req) {
        // Type comes from the URL, with any query or fragment dropped before the extension check.
        String mime    = guessMime(url);
        // Only text-like types get a charset. Binary types pass null.
        String charset = isTextMime(mime) ? "UTF-8" : null;
        long   total   = buf.length;
        // rr[0] to rr[1] is the inclusive byte span and rr[2] picks full, partial or 416.
        long[] rr = resolveRange(req, total);

        // Faixa impossível: HTTP 416.
        if (rr[2] == 2)
            return rangeNotSatisfiable(total);

        // For a full response rr[0] is always 0.
        int start = (int) rr[0];
        // For example, bytes=100-199 gives start 100 and span 100. With total 0 the span is 0 and
        // the stream is empty.
        int span = total == 0 ? 0 : (int) (rr[1] - rr[0] + 1);

        // The stream reads the given slice of buf directly, so a cached array is shared by every
        // response that reads from it.
        ByteArrayInputStream in =
            new ByteArrayInputStream(buf, start, span);

        // A parsed range answers 206 with Content-Range, e.g. total 1000 and bytes=100-199 gives
        // "bytes 100-199/1000" and Content-Length 100.
        if (rr[2] == 1)
            return new WebResourceResponse(mime, charset, 206, "Partial Content",
                rangeHeaders(rr[0], rr[1], total, true), in);
        // Full responses still advertise Accept-Ranges, so media elements can follow up with range
        // requests.
        return new WebResourceResponse(mime, charset, 200, "OK",
            rangeHeaders(0, total - 1, total, false), in);
    }

    /**
     * Descriptografa um arquivo do cache, guardando o resultado em memória
     * (exceto mídia e arquivos acima de 8 MB) com teto total de 8 MB.
     */
    private byte[] decryptCached(File file, String gamePath) {
        // Length and mtime are read once and used for both the key and the lookup.
        long len = file.length();
        // Size and mtime are part of the key, so a replaced file misses the cache instead of
        // serving stale bytes. The old entry stays until it is evicted.
        String key = file.getAbsolutePath() + "|" + len + "|" + file.lastModified();
        synchronized (MobileWebRenderer.s_assetCache) {
            // The lookup and the insert are separate locked sections, so decryption itself runs
            // outside the lock.
            byte[] hit = MobileWebRenderer.s_assetCache.get(key);
            if (hit != null) return hit;
        }
        // Runs outside the lock, so two requests for the same file may both decrypt; the later put
        // replaces the earlier entry.
        byte[] buf = MuCryptoJNI.decryptFile(file.getAbsolutePath(), gamePath);
        // A null result makes shouldInterceptRequest try the plain updated file.
        if (buf == null) return null;
        Log.d("MobileWebRenderer", "shouldInterceptRequest: decrypted " + file.getName() + " (" + buf.length + "B, cached)");
        // Media and buffers over 8 MB are returned without being cached. The cache total is held
        // to 8 MB.
        if (buf.length <= 8388608 && !isStreamable(gamePath)) {
            synchronized (MobileWebRenderer.s_assetCache) {
                byte[] prev = MobileWebRenderer.s_assetCache.put(key, buf);
                // Subtracting the replaced value keeps the total right when a key is stored twice,
                // e.g. 6 MB cached and a 1 MB entry replaced by 1 MB stays at 6 MB.
                MobileWebRenderer.s_assetCacheBytes += buf.length - (prev != null ? prev.length : 0);
                // remove até caber de novo
                Iterator<Map.Entry<String, byte[]>> ei =
                    MobileWebRenderer.s_assetCache.entrySet().iterator();
                // Eviction follows the map's iteration order and may drop the entry just added.
                // buf is still returned to this caller.
                while (MobileWebRenderer.s_assetCacheBytes > 8388608L && ei.hasNext()) {
                    // The map keeps insertion order and get does not reorder it, so the oldest
                    // stored entries go first whatever their hits; e.g. 7 MB cached plus a new 2
                    // MB is 9 MB, so entries are dropped from the front until the total is 8 MB or
                    // less.
                    MobileWebRenderer.s_assetCacheBytes -= ei.next().getValue().length;
                    ei.remove();
                }
            }
        }
        return buf;
    }

    private String encryptedPathCached(String gamePath) {
        synchronized (MobileWebRenderer.s_encPathCache) {
            // containsKey is used instead of a null check so that a null result is cached too. A
            // path with no encrypted version is not asked for again.
            if (MobileWebRenderer.s_encPathCache.containsKey(gamePath))
                return MobileWebRenderer.s_encPathCache.get(gamePath);
        }
        // Called outside the lock, so a slow native lookup does not hold up other requests.
        String enc = MuCryptoJNI.getEncryptedPath(gamePath);
        synchronized (MobileWebRenderer.s_encPathCache) { MobileWebRenderer.s_encPathCache.put(gamePath, enc); }
        return enc;
    }

    private String guessMime(String url) {
        // Ignora query string ou fragmento ao olhar a extensão.
        int q = url.indexOf('?');
        // The '#' is used only when there is no '?'. For example, "ui/app.js?v=2" is matched as
        // "ui/app.js".
        if (q < 0) q = url.indexOf('#');
        // Locale.US lower-casing makes "LOGO.PNG" match ".png" whatever the device language.
        String u = (q >= 0 ? url.substring(0, q) : url).toLowerCase(Locale.US);
        if (u.endsWith(".html") || u.endsWith(".htm"))  return "text/html";
        if (u.endsWith(".js"))                           return "application/javascript";
        if (u.endsWith(".css"))                          return "text/css";
        if (u.endsWith(".png"))                          return "image/png";
        if (u.endsWith(".jpg") || u.endsWith(".jpeg"))   return "image/jpeg";
        if (u.endsWith(".webp"))                         return "image/webp";
        if (u.endsWith(".mp4"))                          return "video/mp4";
        if (u.endsWith(".webm"))                         return "video/webm";
        if (u.endsWith(".ogg") || u.endsWith(".ogv"))    return "video/ogg";
        if (u.endsWith(".mp3"))                          return "audio/mpeg";
        if (u.endsWith(".m4a"))                          return "audio/mp4";
        if (u.endsWith(".wav"))                          return "audio/wav";
        if (u.endsWith(".svg"))                          return "image/svg+xml";
        if (u.endsWith(".gif"))                          return "image/gif";
        if (u.endsWith(".woff2"))                        return "font/woff2";
        if (u.endsWith(".woff"))                         return "font/woff";
        if (u.endsWith(".ttf"))                          return "font/ttf";
        if (u.endsWith(".otf"))                          return "font/otf";
        if (u.endsWith(".json"))                         return "application/json";
        // Unknown extensions get a generic type, which isTextMime rejects, so they get no charset.
        return "application/octet-stream";
    }

    private boolean isStreamable(String gamePath) {
        // Checked on gamePath, which has no query string; a true result only keeps the file out of
        // the memory cache.
        String u = gamePath.toLowerCase(Locale.US);
        return u.endsWith(".mp4") || u.endsWith(".webm") || u.endsWith(".ogg") || u.endsWith(".ogv")
                || u.endsWith(".mp3") || u.endsWith(".m4a") || u.endsWith(".wav");
    }

    private boolean isTextMime(String mime) {
        // Only decides whether a charset is attached; SVG counts as text here.
        return mime.startsWith("text/") ||
            mime.equals("application/javascript") ||
            mime.equals("application/json") ||
            mime.equals("image/svg+xml");
    }

    private void evaluateScript(String script) {
        renderer.m_webView.evaluateJavascript(script, null);
    }

    private Map<String,String> rangeHeaders(long start, long end, long total,
            boolean incluirContentRange) {
        // A fresh map for each response.
        Map<String,String> hdr = new HashMap<String,String>();
        hdr.put("Accept-Ranges",  "bytes");
        // For a full response end is total-1, so this equals total. For an empty file it is 0.
        hdr.put("Content-Length", Long.toString(end - start + 1));
        // Content-Range is added only for 206 answers.
        if (incluirContentRange)
            hdr.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
        return hdr;
    }

    private WebResourceResponse rangeNotSatisfiable(long total) {
        Map<String,String> hdr = new HashMap<String,String>();
        hdr.put("Content-Range",  "bytes */" + total);
        hdr.put("Content-Length", "0");
        // The body is always empty.
        return new WebResourceResponse("text/plain", null, 416,
            "Range Not Satisfiable", hdr, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Resolve o header Range da requisição.
     * Retorna long[3]:
     *   [0] start
     *   [1] end (inclusivo)
     *   [2] mode: 0 = resposta inteira, 1 = faixa parcial, 2 = faixa impossível (416).
     */
    private long[] resolveRange(WebResourceRequest rq, long total) {
        String hdr = null;
        if (rq != null && rq.getRequestHeaders() != null) {
            hdr = rq.getRequestHeaders().get("Range");
            // The header map is looked up by exact key, so both spellings are tried.
            if (hdr == null)
                hdr = rq.getRequestHeaders().get("range");
        }
        // An empty file never gets a partial range. It returns end -1, which callers turn into a
        // zero length.
        if (hdr == null || !hdr.startsWith("bytes=") || total <= 0)
            return new long[]{ 0, total - 1, 0 };
        try {
            // substring(6) drops "bytes=", e.g. "bytes= 100-199" becomes "100-199" after trim.
            String spec = hdr.substring(6).trim();
            int dash = spec.indexOf('-');
            // A spec with no dash, such as "bytes=100", gives the whole file.
            if (dash < 0)
                return new long[]{ 0, total - 1, 0 };
            String sPart = spec.substring(0, dash).trim();
            // Several ranges such as "bytes=0-1,5-9" leave ePart as "1,5-9", whose parse throws,
            // so the whole file is served.
            String ePart = spec.substring(dash + 1).trim();
            // Faixa de sufixo (`bytes=-N`): os últimos N bytes.
            if (sPart.isEmpty()) {
                // A non-numeric N throws and ends in the catch, giving the whole file. For
                // example, total 1000 with bytes=-200 gives 800-999, and bytes=-5000 gives 0-999.
                long suf = Long.parseLong(ePart);
                // bytes=-0 or a negative suffix asks for no bytes and gets 416.
                if (suf <= 0)
                    return new long[]{ 0, 0, 2 };
                long ini = Math.max(0L, total - suf);
                return new long[]{ ini, total - 1, 1 };
            }
            // A non-numeric start also throws and ends in the catch.
            long start = Long.parseLong(sPart);
            // Faixa aberta (`bytes=START-`) vai até o fim.
            long end = ePart.isEmpty() ? total - 1 : Long.parseLong(ePart);
            // A start at or past the end, e.g. bytes=1000- for a 1000-byte file, gets 416.
            if (start < 0 || start >= total)
                return new long[]{ 0, 0, 2 };
            // The end is clamped to the last byte. For example, total 1000 with bytes=500-5000
            // gives 500-999.
            if (end >= total) end = total - 1;
            // A reversed range like bytes=9-3 is ignored and the whole file is served as 200, not
            // 416.
            if (end < start)
                return new long[]{ 0, total - 1, 0 };
            return new long[]{ start, end, 1 };
        } catch (Exception e) {
            // Any parse failure serves the whole file as 200.
            return new long[]{ 0, total - 1, 0 };
        }
    }

    // Fatia de dados do arquivo: pula até `skip`, lê no máximo `limit`.
    public final class BoundedFileStream extends InputStream {
        /**
         * Inner class, so each stream also holds its client.
         */
        private final FileInputStream is;
        /**
         * Bytes still allowed before reads report end of stream.
         */
        private long restante;

        public BoundedFileStream(File file, long skip, long limit) throws Exception {
            is = new FileInputStream(file);
            restante = limit;
            // skip() may move fewer bytes than asked, so it loops. A zero or negative result means
            // it cannot advance, so the stream is closed before throwing.
            while (skip > 0) {
                long n = is.skip(skip);
                if (n <= 0) {
                    is.close();
                    throw new Exception("skip falhou em " + file);
                }
                skip -= n;
            }
        }

        @Override
        public int read() throws IOException {
            // Returns end-of-stream once limit bytes have been read, whatever remains in the file.
            if (restante <= 0) return -1;
            int v = is.read();
            // A byte is counted only when one was read; -1 at end of file leaves the budget
            // unchanged.
            if (v >= 0) restante--;
            return v;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (restante <= 0) return -1;
            // The cast is safe because the minimum never exceeds len. Reads stop at limit even if
            // the file continues.
            int toRead = (int) Math.min(len, restante);
            int n = is.read(b, off, toRead);
            // A short read counts only the bytes actually returned.
            if (n > 0) restante -= n;
            return n;
        }

        @Override
        public void close() throws IOException { is.close(); }
    }

    /**
     * Constrói a resposta em stream a partir de um arquivo em claro no disco,
     * respeitando o header Range da requisição.
     */
    private WebResourceResponse buildFileResponse(String url, File f, WebResourceRequest req) throws Exception {
        String mime    = guessMime(url);
        String charset = isTextMime(mime) ? "UTF-8" : null;
        // The size is read once; the range and headers all come from this value.
        long total = f.length();
        long[] rr  = resolveRange(req, total);
        if (rr[2] == 2)
            return rangeNotSatisfiable(total);

        // Same length rule as buildResponse. For example, bytes=0-0 reads 1 byte, and an empty
        // file reads none.
        long length = total == 0 ? 0L : rr[1] - rr[0] + 1;
        // Throws if the file cannot be opened or the skip fails; shouldInterceptRequest catches
        // that and returns null.
        BoundedFileStream in = new BoundedFileStream(f, rr[0], length);
        if (rr[2] == 1)
            return new WebResourceResponse(mime, charset, 206, "Partial Content",
                rangeHeaders(rr[0], rr[1], total, true), in);
        return new WebResourceResponse(mime, charset, 200, "OK",
            rangeHeaders(0, total - 1, total, false), in);
    }

    @Override
    public void onPageCommitVisible(final WebView v, final String url) {
        // Marca o primeiro quadro com conteúdo visível.
        if (renderer.m_tCommit == 0) {
            // Logged only for the first visible commit of each load, since iniciarCarga resets it
            // to 0.
            renderer.m_tCommit = SystemClock.uptimeMillis();
            renderer.logAbertura("conteudo");
        }
    }

    @Override
    public void onPageFinished(final WebView v, final String url) {
        Log.d("MobileWebRenderer", "onPageFinished: " + url);
        // Set before draining, so scripts from executeJS from now on skip the queue.
        renderer.m_pageLoaded = true;
        if (renderer.m_tFim == 0) {
            renderer.m_tFim = SystemClock.uptimeMillis();
            renderer.logAbertura("fim");
        }
        // Desliga filtros, sombras e backdrop-filter por CSS injetado.
        if (!renderer.m_useScreenSize && renderer.m_captureFxOff) {
            // The style id keeps repeated onPageFinished calls from adding a second copy.
            // .menu-btn and its children keep their effects.
            v.evaluateJavascript("(function(){if(document.getElementById('mu-capfx'))return;var s=document.createElement('style');s.id='mu-capfx';s.textContent='*:not(.menu-btn):not(.menu-btn *),*:not(.menu-btn):not(.menu-btn *)::before,*:not(.menu-btn):not(.menu-btn *)::after{backdrop-filter:none!important;-webkit-backdrop-filter:none!important;filter:none!important;box-shadow:none!important;text-shadow:none!important}';(document.head||document.documentElement).appendChild(s);})();", null);
        }
        // Re-read so lite mode turned on by a crash in this or an earlier launch applies to this
        // page.
        renderer.lerModoLeve();
        // Modo leve: esconde e descarrega os vídeos da página.
        if (MobileWebRenderer.s_liteUi && MobileWebRenderer.paginaComVideo(url))
            v.evaluateJavascript("(function(){var s=document.createElement('style');s.textContent='video{display:none!important}*{backdrop-filter:none!important;-webkit-backdrop-filter:none!important}';(document.head||document.documentElement).appendChild(s);var v=document.querySelectorAll('video');for(var i=0;i<v.length;i++){try{v[i].pause();v[i].removeAttribute('src');v[i].load();}catch(e){}}})();", null);
        // Drena os scripts pendentes, executando-os na thread de UI.
        String js;
        // Each queued script is posted separately to the UI handler. The queue is emptied here on
        // every page finish.
        while ((js = renderer.m_pendingJS.poll()) != null) {
            // Posting runs them after this method returns, when the CSS, inset and shim scripts
            // below have already been issued, so queued scripts can rely on them.
            renderer.m_uiHandler.post(new WebViewTask(js, 0, this));
        }
        // Expõe os insets do sistema como variáveis CSS na raiz.
        int[] inp = renderer.measureSystemInsets();
        Log.d("MobileWebRenderer", "system insets (px fisico) l="+inp[0]+" t="+inp[1]+" r="+inp[2]+" b="+inp[3]);
        // Example: a 96 px top inset sets --mu-inset-top to 96px on the root element.
        v.evaluateJavascript(
            "document.documentElement.style.setProperty('--mu-inset-left','" + inp[0] + "px');" +
            "document.documentElement.style.setProperty('--mu-inset-top','" + inp[1] + "px');" +
            "document.documentElement.style.setProperty('--mu-inset-right','" + inp[2] + "px');" +
            "document.documentElement.style.setProperty('--mu-inset-bottom','" + inp[3] + "px');", null);
        // Até o Android 10, com tamanho de tela, o foco usa o teclado nativo.
        if (Build.VERSION.SDK_INT <= 29 && renderer.m_useScreenSize)
            v.evaluateJavascript("window.__muKbNative=1;", null);
        // Shim que encaminha o foco dos campos de texto para o teclado do app.
        v.evaluateJavascript("(function(){  if (window.__muKbInit) return; window.__muKbInit = 1;  window.__muKbEl = null; window.__muKbActive = false;  function isField(t){    if(!t) return false;    if(t.tagName==='TEXTAREA') return true;    if(t.tagName!=='INPUT') return false;    var ty=(t.type||'text').toLowerCase();    return ty==='text'||ty==='password'||ty==='email'||ty==='search'||ty==='tel'||ty==='number'||ty==='url';  }  function modeOf(t){    var ty=(t.type||'text').toLowerCase();    var im=(t.inputMode||t.getAttribute('inputmode')||'').toLowerCase();    if(ty==='email') return 2;    if(ty==='number'||ty==='tel'||im==='numeric'||im==='tel'||im==='decimal') return 1;    return 0;  }  function actionOf(t){    if(t.getAttribute('data-mu-kb-action')==='send') return 1;    var f=t.form; if(f&&f.querySelector('[type=submit]')) return 0;    return 0;  }  function suggestOf(t){    var ty=(t.type||'text').toLowerCase();    if(ty==='password') return false;    var ac=(t.getAttribute('autocorrect')||'').toLowerCase();    var sp=t.getAttribute('spellcheck');    if(ac==='off') return false;    if(sp==='false') return false;    return true;  }  window.__muKbOpen = function(t){    if(!isField(t)) return;    if(window.__muKbNative){ try{ window.gameAPI.kbNativeFocus(); }catch(e){} return; }    var prev = window.__muKbEl;    if(prev && prev !== t){      try{ if(!prev.__muKbWasRO) prev.removeAttribute('readonly'); }catch(e){}    }    try{ t.__muKbWasRO = t.hasAttribute('readonly'); }catch(e){ t.__muKbWasRO=false; }    window.__muKbEl = t; window.__muKbActive = true;    var ty=(t.type||'text').toLowerCase();    var ml = t.maxLength; if(!(ml>0)) ml=0;    var ss=0, se=0;    try{ ss=t.selectionStart; se=t.selectionEnd; }catch(e){ ss=-1; se=-1; }    if(ss===null||ss===undefined) ss=-1;    if(se===null||se===undefined) se=-1;    var d={ id:(t.id||''), value:(t.value||''), selStart:ss, selEnd:se,           max:ml, mode:modeOf(t), pw:(ty==='password'),           suggest:suggestOf(t), alnum:!!t.getAttribute('data-mu-kb-alnum'),           action:actionOf(t), hint:(t.placeholder||'') };    try{ t.setAttribute('readonly','readonly'); }catch(e){}    try{ window.gameAPI.showKeyboardEx(JSON.stringify(d)); }catch(e){}  };  window.__muKbSet = function(v){    var t=window.__muKbEl; if(!t) return;    if(t.value===v) return;    try{ t.removeAttribute('readonly'); }catch(e){}    t.value=v;    try{ t.setAttribute('readonly','readonly'); }catch(e){}    try{ t.dispatchEvent(new Event('input',{bubbles:true})); }catch(e){}  };  window.__muKbSubmit = function(){    var t=window.__muKbEl; if(!t) return;    try{ t.removeAttribute('readonly'); }catch(e){}    try{ t.dispatchEvent(new Event('change',{bubbles:true})); }catch(e){}    var k=null;    try{ k=new KeyboardEvent('keydown',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true,cancelable:true}); }catch(e){}    var handled=false;    if(k){ handled = !t.dispatchEvent(k); }    if(!handled && t.form && typeof t.form.requestSubmit==='function'){      try{ t.form.requestSubmit(); }catch(e){}    }  };  window.__muKbEnd = function(){    var t=window.__muKbEl;    window.__muKbActive=false; window.__muKbEl=null;    if(!t) return;    try{ if(!t.__muKbWasRO) t.removeAttribute('readonly'); }catch(e){}    try{ t.blur(); }catch(e){}  };  document.addEventListener('focusin', function(e){    if(isField(e.target)) window.__muKbOpen(e.target);  }, true);  window.addEventListener('pagehide', function(){    try{ if(window.__muKbEnd) window.__muKbEnd(); }catch(e){}  });})()", null);
        // The shim above installs once per document, guarded by __muKbInit. Focus on a text-like
        // input or textarea makes the field readonly, so the system keyboard stays closed, and
        // sends its descriptor to showKeyboardEx; with __muKbNative set it calls kbNativeFocus
        // instead. __muKbSet writes the value and fires input, __muKbSubmit fires change and an
        // Enter keydown and calls requestSubmit if nothing cancelled it, and __muKbEnd restores
        // the original readonly state and blurs the field.
        Log.d("MobileWebRenderer", "Page ready, keyboard bar shim injected");
    }

    @Override
    @TargetApi(26)
    public boolean onRenderProcessGone(WebView view,
            RenderProcessGoneDetail detail) {
        // A null detail counts as a kill, not a crash.
        boolean crash = detail != null && detail.didCrash();
        Log.e("MobileWebRenderer",
            "onRenderProcessGone didCrash=" + crash + " url=" + renderer.m_lastUrl +
            " — recriando a WebView");
        // If m_lastUrl is null the base URL is used. String.valueOf turns a null base into the
        // text "null".
        final String urlBeacon = renderer.m_lastUrl != null
            ? renderer.m_lastUrl : String.valueOf(renderer.m_lastBaseUrl);
        // elapsedRealtime keeps counting during deep sleep, so the 90 s window follows real time.
        long agora = SystemClock.elapsedRealtime();
        int seguidas;
        synchronized (MobileWebRenderer.class) {
            // A contagem de quedas seguidas zera após 90 s sem queda.
            if (agora - MobileWebRenderer.s_goneUltimaMs > 90000)
                MobileWebRenderer.s_goneSeguidas = 0;
            MobileWebRenderer.s_goneUltimaMs = agora;
            // Example: losses at 0 s and 40 s count 2, and another at 200 s resets the count to 1.
            seguidas = ++MobileWebRenderer.s_goneSeguidas;
        }
        // Refreshes s_liteUi from the preferences before it is tested and reported.
        renderer.lerModoLeve();
        // Quedas seguidas em página com vídeo, com o app na frente: liga o modo leve.
        if (seguidas >= 2
                && MobileWebRenderer.paginaComVideo(urlBeacon)
                && MobileWebRenderer.appNaFrente()) {
            // Needs two losses in a row on a bundled page while the app is in front, so kills in
            // the background never trigger it; the setting persists into later launches.
            renderer.ligarModoLeve();
        }

        // A beacon failure is swallowed so reporting can never stop the rebuild below.
        try {
            // The reason is a crash or, otherwise, the OOM label, and memoriaAgora appends free
            // memory.
            AssetUpdater.sendBeacon("webview-gone", (crash ? "renderer-crash" : "renderer-killed-oom") + " url=" + urlBeacon,
                "overlay=" + renderer.m_useOverlayMode +
                " screenSize=" + renderer.m_useScreenSize +
                " visible=" + renderer.m_overlayVisibleRequested +
                " seguidas=" + seguidas +
                " lite=" + (MobileWebRenderer.s_liteUi ? 1 : 0) +
                renderer.memoriaAgora());
        } catch (Throwable ignored) {}
        // Reconstrói a WebView a partir do último conteúdo conhecido,
        // repostando na UI thread para sair de dentro da callback.
        if (view == renderer.m_webView) {
            // These values are read before destroy() so the rebuild task holds its own copy of the
            // last content.
            final String reloadUrl = renderer.m_lastUrl;
            final String reloadHtml = renderer.m_lastHtml;
            final String reloadBase = renderer.m_lastBaseUrl;
            // Stays false if the native call throws; the rebuild task receives it with the saved
            // content.
            boolean wasVisible = false;
            try { wasVisible = MobileWebRenderer.nativeShouldBeVisible(); } catch (Throwable t) {}
            // m_pageLoaded is now false, so executeJS calls during the delay wait in m_pendingJS
            // until a page finishes again.
            renderer.destroy();
            // Atraso crescente com as quedas seguidas, até 5 s.
            // The delay grows with consecutive crashes: 1 crash waits 0 ms, 2 wait 1000 ms, 3 wait
            // 2000 ms, and 6 or more wait 5000 ms.
            renderer.m_uiHandler.postDelayed(new WebViewRebuildTask(this, reloadUrl, reloadHtml, reloadBase, wasVisible),
                Math.min((seguidas - 1) * 1000L, 5000L));
        }
        // true = não derruba o app.
        return true;
    }

    /**
     * WebView calls this on a background thread, which is why both caches are locked; a null
     * return leaves the load to WebView.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        final String PREFIX_ASSET  = "file:///android_asset/";
        // Modo leve: vídeos da interface respondem 404.
        if (MobileWebRenderer.s_liteUi && url.startsWith(PREFIX_ASSET + "ui/")
                && (url.endsWith(".mp4") || url.endsWith(".webm")))
            return new WebResourceResponse("text/plain", null, 404, "Not Found", null,
                new ByteArrayInputStream(new byte[0]));
        // Assets do bundle: primeiro a versão cifrada, depois o arquivo em claro atualizado.
        if (url.startsWith(PREFIX_ASSET)) {
            String gamePath = url.substring(PREFIX_ASSET.length());
            String fsPath   = gamePath.replace("/", File.separator);
            // Updated files sit under filesDir/assets, at the same relative paths as the assets.
            File assetsDir = new File(renderer.m_activity.getFilesDir() + File.separator + "assets");
            // Null means no encrypted version; that answer is cached too.
            String encPath = encryptedPathCached(gamePath);
            if (encPath != null) {
                // The encrypted path is relative to assetsDir.
                File f = new File(assetsDir, encPath.replace("/", File.separator));
                if (f.exists()) {
                    byte[] buf = decryptCached(f, gamePath);
                    // If decryption returns null, the plaintext patched file is tried next.
                    if (buf != null)
                        return buildResponse(url, buf, request);
                }
            }
            // Plain updated file at the asset's own relative path; if it is absent too, WebView
            // loads the bundled asset itself.
            File patched = new File(assetsDir, fsPath);
            if (patched.exists()) {
                try {
                    Log.d("MobileWebRenderer", "shouldInterceptRequest: serving patched file " + patched);
                    return buildFileResponse(url, patched, request);
                } catch (Throwable t) {
                    Log.w("MobileWebRenderer", "shouldInterceptRequest: failed to open " + patched, t);
                    // Returning null here and at the end lets WebView load the URL itself.
                    return null;
                }
            }
        }
        // URLs outside the asset prefix always pass through untouched.
        return null;
    }
}
