/*
 * Builds and sends the multipart POST body by hand on this worker thread. writeField writes each
 * text part and copy streams each file, then the closing boundary follows. The status and reply
 * are read only after the body is closed. The success and failure paths both hand their result to
 * a Handler bound to the main looper, so the callback methods run only on the main thread.
 */
package app.config;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

import app.api.ResultCallback;

/**
 * Sends a support ticket as a multipart form (email, subject, description, tag, ucc and the
 * attached files) on its own thread. The reply text reaches the callback on the main thread as
 * {"data": reply}; a failure or an HTTP error status reaches onError with the error text.
 */
public class TicketUploadThread extends Thread {
    /**
     * Every part opens with "--" and this value, and the body ends with it followed by "--". It
     * has to match the boundary named in the Content-Type header set in run.
     */
    public static final String BOUNDARY = "----TicketBoundary";

    public final String url, email, subject, description, tag, ucc;
    public final ArrayList<File> files;
    public final ResultCallback callback;

    public TicketUploadThread(String url, String email, String subject, String description, String tag,
                              String ucc, ArrayList<File> files, ResultCallback callback) {
        this.url = url;
        this.email = email;
        this.subject = subject;
        this.description = description;
        this.tag = tag;
        this.ucc = ucc;
        this.files = files;
        this.callback = callback;
    }

    @Override
    public void run() {
        // It is created before the try so that the catch path can also post to the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            writeField(out, "email", email);
            writeField(out, "subject", subject);
            writeField(out, "description", description);
            writeField(out, "tag", tag);
            writeField(out, "ucc", ucc);
            if (files != null) {
                for (File file : files) {
                    // Every file is sent under the same field name. The part header goes through
                    // writeBytes, which keeps only the low byte of each char of the file name.
                    out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"attachments[]\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    FileInputStream fileIn = new FileInputStream(file);
                    try {
                        copy(fileIn, out);
                    } finally {
                        fileIn.close();
                    }
                    out.writeBytes("\r\n");
                }
            }
            out.writeBytes("--" + BOUNDARY + "--\r\n");
            out.close();
            // The whole body has been written and closed by this point. getResponseCode then waits
            // for the server's status.
            int status = conn.getResponseCode();
            // Only 2xx counts as success. Any other status reads getErrorStream, which can be
            // null, so reply may stay empty; a 500 with no body gives the error "500 - ".
            boolean ok = status >= 200 && status < 300;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) copy(in, body);
            final String reply = body.toString("UTF-8");
            final String error = status + " - " + reply;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        try {
                            // The reply is wrapped as plain text, not parsed. A JSONException from
                            // put is passed on to onError.
                            callback.onResponse(new JSONObject().put("data", reply));
                        } catch (Exception e) {
                            callback.onError(e.toString());
                        }
                    } else {
                        callback.onError(error);
                    }
                }
            });
        } catch (final Exception e) {
            // This catches failures up to the post, such as a connection error or a file read
            // error. An exception thrown later inside the posted runnable is not caught here.
            e.printStackTrace();
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e.toString());
                }
            });
        }
    }

    public static void writeField(DataOutputStream out, String name, String value) throws java.io.IOException {
        out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        // A null value becomes an empty part. Values are written as UTF-8 bytes, while part
        // headers use writeBytes.
        out.write((value == null ? "" : value).getBytes("UTF-8"));
        out.writeBytes("\r\n");
    }

    public static void copy(InputStream in, java.io.OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        // The input is closed only when the end is reached. It is not closed if read or write
        // throws, which is why run also closes the file in finally.
        in.close();
    }
}
