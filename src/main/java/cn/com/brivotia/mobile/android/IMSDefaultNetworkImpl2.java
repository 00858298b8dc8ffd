/*
 * Sends this SDK's HTTP and HTTPS traffic to one configured host, and loads and uploads files. The
 * certificate string given to the constructor decides the whole setup: when it is empty, URLs use
 * http and the request queue uses Volley's default stack; otherwise they use https through
 * InfosecURLStreamHandler, with the certificate set as the trust anchor. Callback-style JSON calls
 * go through the Volley queue, and their results reach DefaultResponseListener or
 * DefaultErrorListener. Blocking calls run on the shared cached thread pool and wait on a Future.
 * Upload and the callback-style download are handed to async tasks.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.net.CustomJsonObjectRequest;
import cn.com.brivotia.mobile.android.net.FileDownloadAsyncTask;
import cn.com.brivotia.mobile.android.net.FileUploadAsyncTask;
import cn.com.brivotia.mobile.android.net.InfosecHttpsURLConnection;
import cn.com.brivotia.mobile.android.net.InfosecURLStreamHandler;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RedirectError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络实现：异步请求使用Volley，同步请求与下载使用线程池执行。
 */
public class IMSDefaultNetworkImpl2 extends NetworkInterface {
    private Context context;
    private String HOST;
    /**
     * Empty or null selects plain http everywhere. Otherwise the string is passed to setTrustCert
     * on HTTPS connections and handed to the upload and download tasks.
     */
    private String sslCACert;
    /**
     * Built once in the constructor and shared by every callback-style GET and POST.
     */
    private RequestQueue requestQueue;
    /**
     * Shared by the blocking download, GET and POST; each call submits one task and blocks on its
     * Future.
     */
    private ExecutorService executors;

    /**
     * 构造方法。
     *
     * @param host     HOST地址
     * @param cacert   SSL证书字符串，为空时使用http协议
     */
    public IMSDefaultNetworkImpl2(Context context, String host , String cacert) {
        this.context = context;
        this.HOST = host;
        this.sslCACert = cacert;
        // Must come after sslCACert is assigned, because createQueue reads the field rather than a
        // parameter to choose the stack.
        this.requestQueue = createQueue(context);
        executors = Executors.newCachedThreadPool();
    }

    /**
     * 创建{@link RequestQueue}请求队列。
     */
    private RequestQueue createQueue(Context context) {
        // The check covers both null and "", so either one gives the default stack with no custom
        // TLS handling.
        return TextUtils.isEmpty(sslCACert)
                ? Volley.newRequestQueue(context)
                : Volley.newRequestQueue(context, new InternalHTTPSHurlStack());
    }

    /**
     * 网络请求错误处理监听类
     */
    public final class DefaultErrorListener implements Response.ErrorListener {
        /**
         * Receives only onFailed from this listener; the success path goes through
         * DefaultResponseListener, built from the same callback.
         */
        private final NetworkCallback callback;

        public DefaultErrorListener(NetworkCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            error.printStackTrace();
            String errorMsg;
            // The checks run in order and the first matching class picks the message. Any other
            // VolleyError falls through to the generic message that carries the error text.
            if (error instanceof ParseError) {
                errorMsg = "响应数据解析失败";

            } else if (error instanceof AuthFailureError) {
                errorMsg = "网络请求认证失败";

            } else if (error instanceof ServerError) {
                errorMsg = "服务器返回错误的响应";

            } else if (error instanceof RedirectError) {
                errorMsg = "请求被重定向";
            } else if (error instanceof TimeoutError) {
                errorMsg = "请求超时";
            } else if (error instanceof NoConnectionError) {
                errorMsg = "无法连接到服务器";
            } else {
                // String.valueOf turns a null message into the text "null", because concat would
                // throw a NullPointerException on a null argument.
                errorMsg = "网络请求失败，原因:".concat(String.valueOf(error.getMessage()));
            }
            callback.onFailed(errorMsg);
        }
    }


    /**
     * 网络请求成功监听类
     */
    public final class DefaultResponseListener implements Response.Listener<JSONObject> {
        private final NetworkCallback<JSONObject> callback;

        public DefaultResponseListener(NetworkCallback<JSONObject> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject response) {
            // Forwards the JSONObject already parsed by the request, with no checks of its own.
            callback.onSucceed(response);
        }
    }

    /**
     * 内部内定义的含支持https且可设置超时时长的类
     */
    public final class InternalHTTPSHurlStack extends HurlStack {
        /**
         * Private, so only the outer class, through createQueue, can build this stack.
         */
        private InternalHTTPSHurlStack() {}

        @Override
        public HttpURLConnection createConnection(URL url) {
            // A new handler per connection, so every queued Volley request is routed through
            // InfosecURLStreamHandler instead of the platform default.
            InfosecURLStreamHandler handler = new InfosecURLStreamHandler();
            URLConnection connection = handler.openConnection(url);
            // Both timeouts use the same SDK-wide value, read each time a connection is made, so a
            // later change to IMSSdk.timeoutMillSeconds applies to later requests.
            connection.setReadTimeout(IMSSdk.timeoutMillSeconds);
            connection.setConnectTimeout(IMSSdk.timeoutMillSeconds);
            // Only the Infosec HTTPS connection type gets the certificate; any other connection
            // from the handler is returned without it.
            if (connection instanceof InfosecHttpsURLConnection
                    || connection.getClass() == InfosecHttpsURLConnection.class) {
                InfosecHttpsURLConnection httpsURLConnection = (InfosecHttpsURLConnection) connection;
                httpsURLConnection.setTrustCert(sslCACert);

            }
            // Assumes the handler always returns an HttpURLConnection subclass; anything else
            // would raise a ClassCastException here.
            return (HttpURLConnection) connection;
        }

    }

    /**
     * 对Map中的键值对进行HTTP请求的UrlEncode 编码
     *
     * @param params  请求数据
     * @param charset urlEncoder编码所用字符集
     */
    private byte[] encodeParameters(Map<String, String> params, String charset) {
        // Example: a map holding key a with value "1 2" yields "a=1+2&". The trailing ampersand is
        // always present when the map is non-empty, and pairs follow the map's iteration order.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuilder.append(URLEncoder.encode(entry.getKey(), charset));
                stringBuilder.append('=');
                stringBuilder.append(URLEncoder.encode(entry.getValue(), charset));
                stringBuilder.append('&');
            }
            // An empty map gives an empty byte array.
            return stringBuilder.toString().getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // Wraps the checked exception so the caller's Callable sees an unchecked failure,
            // which then reaches Future.get as an ExecutionException.
            throw new RuntimeException("不支持的编码格式: " + charset, e);
        }
    }

    /**
     * 执行文件下载任务。
     *
     * @param url         文件URL地址
     * @param fileName    本地文件名称
     * @param storageFile 存储下载文件的位置
     * @param callback    下载回调通知
     */
    @Override
    public void doDownload(String url, String fileName, File storageFile, NetworkDownloadCallback callback) {
        // Returns at once. The task receives the URL, name and certificate as execute arguments
        // and reports through the callback.
        new FileDownloadAsyncTask(storageFile, callback)
                .execute(url, fileName, this.sslCACert);
    }

    /**
     * 执行HTTP HTTPS下载任务。
     *
     * @param url  文件URL地址
     * @param path 文件存储路径
     * @return 下载的文件非空时返回true
     */
    @Override
    public boolean doDownload(final String url, final String path) throws InterruptedException, ExecutionException {
        // The calling thread blocks in get() until the task ends. An IOException or
        // IllegalStateException thrown in call() reaches the caller wrapped in an
        // ExecutionException.
        File result = executors.submit(new Callable<File>() {
            public File call() throws IOException {
                URL requestUrl = new URL(url);
                HttpURLConnection connection = null;
                // The scheme is taken from the URL itself, not from sslCACert. An https URL with
                // no certificate still uses the Infosec connection, just without setTrustCert.
                if ("https".equalsIgnoreCase(requestUrl.getProtocol())) {
                    InfosecHttpsURLConnection httpsURLConnection =
                            (InfosecHttpsURLConnection) new InfosecURLStreamHandler().openConnection(requestUrl);
                    connection = httpsURLConnection;
                    if (!TextUtils.isEmpty(sslCACert)) {
                        httpsURLConnection.setTrustCert(sslCACert);
                    }
                } else {
                    connection = (HttpURLConnection) requestUrl.openConnection();
                }
                // Reading the response code is what sends the request; no timeouts are set on this
                // connection.
                int state = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK == state) {
                    File targetFile = new File(path);
                    // An existing file is not deleted; FileOutputStream then truncates it, so
                    // earlier content is always replaced.
                    if (!targetFile.exists()) {
                        targetFile.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[1024];
                    InputStream is = connection.getInputStream();
                    int length = -1;
                    // Stops on -1 at end of stream, and also on a read that returns 0.
                    while ((length = is.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    is.close();
                    out.flush();
                    out.close();
                    return targetFile;
                }
                // Any status other than 200 is thrown here and surfaces to the caller as an
                // ExecutionException from get().
                throw new IllegalStateException("服务器返回错误的响应码:".concat(String.valueOf(state)));
            }
        }).get();
        // A 200 response with an empty body still creates the file but yields false.
        return result.length() > 0;
    }

    /**
     * 执行文件上传操作。
     *
     * @param url      上传地址URL
     * @param fileName 上传文件名
     * @param file     上传文件
     * @param params   其他请求参数
     * @param callback 上传回调通知
     */
    @Override
    public void doUpload(String url, String fileName, File file, Map<String, String> params, NetworkUploadCallback callback) {
        // Returns at once; the file, extra params and callback go to the task, while URL, file
        // name and certificate are its execute arguments.
        new FileUploadAsyncTask(file, params, callback)
                .execute(url, fileName, this.sslCACert);
    }

    /**
     * 连接上设置的HOST地址。
     * <P></P>
     * 例如一个HOST地址设置为192.168.1.250，当设置了SSL证书时，
     * 该方法返回的字符串为https://192.168.1.250
     *
     * @return HOST地址。
     * 若指定了服务器证书启用https协议，则返回https + :// +域名；
     * 若为空启用http协议，则返回http + :// +域名
     */
    @Override
    public String getExactHost() {
        return (!TextUtils.isEmpty(this.sslCACert) ? "https" : "http").concat("://").concat(HOST);
    }

    /**
     * 执行 HTTP GET请求（实际以POST方式发送）。
     * <P></P>
     * 注意：参数为null时直接回调失败。
     *
     * @param url      拼接到URL地址后的链接路径
     * @param params   HTTP GET请求参数
     * @param callback 请求结果回调
     */
    @Override
    public void doHTTPGet(String url, Map<String, String> params, NetworkCallback<JSONObject> callback) {
        String reqUrl = this.getExactHost().concat(url);
        if (params == null) {
            callback.onFailed("请求数据编码失败");
            return;
        }
        // Writes into the caller's map, replacing any existing appIndex entry. A map that cannot
        // be modified would throw here.
        if(IMSSdk.isAppIndex){
            params.put("appIndex", IMSSdk.appIndex);
        }
        // Volley later calls one of these two listeners, both wrapping the same callback.
        Request<JSONObject> request = new CustomJsonObjectRequest(
                Request.Method.POST,
                reqUrl,
                params,
                new DefaultResponseListener(callback),
                new DefaultErrorListener(callback)
        );
        // 仅在未设置SSL证书时配置超时与重试策略
        if (TextUtils.isEmpty(sslCACert)) {
            request.setRetryPolicy(new DefaultRetryPolicy(
                    //请求超时时长配置
                    IMSSdk.timeoutMillSeconds,
                    //配置请求最大重试次数
                    1,
                    //退避系数
                    1f
            ));
        }
        // Only enqueues; the result arrives later through the listeners.
        requestQueue.add(request);
    }

    /**
     * 执行 HTTP POST请求。
     * <P></P>
     * 注意：参数为null时直接回调失败。
     *
     * @param url      拼接到URL地址后的链接路径
     * @param params   HTTP POST请求参数
     * @param callback 请求结果回调
     */
    @Override
    public void doHTTPPost(String url, Map<String, String> params, NetworkCallback<JSONObject> callback) {
        // Unlike the GET variant, the null check comes before appIndex is added, so a null map
        // cannot fail here and reaches onFailed below.
        if(IMSSdk.isAppIndex && params != null){
            params.put("appIndex", IMSSdk.appIndex);
        }
        String reqUrl = this.getExactHost().concat(url);
        if (params == null) {
            callback.onFailed("请求数据编码失败");
            return;
        }
        Request<JSONObject> request = new CustomJsonObjectRequest(
                Request.Method.POST,
                reqUrl,
                params,
                new DefaultResponseListener(callback),
                new DefaultErrorListener(callback)
        );
        // 仅在未设置SSL证书时配置超时与重试策略
        if (TextUtils.isEmpty(sslCACert)) {
            request.setRetryPolicy(new DefaultRetryPolicy(
                    //请求超时时长配置
                    IMSSdk.timeoutMillSeconds,
                    //配置请求最大重试次数
                    1,
                    //退避系数
                    1f
            ));
        }
        requestQueue.add(request);
    }

    @Override
    public String getSSLTrustCert() {
        // Returns the value given to the constructor unchanged, possibly null or empty.
        return sslCACert;
    }

    /**
     * 使用HttpURLConnection在线程池中执行GET请求，并同步等待结果。
     * 更多细节参见：{@link Future}异步获取任务执行结果
     *
     * @param url    拼接到URL地址后的链接路径
     * @param params 请求参数
     * @return 响应JSON，失败时返回null
     */
    @Override
    public JSONObject doHTTPGet(final String url, final Map<String, String> params) {
        // params must be non-null here and for encodeParameters; the map is changed before the
        // task runs.
        if(IMSSdk.isAppIndex){
            params.put("appIndex", IMSSdk.appIndex);
        }
        Future<JSONObject> future = executors.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws IOException, JSONException {
                String reqUrl = getExactHost().concat(url);
                URL requestUrl = new URL(reqUrl);
                HttpURLConnection connection = null;
                // Same scheme selection as the blocking download: the URL's protocol decides the
                // connection type, and the certificate is applied only when present.
                if ("https".equalsIgnoreCase(requestUrl.getProtocol())) {
                    InfosecHttpsURLConnection httpsURLConnection =
                            (InfosecHttpsURLConnection) new InfosecURLStreamHandler().openConnection(new URL(reqUrl));
                    connection = httpsURLConnection;
                    if (!TextUtils.isEmpty(sslCACert)) {
                        httpsURLConnection.setTrustCert(sslCACert);
                    }
                } else {
                    connection = (HttpURLConnection) requestUrl.openConnection();
                }
                // Timeouts are set here by hand because this path does not go through
                // InternalHTTPSHurlStack.
                connection.setReadTimeout(IMSSdk.timeoutMillSeconds);
                connection.setConnectTimeout(IMSSdk.timeoutMillSeconds);
                connection.setRequestMethod("GET");
                // The parameters are written as a body, which needs output enabled before connecting.
                connection.setDoOutput(true);
                connection.connect();

                // Parameters are written as a url-encoded body, not appended to the query string.
                OutputStream stream = connection.getOutputStream();
                stream.write(encodeParameters(params, "UTF-8"));
                stream.close();

                int responseCode = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    while ((length = is.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    is.close();
                    // ByteArrayOutputStream.toString decodes with the platform default charset,
                    // and the whole body must be one JSON object, or a JSONException results.
                    return new JSONObject(out.toString());
                }

                // The status and message go into the exception, which get() rethrows wrapped and
                // the catch below reduces to a stack trace.
                throw new IOException("invalid response " + responseCode + ":" + connection.getResponseMessage());

            }
        });

        try {
            // Blocks with no timeout of its own; only the connection's connect and read timeouts
            // bound the wait.
            return future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Every failure, including non-200 status, I/O error, bad JSON or interruption, ends as
        // null, so callers must check for it.
        return null;
    }

    /**
     * 使用HttpURLConnection在线程池中执行POST请求，并同步等待结果。
     *
     * @param url    拼接到URL地址后的链接路径
     * @param params 请求参数
     * @return 响应JSON，失败时返回null
     */
    @Override
    public JSONObject doHTTPPost(final String url, final Map<String, String> params) {
        // Same precondition as the blocking GET: a null map throws here when isAppIndex is set,
        // and in encodeParameters otherwise.
        if(IMSSdk.isAppIndex){
            params.put("appIndex", IMSSdk.appIndex);
        }
        Future<JSONObject> future = executors.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws IOException, JSONException {
                String reqUrl = getExactHost().concat(url);
                URL requestUrl = new URL(reqUrl);
                HttpURLConnection connection = null;
                if ("https".equalsIgnoreCase(requestUrl.getProtocol())) {
                    InfosecHttpsURLConnection httpsURLConnection =
                            (InfosecHttpsURLConnection) new InfosecURLStreamHandler().openConnection(new URL(reqUrl));
                    connection = httpsURLConnection;
                    if (!TextUtils.isEmpty(sslCACert)) {
                        httpsURLConnection.setTrustCert(sslCACert);
                    }
                } else {
                    connection = (HttpURLConnection) requestUrl.openConnection();
                }
                connection.setReadTimeout(IMSSdk.timeoutMillSeconds);
                connection.setConnectTimeout(IMSSdk.timeoutMillSeconds);
                // Same steps as the blocking GET except for the method name set here.
                connection.setRequestMethod("POST");
                // The parameters are written as a body, which needs output enabled before connecting.
                connection.setDoOutput(true);
                connection.connect();

                OutputStream stream = connection.getOutputStream();
                stream.write(encodeParameters(params, "UTF-8"));
                stream.close();

                int responseCode = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    while ((length = is.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    is.close();
                    return new JSONObject(out.toString());
                }
                // A non-200 status is thrown here and becomes a null result through the catch
                // blocks below.
                throw new IOException("invalid response " + responseCode + ":" + connection.getResponseMessage());

            }
        });

        try {
            return future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Returns null on any failure, exactly as the blocking GET does.
        return null;
    }


}
