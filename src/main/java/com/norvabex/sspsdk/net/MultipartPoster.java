/*
 * Sends a MultipartForm as a multipart/form-data POST and returns the response body as text.
 * postMultipart opens the connection and hands one buffered stream and one random boundary first
 * to writeFileParts, then to writeFormFields, then writes the closing delimiter. After the call,
 * errorCode holds the HTTP status, or -7 if an exception occurred. The returned string is empty
 * unless the server answered 200.
 */
package com.norvabex.sspsdk.net;

import android.os.Build;

import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MultipartPoster {
    private static final byte[] PARAM_SEPARATOR = new byte[] {(byte) ';', (byte) ' '};
    private static final byte[] CRLF = new byte[] {(byte) '\r', (byte) '\n'};
    private static final byte[] BOUNDARY_PREFIX = new byte[] {(byte) '-', (byte) '-'};
    private static final byte[] QUOTE = new byte[] {(byte) '"'};
    private static final byte[] FORM_DISPOSITION_HEADER =
            "Content-Disposition: form-data; name=\"".getBytes();
    private static final byte[] OCTET_STREAM_HEADER =
            "Content-Type: application/octet-stream".getBytes();
    private static final byte[] FILENAME_PARAM = "filename=".getBytes();

    /**
     * Stays -1 until postMultipart runs; afterwards it holds the status code of the last call, or
     * -7 if that call threw.
     */
    protected int errorCode = -1;

    /*
     * form field.
     */
    private void writeFormFields(BufferedOutputStream stream, byte[] boundaryBytes,
            Map<String, String> params) throws Exception {
        if (params == null || params.size() <= 0) {
            // No form fields to write
            return;
        }
        // For boundary "b" and name "n", each non-empty field is written as --b CRLF,
        // Content-Disposition: form-data; name="n", two CRLFs, the value, CRLF; names and values
        // use the platform default charset.
        for (String name : params.keySet()) {
            String value = params.get(name);
            if (value == null || value.length() == 0) {
                // Skip this key/value pair if it's blank
                continue;
            }

            // Write boundary
            stream.write(BOUNDARY_PREFIX);
            stream.write(boundaryBytes);
            stream.write(CRLF);

            // Write form disposition header field
            stream.write(FORM_DISPOSITION_HEADER);
            stream.write(name.getBytes());
            stream.write(QUOTE);

            // Write headers/value separator
            stream.write(CRLF);
            stream.write(CRLF);

            // Write value and end of current form part
            stream.write(value.getBytes());
            stream.write(CRLF);
            stream.flush();
        }
    }

    /*
     * multi file.
     */
    private void writeFileParts(BufferedOutputStream stream, byte[] boundaryBytes,
            List<MultipartForm.FilePart> fileParts) throws Exception {
        if (fileParts == null || fileParts.size() <= 0) {
            // No file parts to write
            return;
        }
        for (MultipartForm.FilePart filePart : fileParts) {
            File file = filePart.file;
            // Null, missing or zero-length files are skipped without writing any part, so the
            // request can carry fewer files than the form holds.
            if (file == null || !file.exists() || file.length() <= 0) {
                continue;
            }
            // Write boundary
            stream.write(BOUNDARY_PREFIX);
            stream.write(boundaryBytes);
            stream.write(CRLF);

            // Write form disposition header field
            stream.write(FORM_DISPOSITION_HEADER);
            stream.write(filePart.name.getBytes());
            stream.write(QUOTE);
            // The name's closing quote is followed by "; " so the filename parameter stays on the
            // same Content-Disposition line.
            stream.write(PARAM_SEPARATOR);

            // Write filename parameter
            stream.write(FILENAME_PARAM);
            stream.write(QUOTE);
            stream.write(filePart.fileName.getBytes());
            stream.write(QUOTE);
            stream.write(CRLF);

            // Write content-type header
            stream.write(OCTET_STREAM_HEADER);
            stream.write(CRLF);

            // Write headers/value separator
            stream.write(CRLF);

            // Write file content
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // try-with-resources needs KitKat on Android, so older versions open and close the
                // file stream by hand in finally; both branches copy in 4096-byte chunks and log
                // read errors instead of rethrowing them.
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(file);
                    final byte[] buffer = new byte[4096];
                    for (int i; (i = fileInputStream.read(buffer)) != -1;) {
                        stream.write(buffer, 0, i);
                    }
                } catch (Exception e) {
                    Logger.logError("ssp_sdk", "ssp_multi_post", e);
                } finally {
                    // Close the input stream.
                    try {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                    } catch (IOException e) {
                        Logger.logError("ssp_sdk", "ssp_multi_post", e);
                    }
                }
            } else {
                // Automatically close the resource
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    final byte[] buffer = new byte[4096];
                    for (int i; (i = fileInputStream.read(buffer)) != -1;) {
                        stream.write(buffer, 0, i);
                    }
                } catch (Exception e) {
                    Logger.logError("ssp_sdk", "ssp_multi_post", e);
                }
            }
            // This CRLF ends the part's content, so the next part's boundary line, or the closing
            // delimiter, starts on a fresh line.
            stream.write(CRLF);
            stream.flush();
        }
    }

    /*
     * multipart form.
     */
    public String postMultipart(final String url, final MultipartForm form) {
        String resp = "";
        BufferedOutputStream bufStream = null;
        OutputStream out = null;
        InputStream in = null;

        try {
            // Generate a one-time-use boundary
            String boundary = UUID.randomUUID().toString();
            // A random UUID serves as the boundary so it is unlikely to occur inside file bytes or
            // field values; the same bytes must appear in the Content-Type header and in every
            // delimiter.
            byte[] boundaryBytes = boundary.getBytes();

            // Initialize HTTP for the Multipart POST
            URL endpointUrl = new URL(url);
            HttpURLConnection urlCon = (HttpURLConnection) endpointUrl.openConnection();
            urlCon.setUseCaches(false);
            urlCon.setDoOutput(true);
            urlCon.setDoInput(true);
            urlCon.setConnectTimeout(10000);
            urlCon.setRequestProperty("Host", endpointUrl.getHost());
            urlCon.setRequestProperty("User-Agent", DeviceInfo.getInstance().getUserAgent());
            urlCon.setRequestProperty("connection", "Keep-Alive");
            urlCon.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            // Start content wrapper:
            out = urlCon.getOutputStream();
            // Every header has to be set before getOutputStream, the line above, starts the
            // request; the buffer gathers the many small writes each part makes.
            bufStream = new BufferedOutputStream(out);

            // Write file part(multi)
            writeFileParts(bufStream, boundaryBytes, form.getFiles());

            // Write form field(parameter)
            writeFormFields(bufStream, boundaryBytes, form.getParams());

            // Write the multipart request tail(final).
            bufStream.write(BOUNDARY_PREFIX);
            // The closing delimiter has "--" on both sides of the boundary, for example --b--
            // CRLF; without it the body is not a complete multipart message.
            bufStream.write(boundaryBytes);
            bufStream.write(BOUNDARY_PREFIX);
            bufStream.write(CRLF);
            bufStream.flush();

            // Connect.
            errorCode = urlCon.getResponseCode();
            // getResponseCode finishes sending the body and waits for the status line; any status
            // other than 200 leaves resp empty, with the code still stored in errorCode.
            if (errorCode == HttpURLConnection.HTTP_OK) { // 200 OK
                // Read response from server.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                in = urlCon.getInputStream();
                for (int i; (i = in.read(buffer)) != -1;) {
                    baos.write(buffer, 0, i);
                }
                // ByteArrayOutputStream.toString decodes the collected bytes with the platform
                // default charset.
                resp = baos.toString();

                // Close connection
                urlCon.disconnect();
            }

        } catch (Exception e) {
            // -7 covers every exception in the try, such as a malformed URL, a failed connection
            // or a write error, and replaces any status already stored.
            errorCode = -7;
            Logger.logError("ssp_sdk", "ssp_multi_post", e);
        } finally {
            // Close the output stream.
            try {
                // The buffered and raw output streams and the input stream are each closed in
                // their own try, so a failure closing one still lets the others close.
                if (bufStream != null) {
                    bufStream.close();
                }
            } catch (IOException ioe) {
                Logger.logError("ssp_sdk", "ssp_multi_post", ioe);
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                Logger.logError("ssp_sdk", "ssp_multi_post", ioe);
            }

            // Close the input stream.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                Logger.logError("ssp_sdk", "ssp_multi_post", ioe);
            }
        }
        return resp;
    }
}
