/*
 * Transfers files over HTTP or HTTPS. Parts added with formAddBuffer or formAddFile build up an
 * in-memory multipart body that postForm sends, and downloadFile streams a response into the
 * param's file. Both paths get their connection from open, which picks the HTTPS handler and its
 * trusted certificate, and pass the bytes through copy, which reports progress. Failures go
 * through fail into errNo/errMsg, which stay set on the instance.
 */
package cn.com.brivotia.mobile.android.net;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * One file transfer to the server of an InfosecHttpParam: a download to the param's file, or a
 * multipart form post of the parts added before. Progress is reported while the bytes move; a
 * failure leaves its number (the HTTP status, or -1 for an I/O error) and message in errNo/errMsg.
 */
public class InfosecHttpRequest {

    public interface ProgressCallback {
        void onProgress(long currentLength, long totalLength, float progressIndex);
    }

    /**
     * Separates the parts: formAddBuffer writes it before each part, and postForm closes the body
     * with it followed by "--".
     */
    private static final String BOUNDARY = "----InfosecFormBoundary7d93b2";
    private ProgressCallback progressCallback;
    /**
     * Holds every part added so far, in order. It is never cleared, so each postForm on this
     * instance sends all the parts added up to then.
     */
    private final ByteArrayOutputStream form = new ByteArrayOutputStream();
    private int errNo;
    private String errMsg = "";

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public int getErrNo() {
        return errNo;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /** Adds a form part holding data; with a fileName the part is sent as a file of contentType. */
    public void formAddBuffer(String name, byte[] data, String fileName, String contentType) {
        // For name "doc" and fileName "a.pdf" the part is a boundary line, a Content-Disposition
        // line with name and filename, a Content-Type line and a blank line, followed by the data
        // and a CRLF.
        StringBuilder head = new StringBuilder("--").append(BOUNDARY)
                .append("\r\nContent-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            head.append("; filename=\"").append(fileName).append('"');
        }
        head.append("\r\n");
        // A Content-Type line is written only for a file part or when a type is given; a file part
        // without a type gets application/octet-stream.
        if (fileName != null || contentType != null) {
            head.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append("\r\n");
        }
        head.append("\r\n");
        form.writeBytes(head.toString().getBytes(StandardCharsets.UTF_8));
        form.writeBytes(data);
        form.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the file at filePath as a file part named name. */
    public void formAddFile(String name, String filePath, String contentType) {
        File file = new File(filePath);
        try {
            formAddBuffer(name, Files.readAllBytes(file.toPath()), file.getName(), contentType);
        } catch (IOException e) {
            // A read failure adds no part and sets errNo to -1, which later makes postForm return
            // null without connecting.
            fail(-1, e.toString());
        }
    }

    /** Downloads the server URL to the param's file; false on failure. */
    public boolean downloadFile(InfosecHttpParam param) {
        try {
            HttpURLConnection connection = open(param);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(connection.getResponseCode(), connection.getResponseMessage());
            }
            // This is -1 when the server sends no length, and copy then reports a progress
            // fraction of 0.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(param.getFilePath())) {
                copy(in, out, total);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return fail(-1, e.toString());
        }
    }

    /** Posts the form to the server URL; the reply text, or null on failure. */
    public String postForm(InfosecHttpParam param) {
        // An error recorded earlier on this instance, such as an unreadable file, stops the post
        // before any connection is made.
        if (errNo != 0) {
            return null;
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.writeBytes(form.toByteArray());
            body.writeBytes(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] bytes = body.toByteArray();
            HttpURLConnection connection = open(param);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // With the exact length declared, the body streams out as it is written instead of
            // being buffered by the connection.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                copy(new java.io.ByteArrayInputStream(bytes), out, bytes.length);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                fail(connection.getResponseCode(), connection.getResponseMessage());
                return null;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(reply);
            }
            return reply.toString(StandardCharsets.UTF_8.name());
        } catch (IOException | RuntimeException e) {
            fail(-1, e.toString());
            return null;
        }
    }

    private HttpURLConnection open(InfosecHttpParam param) throws IOException {
        URL url = new URL(param.getServerURL());
        // Plain http uses the default handler and ignores caFile.
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            return (HttpURLConnection) url.openConnection();
        }
        InfosecHttpsURLConnection connection =
                (InfosecHttpsURLConnection) new InfosecURLStreamHandler().openConnection(url);
        String ca = param.getCaFile();
        // A value that contains a PEM header is used as certificate text; any other value is read
        // as the path of a PEM file.
        if (!TextUtils.isEmpty(ca)) {
            connection.setTrustCert(ca.contains("-----BEGIN")
                    ? ca : new String(Files.readAllBytes(new File(ca).toPath()), StandardCharsets.UTF_8));
        }
        return connection;
    }

    private void copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buffer = new byte[8192];
        long current = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            current += n;
            if (progressCallback != null) {
                // The fraction of bytes moved, so 8192 of 20000 gives 0.4096 after the first
                // buffer.
                progressCallback.onProgress(current, total, total > 0 ? (float) current / total : 0f);
            }
        }
    }

    private boolean fail(int no, String msg) {
        errNo = no;
        errMsg = String.valueOf(msg);
        return false;
    }
}
