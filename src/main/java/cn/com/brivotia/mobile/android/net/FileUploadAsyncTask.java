/*
 * Uploads one file as a multipart form in the background with InfosecHttpRequest and reports
 * start, progress and outcome to a NetworkUploadCallback. execute takes the URL, the form field
 * name for the file and a CA file path. doInBackground returns a String when the source file is
 * missing, otherwise a map with isSucceed and data, which onPostExecute turns into onSucceed or
 * onFailed.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件上传异步任务<br>
 * 返回Map数据结构为：<br>
 * <br>
 * {"isSucceed":"true","data":""} 成功<br>
 * {"isSucceed":"false","data":""} 失败<br>
 */
public class FileUploadAsyncTask extends AsyncTask<String, Integer, Object> {

	private File srcFile;
	private Map<String, String> params;
	private NetworkInterface.NetworkUploadCallback uploadCallback;

	public FileUploadAsyncTask(File srcFile, Map<String, String> params,
			NetworkInterface.NetworkUploadCallback callback) {
		this.params = params;
		this.srcFile = srcFile;
		this.uploadCallback = callback;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);

		// 源文件不存在时返回的是错误信息字符串
		if (result instanceof String) {
			uploadCallback.onFailed((String) result);
			return;
		}

		// Any non-String result is assumed to be the map built by doInBackground.
		Map<String, String> map = (Map<String, String>) result;

		String data = map.get("data");
		// Only the exact string "true" counts as success; a missing key counts as failure.
		boolean isSucceed = TextUtils.equals("true", map.get("isSucceed"));

		if (isSucceed) {

			uploadCallback.onSucceed(data);
		} else {
			uploadCallback.onFailed(data);
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		uploadCallback.onStart();
	}

	@Override
	public Object doInBackground(String... strings) {
		String url = strings[0];
		String field = strings[1];

		InfosecHttpParam httpParam = new InfosecHttpParam();
		httpParam.setServerURL(url);
		httpParam.setCaFile(strings[2]);

		// The check runs after the request parameters are set up but before any form data is
		// added, so a missing file sends nothing.
		if (!srcFile.exists()) {
			return "文件不存在，上传失败";
		}

		InfosecHttpRequest request = new InfosecHttpRequest();
		request.setProgressCallback(new InfosecHttpRequest.ProgressCallback() {
			@Override
			public void onProgress(long currentLength, long totalLength, float progressIndex) {
				FileUploadAsyncTask.this.publishProgress((int) currentLength, (int) totalLength);
			}
		});
		// Each extra parameter becomes a plain form part, encoded with the platform default
		// charset. A null value throws here.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			request.formAddBuffer(entry.getKey(), entry.getValue().getBytes(), null, null);
		}
		request.formAddFile(field, srcFile.getPath(), null);
		String response = request.postForm(httpParam);

		Map<String, String> result = new HashMap<>();

		// An empty or null response is treated as failure, with data set to errNo:errMsg; any
		// non-empty body counts as success.
		if (TextUtils.isEmpty(response)) {
			result.put("isSucceed", "false");
			result.put("data", String.valueOf(request.getErrNo()).concat(":").concat(request.getErrMsg()));
		} else {
			result.put("isSucceed", "true");
			result.put("data", response);
		}

		return result;
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// Same order as publishProgress: bytes sent, then the total, both narrowed from long to
		// int.
		uploadCallback.onProgress(values[0], values[1]);
	}
}
