package cn.com.brivotia.mobile.android.net;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * The SDK's network layer: JSON requests to the configured host in callback and blocking form,
 * file download and upload. The managers send every request through httpPost.
 */
public abstract class NetworkInterface {

    /** Result of a JSON request; onSucceed and onFailed are called once per request. */
    public static abstract class NetworkCallback<T> {
        public abstract void onSucceed(T t);

        public abstract void onFailed(String errorMessage);

        /** Hook run on a reply before it is decoded; the default passes the reply through unchanged. */
        public JSONObject decodeFilter(JSONObject jsonObject) {
            return jsonObject;
        }
    }

    /** Progress and result of a file download. */
    public interface NetworkDownloadCallback {
        void onStart();

        void onProgress(int current, int total);

        void onSucceed(File file);

        void onFailed(String errorMessage);
    }

    /** Progress and result of a file upload; onSucceed receives the server's reply text. */
    public interface NetworkUploadCallback {
        void onStart();

        void onProgress(int current, int total);

        void onSucceed(String data);

        void onFailed(String errorMessage);
    }

    public abstract void doDownload(String url, String fileName, File storageFile, NetworkDownloadCallback callback);

    public abstract boolean doDownload(String url, String fileSavePath) throws InterruptedException, ExecutionException;

    public abstract void doUpload(String url, String fileName, File file, Map<String, String> params, NetworkUploadCallback callback);

    public abstract void doHTTPGet(String urlSuffix, Map<String, String> parameters, NetworkCallback<JSONObject> callback);

    public abstract JSONObject doHTTPGet(String urlSuffix, Map<String, String> parameters) throws InterruptedException, ExecutionException;

    public abstract void doHTTPPost(String urlSuffix, Map<String, String> parameters, NetworkCallback<JSONObject> callback);

    public abstract JSONObject doHTTPPost(String urlSuffix, Map<String, String> parameters);

    public abstract String getExactHost();

    public abstract String getSSLTrustCert();

    /** Query string "k=v&…" of the parameters, URL-encoded in UTF-8. */
    public String encodeParametersForGet(Map<String, String> parameters) {
        return new String(encodeParametersForPost(parameters, "UTF-8"));
    }

    /** Form body "k=v&…" of the parameters, URL-encoded in the given charset. */
    public byte[] encodeParametersForPost(Map<String, String> parameters, String paramsEncoding) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                builder.append(URLEncoder.encode(entry.getKey(), paramsEncoding)).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), paramsEncoding)).append('&');
            }
            return builder.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** Blocking POST of the parameters to the host's uri; the reply, or null on failure. */
    public JSONObject httpPost(String uri, Map<String, String> params) {
        return doHTTPPost(uri, params);
    }

    /** POST of the parameters to the host's uri; the reply reaches the callback. */
    public void httpPost(String uri, Map<String, String> params, NetworkCallback<JSONObject> callback) {
        doHTTPPost(uri, params, callback);
    }
}
