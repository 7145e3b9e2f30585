/*
 * Supplies JavaScript source text that a WebView can run.
 */
package pro.webarchive.core.scriptEngile;

public interface Executable {
    String getCode();
}
