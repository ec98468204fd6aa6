/*
 * Plain-HTTP connection source: the constructor opens a connection to the URL and, on failure,
 * leaves it null with statusCode -5, so performRequest returns an empty string.
 */
package com.norvabex.sspsdk.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpConnection extends AbstractHttpConnection {
    private HttpURLConnection connection = null;

    HttpConnection(String urlpath) {
        try {
            url = new URL(urlpath);
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            connection = null;
            statusCode = -5;
            e.printStackTrace();
        }
    }

    @Override
    protected HttpURLConnection getConnection() {
        return connection;
    }
}
