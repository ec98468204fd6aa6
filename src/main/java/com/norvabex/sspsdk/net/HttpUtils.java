package com.norvabex.sspsdk.net;

import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HttpUtils {

    /**
     * Open a http connection.
     *
     * @param url the url to connect
     * @param method the Http request method
     * @param timeout Timeout in milliseconds to be used
     * @param header the request headers
     * @return the HttpURLConnection opened, or null if the url is empty or no connection could be opened.
     */
    public static HttpURLConnection openConnection(String url, String method, int timeout,
            Map<String, String> header) {
        // A null or empty url returns null before any TLS default is changed.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Timeout close to zero as a timeout of zero is interpreted as an
        // infinite timeout. The connection will then block until established
        // or an error occurs.
        if (timeout < 300) {
            // For example, 0 or 100 becomes 300. Only the connect timeout uses this value.
            timeout = 300;
        }
        HttpURLConnection connection = null;
        try {
            URL httpUrl = new URL(url);
            if ("https".equals(httpUrl.getProtocol())) {
                // These defaults apply to the whole process, so every later HttpsURLConnection
                // uses them too. They are set before openConnection because a connection takes the
                // defaults when it is created.
                HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            }
            // Keeps scheme, host and any port, so a Location path can be resolved against it.
            String host = httpUrl.getProtocol() + "://" + httpUrl.getAuthority();
            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", DeviceInfo.getInstance().getUserAgent());
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Redirects are followed by hand below, so a Location path can be resolved and the
            // same headers sent again.
            connection.setInstanceFollowRedirects(false);
            if (header != null && !header.isEmpty()) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            connection.connect();
            // Here perform redirection by self.
            final int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                // The caller gets an already connected connection and must disconnect it.
                return connection;
            } else if (responseCode >= 300 && responseCode < 400) {
                String location = connection.getHeaderField("Location");
                // Only a Location starting with "/" is joined to host. Any other form is used as
                // given.
                if (location.startsWith("/")) {
                    // relative redirect response
                    location = host + location;
                }
                // Redirects go through the three-argument overload, so every hop uses 5000 ms
                // whatever timeout was passed in.
                connection = openConnection(location, method, header);
                return connection;
            }
        } catch (Throwable e) {
            Logger.logError("ssp_HttpUtils", "getConnection: ", e);
        }
        // A status outside 200–399, or an exception after opening, still returns the connection
        // rather than null.
        return connection;
    }

    /**
     * Open a http connection.
     *
     * @param url the url to connect
     * @param method the Http request method
     * @param header the request headers
     * @return the HttpURLConnection opened, or null if the url is empty or no connection could be opened.
     */
    @Nullable
    public static HttpURLConnection openConnection(String url, String method,
            Map<String, String> header) {
        return openConnection(url, method, 5000, header);
    }

}
