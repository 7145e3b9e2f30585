/*
 * Runs an Executable's code in a WebView by loading it as a javascript: URL inside an immediately
 * invoked function, so its top-level variables stay local to that call.
 */
package pro.webarchive.core.scriptEngile;

import android.util.Base64;
import android.webkit.WebView;

public class WaScriptExecutor {
    /**
     * NO_WRAP keeps the Base64 text on one line so it fits inside a single-quoted JavaScript
     * literal.
     */
    private String toBase64(String scriptCode) {
        return Base64.encodeToString(scriptCode.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Builds JavaScript that polls every 100 ms until head or body exists, then appends a script
     * element holding window.atob of the Base64 code; a non-empty scriptId already present in the
     * page stops the insert, and a null id becomes empty so that check is skipped.
     */
    private String getScriptCodeAppender(String scriptCode, String scriptId) {
        if (scriptId == null) scriptId = "";
        return "   var insertEl = function() {" +
                "       var parent = document.querySelector('head,body');" +
                "       if (!parent) {setTimeout(function(){insertEl();},100);return;}" +
                "       var script = document.createElement('script');" +
                "       script.type = 'text/javascript';" +
                "       script.id='" + scriptId + "';" +
                "       script.textContent = window.atob('" + scriptCode + "');" +
                "       if ('" + scriptId + "' && document.getElementById('" + scriptId + "')) return; " +
                "       parent.appendChild(script)" +
                "   };" +
                "   insertEl();";
    }


    public WaScriptExecutor() {
    }

    public void execute(WebView webView, Executable scriptBatch) {
        webView.loadUrl("javascript:(function(){" + scriptBatch.getCode() + "})();");
    }
}
