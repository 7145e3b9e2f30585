/*
 * Holds a tab's WebView and WaPageEngine for its WaPage. The page is fixed at construction, while
 * the WebView and engine are set later and stay null until then.
 */
package pro.webarchive.core.browser;

import android.webkit.WebView;

public class WaPageContent {

    private WaPage waPage;
    private WebView webView;
    private WaPageEngine waPageEngine;

    public WaPageContent(WaPage waPage) {
        this.waPage = waPage;
    }

    public WaPage getWaPage() {
        return waPage;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public WaPageEngine getWaPageEngine() {
        return waPageEngine;
    }

    public void setWaPageEngine(WaPageEngine waPageEngine) {
        this.waPageEngine = waPageEngine;
    }
}
