/*
 * Builds share links for social networks: each enum constant holds a URL template with a {url}
 * placeholder that getSharerUrl fills with the page address, URL-encoded as UTF-8. The lazily
 * created singleton holds no state.
 */
package pro.webarchive.social;

import android.support.annotation.Nullable;

import java.net.URLEncoder;

public class WaSharer {

    private WaSharer() {
    }

    private static WaSharer instance;

    public static WaSharer getInstance() {
        if (instance == null) instance = new WaSharer();
        return instance;
    }

    public enum SOCIAL_NETWORK {
        VK("http://m.vk.com/share.php?url={url}"), FB("https://m.facebook.com/sharer.php?u={url}"),
        OK("http://connect.ok.ru/dk?st.cmd=WidgetSharePreview&st.shareUrl={url}"),
        TW("https://twitter.com/intent/tweet?url={url}"), GP("https://plus.google.com/share?url={url}");
        private String socUrl;

        private SOCIAL_NETWORK(String socUrl) {
            this.socUrl = socUrl;
        }

        @Nullable
        public String getSharerUrl(final String url) {
            String sharerUrl = null;
            try {
                sharerUrl = socUrl.replace("{url}", URLEncoder.encode(url, "UTF-8"));
            } catch (Exception e) {
            }
            return sharerUrl;
        }
    }
}
