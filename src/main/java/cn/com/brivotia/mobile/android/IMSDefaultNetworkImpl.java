/*
 * Implements the SDK's network layer over HttpURLConnection: GET and POST requests that return
 * JSON, blocking file download, and delegated upload and download tasks. The constructor turns
 * optional PEM certificate text into an SSL socket factory, choosing GM TLS when the first
 * certificate is signed with SM2/SM3. Every https request reads that factory, or the error from
 * building it, through setUpHttps. Request URLs are built from getExactHost, whose scheme depends
 * on whether certificate text was supplied, plus a suffix and encoded parameters. Work runs on a
 * cached thread pool; callback variants deliver results on the main looper, while the other
 * variants make the caller wait on the Future.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cn.com.bouncycastle.tls.TLSUtils;
import cn.com.brivotia.mobile.android.net.FileDownloadAsyncTask;
import cn.com.brivotia.mobile.android.net.FileUploadAsyncTask;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.tls.TLSAndroidUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************
 * @description
 * 网络接口默认实现类
 ***************************************** */
public class IMSDefaultNetworkImpl extends NetworkInterface {

    //域名
    private String HOST;
    //SSL证书
    private String sslCACert;

    //android context
    private Context context;
    // 线程池
    private ExecutorService executors;
    //主线程handler
    private final Handler mainHandler;
    //https socket factory
    private SSLSocketFactory sslSocketFactory;
    //building the socket factory from the certificate failed with this; https requests fail with it
    private Exception sslError;

    //构建网络实现类
    public IMSDefaultNetworkImpl(
            Context context,
            String HOST,
            String cert) {
        this.context = context;
        this.HOST = HOST;
        this.sslCACert = cert;
        TLSAndroidUtils.version();
        // A cached pool creates threads as needed and reuses idle ones; each callback request
        // occupies two of them at once, one doing the I/O and one waiting on its Future.
        executors = Executors.newCachedThreadPool();
        this.mainHandler = new Handler(context.getMainLooper());
        // With no certificate text, both sslSocketFactory and sslError stay null, and getExactHost
        // yields plain http URLs.
        if (!TextUtils.isEmpty(sslCACert)) {
            // filterCerts returns the Base64 body of each PEM block, in order of appearance.
            String[] certs = filterCerts(sslCACert);
            try {
                CertificateFactory certificateFactory = CertificateFactory
                        .getInstance("X.509", TLSAndroidUtils.PROVIDER);
                // Text with no BEGIN/END block ends up here; the exception is caught below and
                // stored, so later https requests fail with it as their cause instead of the
                // constructor throwing.
                if (certs.length == 0) {
                    throw new CertificateException("证书内容为空");
                }

                // Only the first certificate is parsed, to pick the protocol; all of them are
                // still handed to the factory. NO_WRAP decodes the body, which filterCerts joined
                // with line breaks removed.
                X509Certificate caCert = (X509Certificate) certificateFactory
                        .generateCertificate(new ByteArrayInputStream(Base64.decode(certs[0], Base64.NO_WRAP)));

                //SM2/SM3签名的证书使用国密TLS,否则使用标准TLS
                String protocol = "GMTLSV1.1";
                String signAlg = caCert.getSigAlgOID();
                // Example: an SM2-with-SM3 signed CA keeps GMTLSV1.1, while an RSA-signed one
                // switches to standard TLS.
                if (!signAlg.equals(GMObjectIdentifiers.sm2sign_with_sm3.toString())) {
                    protocol = "TLS";
                }
                sslSocketFactory = TLSUtils.createSSLSocketFactory(protocol, certs);
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
                // The error is recorded rather than rethrown so the object is still built;
                // setUpHttps turns sslError into an IOException on each https request.
                sslError = e;
            }
        }
    }

    @Override
    public void doDownload(final String urlSuffix,
                           final String saveName,
                           File cacheDir,
                           final NetworkDownloadCallback callback) {
        // Delegates entirely to FileDownloadAsyncTask, passing the suffix, save name and raw
        // certificate text as its three execute arguments; this class's pool and handler are not
        // used.
        new FileDownloadAsyncTask(cacheDir, callback)
                .execute(urlSuffix, saveName, sslCACert);
    }

    @Override

    public void doHTTPGet(final String urlSuffix,
                          Map<String, String> parameters,
                          final NetworkCallback<JSONObject> callback) {
        // The caller's map is modified in place, so appIndex remains in it after the call.
        if (IMSSdk.isAppIndex) {
            parameters.put("appIndex", IMSSdk.appIndex);
        }
        final Future<JSONObject> future = executors.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws IOException, JSONException {
                URL url = new URL(getExactHost()
                        .concat(urlSuffix)
                        .concat("?")
                        .concat(encodeParametersForGet(parameters)));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                setUpHttps(connection);
                // The same timeout applies separately to connecting and to each read.
                connection.setReadTimeout(IMSSdk.timeoutMillSeconds);
                connection.setConnectTimeout(IMSSdk.timeoutMillSeconds);
                //进行连接
                int responseCode = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, fails the request; the
                // exception reaches the waiting task wrapped in an ExecutionException by
                // Future.get.
                if (HttpURLConnection.HTTP_OK != responseCode) {
                    throw new IllegalStateException("服务器返回错误的响应码:".concat(String.valueOf(responseCode)));
                }
                StringBuilder builder = new StringBuilder();
                // Lines are appended without separators, which JSON parsing does not need; the
                // reader decodes with the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (true) {
                    String line = reader.readLine();
                    if (TextUtils.isEmpty(line)) {
                        break;
                    }
                    builder.append(line);
                }
                reader.close();
                return new JSONObject(builder.toString());
            }
        });
        // A second pool task waits on the Future so the caller returns at once; both the success
        // and failure paths post to the main looper, so callbacks run on the main thread.
        executors.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // future.get blocks this pool thread, not the caller, until the request task
                    // finishes or throws.
                    final JSONObject result = future.get();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(result);
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For a request failure, e is the ExecutionException, whose string
                            // names the wrapped cause's class and message.
                            callback.onFailed(e.toString());
                        }
                    });
                }
            }
        });
    }

    @Override

    public void doHTTPPost(final String urlSuffix,
                           Map<String, String> parameters,
                           final NetworkCallback<JSONObject> callback) {
        // Because appIndex is added before the size check below, an enabled appIndex always turns
        // a non-null map into a POST with a body.
        if (IMSSdk.isAppIndex && parameters != null) {
            parameters.put("appIndex", IMSSdk.appIndex);
        }
        final Future<JSONObject> future = executors.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws IOException, JSONException {
                // The POST URL carries no query string; parameters travel only in the body.
                URL url = new URL(getExactHost().concat(urlSuffix));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                setUpHttps(connection);
                connection.setReadTimeout(IMSSdk.timeoutMillSeconds);
                connection.setConnectTimeout(IMSSdk.timeoutMillSeconds);
                //如有参数,设置请求为POST
                if (parameters != null && parameters.size() > 0) {
                    // With no parameters, whether null or empty, the connection keeps its default
                    // GET method and sends no body; otherwise it sends form-encoded UTF-8 bytes.
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(encodeParametersForPost(parameters, "UTF-8"));
                }
                //进行连接
                int responseCode = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK != responseCode) {
                    throw new IllegalStateException("服务器返回错误的响应码:".concat(String.valueOf(responseCode)));
                }
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (true) {
                    String line = reader.readLine();
                    if (TextUtils.isEmpty(line)) {
                        break;
                    }
                    builder.append(line);
                }
                reader.close();
                return new JSONObject(builder.toString());
            }
        });
        executors.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject result = future.get();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(result);
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(e.toString());
                        }
                    });
                }
            }
        });
    }

    @Override
    public void doUpload(final String urlSuffix,
                         final String fileName,
                         File file,
                         Map<String, String> params,
                         final NetworkUploadCallback callback) {
        // Delegates entirely to FileUploadAsyncTask with the suffix, file name and raw certificate
        // text; nothing here waits for it.
        new FileUploadAsyncTask(file, params, callback).execute(urlSuffix, fileName, sslCACert);
    }

    @Override
    public String encodeParametersForGet(Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder();
        // Example: {a="1 2", b=""} encodes to a=1+2&b=& ; a null or empty value yields just key=,
        // and an empty map yields an empty string. The one-argument encode uses the platform
        // default charset.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.append(URLEncoder.encode(entry.getKey()));
            builder.append('=');
            String value = entry.getValue();
            if (!TextUtils.isEmpty(entry.getValue())) {
                builder.append(URLEncoder.encode(value));
            }
            builder.append('&');
        }
        return builder.toString();
    }

    @Override
    public byte[] encodeParametersForPost(Map<String, String> parameters, String paramsEncoding) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                builder.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                builder.append('=');
                String value = entry.getValue();
                if (!TextUtils.isEmpty(entry.getValue())) {
                    builder.append(URLEncoder.encode(value, paramsEncoding));
                }
                builder.append('&');
            }
            // Same layout as the GET form, but each part is encoded in the given charset and the
            // result converted to bytes with it; an unknown charset name becomes an unchecked
            // RuntimeException.
            return builder.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("不支持的编码格式: ".concat(paramsEncoding), e);
        }
    }

    /**
     * Splits on \n and collects the lines strictly between BEGIN and END markers, trimmed so that
     * CRLF text also works; lines outside any block are ignored. Example: text with two PEM blocks
     * returns two Base64 strings with no line breaks.
     */
    public String[] filterCerts(String certs) {
        List<String> list = new ArrayList<>();
        String[] array = certs.split("\n");
        boolean inCert = false;
        StringBuilder builder = new StringBuilder();
        for (String data : array) {
            if (data.startsWith("-----BEGIN CERTIFICATE-----")) {
                inCert = true;
            } else if (data.startsWith("-----END CERTIFICATE-----")) {
                // Each END marker closes a block and resets the builder, so bodies never run
                // together.
                list.add(builder.toString());
                builder = new StringBuilder();
                inCert = false;
            } else if (inCert) {
                builder.append(data.trim());
            }
        }
        return list.toArray(new String[]{});
    }

    // Only https connections get the custom socket factory and hostname verifier; they fail when
    // building the factory from the certificate failed. Plain http URLs go through unchanged.
    private void setUpHttps(HttpURLConnection connection) throws IOException {
        if (connection instanceof HttpsURLConnection) {
            if (sslError != null) {
                throw new IOException("证书设置失败", sslError);
            }
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            ((HttpsURLConnection) connection).setHostnameVerifier(TLSUtils.createDefaultHostNameVerifier());
        }
    }

    @Override
    public String getExactHost() {
        String prefix = "http";
        if (!TextUtils.isEmpty(sslCACert)) {
            prefix = "https";
        }
        return prefix.concat("://").concat(HOST);
    }

    @Override
    public String getSSLTrustCert() {
        // Returns the certificate text exactly as it was passed to the constructor, possibly null
        // or empty.
        return sslCACert;
    }

    @Override
    public boolean doDownload(final String url, final String fileSavePath) throws InterruptedException, ExecutionException {
        // Unlike the other requests, this takes a full URL rather than a suffix and sets no
        // timeouts; the calling thread blocks on future.get, and failures arrive as
        // ExecutionException.
        Future<File> future = executors.submit(new Callable<File>() {
            @Override
            public File call() throws IOException {
                URL downloadUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
                setUpHttps(conn);
                int responseCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK != responseCode) {
                    throw new IllegalStateException("服务器返回错误的响应码:".concat(String.valueOf(responseCode)));
                }
                //获取文件
                File file = new File(fileSavePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opening the stream truncates any existing file, so a repeated download
                // overwrites it rather than appending.
                FileOutputStream fos = new FileOutputStream(file);
                //获取字节流
                byte[] buffer = new byte[1024];
                int length = 0;
                InputStream inputStream = conn.getInputStream();
                // Copies up to 1024 bytes at a time until read returns -1 at end of stream.
                while ((length = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                inputStream.close();
                fos.flush();
                fos.close();
                return file;
            }
        });
        // True only when the saved file is non-empty; a 200 response with an empty body returns
        // false.
        return future.get().length() > 0;
    }

    @Override
    public JSONObject doHTTPGet(final String urlSuffix, Map<String, String> parameters) throws InterruptedException, ExecutionException {
        // Same request as the callback variant, but the calling thread waits for the result, and
        // status, I/O or JSON errors surface as ExecutionException.
        if (IMSSdk.isAppIndex) {
            parameters.put("appIndex", IMSSdk.appIndex);
        }
        Future<JSONObject> future = executors.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws IOException, JSONException {
                URL url = new URL(getExactHost()
                        .concat(urlSuffix)
                        .concat("?")
                        .concat(encodeParametersForGet(parameters)));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                setUpHttps(connection);
                connection.setReadTimeout(IMSSdk.timeoutMillSeconds);
                connection.setConnectTimeout(IMSSdk.timeoutMillSeconds);
                //进行连接
                int responseCode = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK != responseCode) {
                    throw new IllegalStateException("服务器返回错误的响应码:".concat(String.valueOf(responseCode)));
                }
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (true) {
                    String line = reader.readLine();
                    if (TextUtils.isEmpty(line)) {
                        break;
                    }
                    builder.append(line);
                }
                reader.close();
                return new JSONObject(builder.toString());
            }
        });
        return future.get();
    }

    @Override
    public JSONObject doHTTPPost(final String urlSuffix, final Map<String, String> parameters) {
        // As in the callback POST, appIndex is added before the size check, so an enabled appIndex
        // turns any non-null map into a POST with a body.
        if (IMSSdk.isAppIndex && parameters != null) {
            parameters.put("appIndex", IMSSdk.appIndex);
        }
        final Future<JSONObject> future = executors.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws IOException, JSONException {
                URL url = new URL(getExactHost().concat(urlSuffix));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                setUpHttps(connection);
                connection.setReadTimeout(IMSSdk.timeoutMillSeconds);
                connection.setConnectTimeout(IMSSdk.timeoutMillSeconds);
                //如有参数,设置请求为POST
                if (parameters != null && parameters.size() > 0) {
                    // Same rule as the callback POST: default method and no body unless parameters
                    // exist.
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(encodeParametersForPost(parameters, "UTF-8"));
                }
                //进行连接
                int responseCode = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK != responseCode) {
                    throw new IllegalStateException("服务器返回错误的响应码:".concat(String.valueOf(responseCode)));
                }
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (true) {
                    String line = reader.readLine();
                    if (TextUtils.isEmpty(line)) {
                        break;
                    }
                    builder.append(line);
                }
                reader.close();
                return new JSONObject(builder.toString());
            }
        });
        // Failures are printed and then swallowed: callers get null for any network, status or
        // JSON error, and also when interrupted while waiting.
        try {
            return future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
