/*
 * Runs one HTTP exchange over a connection supplied by a subclass and returns the response body as
 * a string. performRequest copies the request's headers onto the connection, gzips a POST body
 * when the request asks for it, and adds fixed headers. It then writes the body and reads a 2xx
 * response line by line, unzipping it when the server marks it gzip. The outcome stays in
 * statusCode, which callers read after the call: the HTTP code when a response arrives, or a
 * negative code naming the kind of failure. Any non-2xx answer or failure yields an empty string.
 */
package com.norvabex.sspsdk.net;

import android.support.annotation.NonNull;

import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

abstract class AbstractHttpConnection {
    URL url;
    /**
     * Stays -1 until an outcome is recorded; subclasses set -5 when opening fails, and
     * performRequest otherwise overwrites it with the HTTP code or a negative failure code.
     */
    protected int statusCode = -1;

    /**
     * May return null; performRequest then returns an empty string and leaves statusCode as the
     * subclass set it.
     */
    protected abstract HttpURLConnection getConnection();

    @NonNull
    String performRequest(final Request request, int timeoutMillis) {
        OutputStream output = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        byte[] body = null;
        conn = getConnection();
        if (conn == null) {
            return "";
        }
        // One value bounds both connecting and each read, so with 10000 an attempt can wait up to
        // 10 s to connect and up to 10 s for each read.
        conn.setConnectTimeout(timeoutMillis);
        conn.setReadTimeout(timeoutMillis);

        // Caller headers are applied first, so the fixed headers set below replace any caller
        // value under the same name.
        if (request.headers != null && !request.headers.isEmpty()) {
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        body = request.body;

        // httpMethod must not be null, because this check runs outside the
        // try.
        if (request.httpMethod.equals("POST")) {
            conn.setDoOutput(true);

            // Compress the body; on failure the uncompressed body is sent.
            if (request.compressed) {
                ByteArrayOutputStream bos = null;
                GZIPOutputStream gos = null;
                try {
                    byte[] data = request.body;
                    bos = new ByteArrayOutputStream();
                    gos = new GZIPOutputStream(bos);

                    gos.write(data);
                    gos.flush();
                    // The stream is closed before toByteArray so the gzip trailer lands in bos;
                    // gos is then nulled so the finally block does not close it twice.
                    gos.close();
                    gos = null;
                    body = bos.toByteArray();
                    conn.setRequestProperty("Content-Encoding", "gzip");
                } catch (Exception e) {
                    body = request.body;
                } finally {
                    if (gos != null) {
                        try {
                            gos.close();
                        } catch (Exception e) {
                            Logger.logError("ssp_sdk", "ssp_connection", e);
                        }
                    }
                }
            }
            // Uses the size actually sent, the compressed size when gzip succeeded; a POST needs a
            // non-null body because its length is read here, outside the try.
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));
            conn.setRequestProperty("Content-Type", request.contentType);
        }
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        // Because gzip is requested, the reader below checks Content-Encoding before decoding.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("User-Agent", DeviceInfo.getInstance().getUserAgent());
        conn.setRequestProperty("accept", "*/*");
        conn.setRequestProperty("connection", "Keep-Alive");

        String httpMethod = request.httpMethod;
        try {
            conn = this.getConnection();
            if (conn == null) {
                return "";
            }
            // Set inside the try so an unknown method ends as a ProtocolException and code -3.
            conn.setRequestMethod(httpMethod);
            // Only POST writes a body; an empty or null body writes nothing.
            if (body != null && body.length > 0) {
                if (httpMethod.equals("POST")) {
                    output = conn.getOutputStream();
                    output.write(body);
                    output.flush();
                }
            }
            // Codes outside 200–299 skip the read and fall through to the empty return, with the
            // code kept for callers.
            statusCode = conn.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                inputStream = conn.getInputStream();
                String encoding = conn.getContentEncoding();
                conn.getContentType();
                conn.getHeaderField("content-length");

                // Only an exact "gzip" value is unzipped; any other or missing encoding is read as
                // plain UTF-8.
                if ("gzip".equals(encoding)) {
                    reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream), "UTF-8"));
                } else {
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                }

                String l;
                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks, so a body "a\nb" comes back as "ab".
                while ((l = reader.readLine()) != null) {
                    builder.append(l);
                }
                return builder.toString();
            }
        } catch (UnsupportedEncodingException e) {
            statusCode = -2;
        } catch (ProtocolException e) {
            statusCode = -3;
        } catch (SSLException e) {
            statusCode = -6;
        } catch (SocketTimeoutException e) {
            statusCode = -4;
        } catch (IOException e) {
            statusCode = -5;
        } catch (Throwable e) {
            statusCode = -7;
            Logger.logError("ssp_sdk", "ssp_connection", e);
        } finally {
            // Runs on every path, including the returns inside the try, so each opened stream is
            // closed.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.logError("ssp_sdk", "ssp_connection", e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.logError("ssp_sdk", "ssp_connection", e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.logError("ssp_sdk", "ssp_connection", e);
                }
            }
        }
        // Reached on a non-2xx code or after any caught failure.
        return "";
    }
}
