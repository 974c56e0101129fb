package testsupport;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/** A WebView's request for a page or for one of its images, as a WebViewClient gets it. */
public final class WebRequests {
    private WebRequests() {
    }

    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
