/*
 * Downloads one file in the background with InfosecHttpRequest and reports start, progress and
 * outcome to a NetworkDownloadCallback. execute takes three strings: the URL, the file name to
 * create inside destDirectory, and a CA file path. doInBackground returns a File on success, a
 * message String on a download failure, or the MalformedURLException. onPostExecute picks the
 * callback by the type of that result.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 文件下载异步任务
 */
public class FileDownloadAsyncTask extends AsyncTask<String, Integer, Object> {

	private File destDirectory;
	private NetworkInterface.NetworkDownloadCallback downloadCallback;

	public FileDownloadAsyncTask(File destDirectory, NetworkInterface.NetworkDownloadCallback callback) {
		this.destDirectory = destDirectory;
		this.downloadCallback = callback;
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);

		// Any other result type, including null, reaches no callback at all.
		if (result instanceof File) {
			downloadCallback.onSucceed((File) result);
		} else if (result instanceof String) {

			downloadCallback.onFailed((String) result);
		} else if (result instanceof Exception) {

			Exception e = (Exception) result;
			downloadCallback.onFailed(e.getMessage());
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		downloadCallback.onStart();
	}

	@Override
	public Object doInBackground(String... strings) {
		// strings[0] is the URL, strings[1] the file name and strings[2] the CA file; fewer than
		// three arguments throws ArrayIndexOutOfBoundsException.
		String url = strings[0];
		URL netUrl = null;

		try {
			netUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// The exception is returned rather than thrown, so onPostExecute reports its message
			// through onFailed.
			return e;
		}
		String queryString = netUrl.getQuery();

		// 对查询参数的值进行 URL 编码
		if (!TextUtils.isEmpty(queryString)) {
			String[] params = queryString.split("&");
			if (params != null && params.length > 0) {
				// start tracks where the current parameter begins in url, which grows as values
				// are encoded, so each replacement lands at its own position.
				int start = url.indexOf('?') + 1;
				for (String param : params) {
					int idx = param.indexOf('=');
					// With no '=' idx is -1, so the whole parameter is treated as the value and
					// the name part is empty.
					String value = param.substring(idx + 1, param.length());
					// Escapes already in the value (%XX) are kept, and the parameter is rewritten only
					// at its own place in the query.
					String encoded = param.substring(0, idx + 1).concat(URLEncoder.encode(value).replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
					url = url.substring(0, start).concat(encoded).concat(url.substring(start + param.length()));
					// Skips the rewritten parameter plus its '&'. For ?q=a b&x=1, q=a b becomes
					// q=a+b (8 chars), and start moves 9 places to x=1.
					start += encoded.length() + 1;
				}
			}
		}

		String fileName = strings[1];

		InfosecHttpParam httpParam = new InfosecHttpParam();
		httpParam.setServerURL(url);
		httpParam.setCaFile(strings[2]);

		if (!destDirectory.exists()) {
			// The directory tree is created before the destination path is handed to the download.
			destDirectory.mkdirs();
		}
		File destFile = new File(destDirectory, fileName);

		httpParam.setFilePath(destFile.getPath());

		InfosecHttpRequest request = new InfosecHttpRequest();
		request.setProgressCallback(new InfosecHttpRequest.ProgressCallback() {
			@Override
			public void onProgress(long currentLength, long totalLength, float progressIndex) {
				// The long lengths are narrowed to int, so sizes beyond Integer.MAX_VALUE bytes
				// wrap.
				FileDownloadAsyncTask.this.publishProgress((int) currentLength, (int) totalLength);
			}
		});

		boolean result = request.downloadFile(httpParam);

		// A reported success still counts as a failure when the file is missing or empty.
		if (!result) {
			return String.valueOf(request.getErrNo()).concat(":").concat(request.getErrMsg());
		} else if (!destFile.exists()) {
			return "文件不存在，下载失败";
		} else if (destFile.length() <= 0) {
			return "文件大小错误，下载失败";
		}

		return destFile;
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// values[0] is bytes done and values[1] the total, matching the order in publishProgress.
		downloadCallback.onProgress(values[0], values[1]);
	}
}
