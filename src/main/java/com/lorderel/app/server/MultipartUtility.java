/*
 * Builds a multipart POST body on an HttpsURLConnection that the caller supplies. The constructor
 * sets up the request and opens the output stream, addFormField and addFilePart each write one
 * part, and finish writes the closing boundary. Calls must come in that order: the headers are
 * fixed once the stream is open, and nothing can be written after finish closes the writer. Text
 * goes through the UTF-8 PrintWriter while file bytes go straight to the same stream, so the
 * writer is flushed before every raw write to keep the two in order.
 */
package com.lorderel.app.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Writes a multipart/form-data request body on an https connection. The response is left to the
 * caller, which reads it from the connection after finish().
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    private static final String CHARSET = "UTF-8";

    private final String boundary;
    private HttpsURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    private volatile boolean canceled = false;

    /**
     * Sets up the connection for a multipart POST and opens its output stream.
     *
     * @param connection the connection to send the request on
     * @throws IOException
     */
    public MultipartUtility(HttpsURLConnection connection) throws IOException {
        this.connection = connection;
        // Built from the current time in milliseconds between === marks. Each part starts with
        // "--" plus this string, and the body ends with it followed by "--".
        boundary = "===" + System.currentTimeMillis() + "===";

        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // Opening the output stream fixes the request headers, so they are all set above first.
        outputStream = connection.getOutputStream();
        // autoFlush acts only on println, printf and format, so the append calls below need their
        // explicit flush.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, CHARSET), true);
    }

    /**
     * Adds a form field. A null value is sent empty.
     */
    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + CHARSET).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value == null ? "" : value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds a file upload part. Copying stops when the upload is canceled.
     *
     * @param fieldName  name of the form field
     * @param uploadFile the file to upload
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // Guessed from the file extension. An unknown extension gives null, and the part is then
        // labelled application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);

        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        writer.append("Content-Type: " + (contentType == null ? "application/octet-stream" : contentType)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The header text must be flushed before raw bytes go to outputStream, or it could land
        // after them.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // canceled is volatile and is checked before each 4096-byte read, so a cancel from
            // another thread stops the copy after the current chunk.
            while (!canceled && (bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            // The file is closed even when a write to the connection throws.
            inputStream.close();
        }

        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Writes the closing boundary and flushes the body. The response is not read here.
     */
    public void finish() {
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.flush();
        // Closing the PrintWriter also closes outputStream, so no part can be added after this.
        writer.close();
    }

    /**
     * Stops the upload and drops the connection.
     */
    public void cancel() {
        canceled = true;
        connection.disconnect();
    }
}
