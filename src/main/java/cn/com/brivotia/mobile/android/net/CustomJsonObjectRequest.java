/*
 * A Volley request that sends a string map as form parameters and parses the reply body as a
 * JSONObject. Volley reads the body through getParams, decodes the response in
 * parseNetworkResponse, and passes a successful result to deliverResponse, which forwards it to
 * the stored listener.
 */
package cn.com.brivotia.mobile.android.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于传输Json参数给服务器，并且接受Json对象作为回调
 */
public class CustomJsonObjectRequest extends Request<JSONObject> {

	private Response.Listener<JSONObject> listener;

	private Map<String, String> params;

	/**
	 * Defaults to POST and delegates to the full constructor below.
	 */
	public CustomJsonObjectRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Delegates with POST, so the params map, exposed through getParams, is sent as the body.
		this(Method.POST, url, params, listener, errorListener);
	}

	@Override
	public Map<String, String> getParams() {
		// Returns the map as given, so changes made by the caller before the request is sent are
		// included in the body.
		return params;
	}

	@Override
	public Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {

		try {
			Map<String, String> headers = networkResponse.headers;
			if (headers == null) {
				// Missing headers are turned into a JSONException so they end up in the same
				// ParseError branch as malformed JSON.
				throw new JSONException("Headers is null");
			}
			// The body is decoded with the charset named in the headers, falling back to Volley's
			// default when none is given.
			String content = new String(networkResponse.data, HttpHeaderParser.parseCharset(headers));

			// The cache entry is derived from the response headers, so Volley's cache rules apply
			// to the parsed object.
			return Response.success(new JSONObject(content), HttpHeaderParser.parseCacheHeaders(networkResponse));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));

		}
	}

	/**
	 * Only the error listener goes to Request; the success listener and params are kept here for
	 * deliverResponse and getParams.
	 */
	public CustomJsonObjectRequest(int method, String url, Map<String, String> params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
		this.params = params;
	}

	@Override
	public void deliverResponse(JSONObject jsonObject) {
		// Called by Volley only for responses that parseNetworkResponse turned into a success.
		listener.onResponse(jsonObject);
	}
}
