/*
 * HTTPS connection source: the constructor opens an HttpsURLConnection to the URL and, on I/O
 * failure, logs it, leaves the connection null and sets statusCode -5, which performRequest keeps
 * while returning an empty string.
 */
package com.norvabex.sspsdk.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import com.norvabex.sspsdk.util.Logger;

class HttpsConnection extends AbstractHttpConnection {
    private HttpsURLConnection connection = null;

    HttpsConnection(String urlpath) {
        try {
            url = new URL(urlpath);
            connection = (HttpsURLConnection) url.openConnection();
        } catch (IOException e) {
            statusCode = -5;
            connection = null;
            Logger.logException("HTTPSConnection err", e);
        }
    }

    @Override
    protected HttpURLConnection getConnection() {
        return connection;
    }

}
