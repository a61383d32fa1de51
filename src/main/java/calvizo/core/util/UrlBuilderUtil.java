/*
 * Builds a URL by appending query parameters to a base URL. Each name and value is form-encoded,
 * and the builder keeps track of whether '?' or '&' comes next.
 */
package calvizo.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlBuilderUtil {

    private final StringBuilder mUrl;
    private boolean mHasQuery;

    private UrlBuilderUtil(String baseUrl) {
        mUrl = new StringBuilder(baseUrl);
        // A base that already has a query makes the first appended parameter use '&'.
        mHasQuery = baseUrl.indexOf('?') >= 0;
    }

    public static UrlBuilderUtil build(String baseUrl) {
        return new UrlBuilderUtil(baseUrl);
    }

    /**
     * Adds name=value to the query, the value URL-encoded as UTF-8; null is sent as "".
     */
    public UrlBuilderUtil append(String name, String value) {
        // For example, build("/p").append("q", "a b").append("n", null) gives "/p?q=a+b&n=",
        // because URLEncoder writes a space as '+'.
        mUrl.append(mHasQuery ? '&' : '?').append(encode(name)).append('=').append(encode(value == null ? "" : value));
        mHasQuery = true;
        return this;
    }

    public String toUrlString() {
        return mUrl.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
