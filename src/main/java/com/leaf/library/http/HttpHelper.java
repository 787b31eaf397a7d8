/*
 * Builds Apache HttpClient requests (query-string GET, form POST, JSON POST and multipart file
 * POST) from varargs pairs, maps, JSON objects or reflected bean fields, and runs them on one
 * shared client. The private constructor, reached through getInstance, creates the static
 * httpClient, which has a thread-safe connection manager and its own cookie store.
 * findCookieByName and executeRequest both read that client, so getInstance must have run first.
 * Each request builder reads its encoding, timeouts and extra headers from a TRequestConfig and
 * falls back to a new default one when given null.
 */
package com.leaf.library.http;

import android.util.Log;

import com.leaf.library.db.annotation.Column;
import com.leaf.library.util.BeanTools;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Apache HttpClient classes used here are deprecated on Android, so the warnings are
 * suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class HttpHelper {

	/**
	 * Log tag used for every Log.e call in this class.
	 */
	public final static String TAG = "HttpUtil";

	/**
	 * All three statics are assigned only by the constructor, so they stay null until getInstance
	 * is first called.
	 */
	public static HttpHelper instance;
	public static TRequestConfig requestConfig;
	public static AbstractHttpClient httpClient;

	/**
	 * Registers plain sockets on port 80 and SSL sockets on port 443. ThreadSafeClientConnManager
	 * pools connections, which lets requests from several threads share the one client.
	 */
	private HttpHelper() {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(connManager, params);
		requestConfig = new TRequestConfig();
	}

	/**
	 * The first call builds the client; later calls return the same helper and client.
	 */
	public static HttpHelper getInstance() {
		if (instance == null) {
			instance = new HttpHelper();
		}
		return instance;
	}

	/**
	 * Returns null for a null key or a missing store. Otherwise it returns the first cookie whose
	 * name equals the key exactly (case-sensitive), or null if none matches.
	 */
	public static Cookie findCookieByName(String key) {
		if (key == null) {
			return null;
		}
		CookieStore cookieStore = httpClient.getCookieStore();
		if (cookieStore == null) {
			return null;
		}
		List<Cookie> cookies = cookieStore.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (key.equals(cookie.getName())) {
					return cookie;
				}
			}
		}
		return null;
	}

	/**
	 * Arguments alternate name, value. For ("a","1","b") the loop adds only (a,1), because i=3 is
	 * past the end, so a trailing unpaired name is dropped. An empty array gives an empty list and
	 * a null array gives null.
	 */
	public static List<NameValuePair> createParams(String... params) {
		if (params != null) {
			List<NameValuePair> result = new ArrayList<NameValuePair>();
			for (int i = 1; i < params.length; i = i + 2) {
				result.add(new BasicNameValuePair(params[i - 1], params[i]));
			}
			return result;
		} else
			return null;
	}

	/**
	 * Pair order follows the map's iteration order, and null values are kept as they are.
	 */
	public static List<NameValuePair> createParams(Map<String, String> params) {
		if (params != null) {
			List<NameValuePair> result = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				result.add(new BasicNameValuePair(key, value));
			}
			return result;
		} else
			return null;
	}

	/**
	 * Uses the same name/value pairing as the varargs createParams, but every value is stored as a
	 * JSON string. A pair whose put throws, such as one with a null name, is printed and skipped.
	 */
	public static JSONObject createJsonParams(String... params) {
		if (params != null) {
			JSONObject result = new JSONObject();
			for (int i = 1; i < params.length; i = i + 2) {
				try {
					result.put(params[i - 1], params[i]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		} else
			return null;
	}

	@SuppressWarnings("unchecked")
	public static List<NameValuePair> getParamFromBean(Object obj, String prefix) {
		List<NameValuePair> nvpList = null;
		if (obj != null) {
			nvpList = new ArrayList<NameValuePair>();
			List<Field> fields = BeanTools.getAllFieldsList(obj.getClass());
			for (Field field : fields) {
				field.setAccessible(true);
				Object fieldValue = null;
				try {
					fieldValue = field.get(obj);
					if (fieldValue == null) {
						continue;
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					continue;
				}
				String fieldName = field.getName();
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					fieldName = column.name();
				}
				if (prefix != null) {
					fieldName = prefix + fieldName;
				}
				NameValuePair nvp = new BasicNameValuePair(fieldName, fieldValue.toString());
				nvpList.add(nvp);
			}
		}
		return nvpList;
	}

	/**
	 * The JSON body is always encoded as UTF-8, whatever the config's encoding. That encoding is
	 * used only for the charset header. If building the entity fails, the request is sent with no
	 * body.
	 */
	public static HttpRequestBase createPostRequest(String url, JSONObject param, TRequestConfig config) {
		if (config == null)
			config = new TRequestConfig();
		String encode = config.getEncode();
		Integer connectionTimeout = config.getTimeoutConnection();
		Integer socketTimeout = config.getTimeoutSocket();
		Map<String, Object> headers = config.getHeaders();

		HttpPost httpPost = new HttpPost(url);

		if (param != null) {
			try {
				StringEntity se = new StringEntity(param.toString(), "UTF-8");
				se.setContentEncoding("UTF-8");
				se.setContentType("application/json");
				httpPost.setEntity(se);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Sent as a separate header named "charset", not as a Content-Type parameter.
		// executeRequest reads a response header with this same name.
		httpPost.addHeader("charset", encode);
		// Headers with null values are skipped, and all others are sent as their toString().
		if (headers != null) {
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				Object value = entry.getValue();
				if (value != null) {
					httpPost.addHeader(entry.getKey(), value.toString());
				}
			}
		}

		// Timeout params are attached only if at least one timeout is set. Otherwise the client's
		// own defaults apply.
		if (connectionTimeout != null || socketTimeout != null) {
			BasicHttpParams httpParameters = new BasicHttpParams();
			if (connectionTimeout != null)
				HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
			if (socketTimeout != null)
				HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
			httpPost.setParams(httpParameters);
		}
		return httpPost;
	}

	/**
	 * The form fields are encoded with the config's encoding. If that encoding is rejected, the
	 * error is logged and formEntity stays null, so no body is set.
	 */
	public static HttpRequestBase createPostRequest(String url, List<NameValuePair> param, TRequestConfig config) {
		if (config == null)
			config = new TRequestConfig();
		String encode = config.getEncode();
		Integer connectionTimeout = config.getTimeoutConnection();
		Integer socketTimeout = config.getTimeoutSocket();
		Map<String, Object> headers = config.getHeaders();

		HttpPost httpPost = new HttpPost(url);

		if (param != null) {
			UrlEncodedFormEntity formEntity = null;
			try {
				formEntity = new UrlEncodedFormEntity(param, encode);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			httpPost.setEntity(formEntity);
		}
		httpPost.addHeader("charset", encode);
		if (headers != null) {
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				Object value = entry.getValue();
				if (value != null) {
					httpPost.addHeader(entry.getKey(), value.toString());
				}
			}
		}

		if (connectionTimeout != null || socketTimeout != null) {
			BasicHttpParams httpParameters = new BasicHttpParams();
			if (connectionTimeout != null)
				HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
			if (socketTimeout != null)
				HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
			httpPost.setParams(httpParameters);
		}
		return httpPost;
	}

	public static HttpRequestBase createPostFileRequest(String url, List<NameValuePair> param, Map<String, File> file,
			TRequestConfig config) {
		if (config == null)
			config = new TRequestConfig();
		String encode = config.getEncode();
		Integer connectionTimeout = config.getTimeoutConnection();
		Integer socketTimeout = config.getTimeoutSocket();
		Map<String, Object> headers = config.getHeaders();

		HttpPost httpPost = new HttpPost(url);

		// STRICT mode with the config's charset. Charset.forName runs outside any try here, so an
		// unknown encoding name throws before any part is added.
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT, null, Charset.forName(encode));

		if (param != null) {
			for (NameValuePair nvp : param) {
				String value = nvp.getValue();
				String key = nvp.getName();
				// Pairs with a null name or value are left out. A StringBody that fails to build
				// is logged and skipped.
				if (value != null && key != null) {
					StringBody stringBody = null;
					try {
						stringBody = new StringBody(nvp.getValue(), Charset.forName(encode));
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
					if (stringBody != null)
						multipartEntity.addPart(nvp.getName(), stringBody);
				}
			}
		}

		if (file != null) {
			for (Map.Entry<String, File> entry : file.entrySet()) {
				String key = entry.getKey();
				File fi = entry.getValue();
				// Entries with a null name or file are skipped. FileBody reads the file only when
				// the entity is written, which happens during execution.
				if (key != null && fi != null) {
					multipartEntity.addPart(entry.getKey(), new FileBody(entry.getValue()));
				}
			}
		}

		httpPost.setEntity(multipartEntity);
		httpPost.addHeader("charset", encode);
		if (headers != null) {
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				Object value = entry.getValue();
				if (value != null) {
					httpPost.addHeader(entry.getKey(), value.toString());
				}
			}
		}

		if (connectionTimeout != null || socketTimeout != null) {
			BasicHttpParams httpParameters = new BasicHttpParams();
			if (connectionTimeout != null)
				HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
			if (socketTimeout != null)
				HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
			httpPost.setParams(httpParameters);
		}
		return httpPost;
	}

	public static HttpRequestBase createGetRequest(String url, List<NameValuePair> param, TRequestConfig config) {
		if (config == null)
			config = new TRequestConfig();
		String encode = config.getEncode();
		Integer connectionTimeout = config.getTimeoutConnection();
		Integer socketTimeout = config.getTimeoutSocket();
		Map<String, Object> headers = config.getHeaders();

		// Form-encodes the pairs and appends them after "?". For example, [(q,"a b")] in UTF-8
		// becomes url?q=a+b. A null list leaves the URL unchanged.
		if (param != null) {
			String paramString = URLEncodedUtils.format(param, encode);
			url += "?" + paramString;
		}
		HttpGet getMethod = new HttpGet(url);
		getMethod.addHeader("charset", encode);
		if (headers != null) {
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				Object value = entry.getValue();
				if (value != null) {
					getMethod.addHeader(entry.getKey(), value.toString());
				}
			}
		}

		if (connectionTimeout != null || socketTimeout != null) {
			BasicHttpParams httpParameters = new BasicHttpParams();
			if (connectionTimeout != null)
				HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
			if (socketTimeout != null)
				HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
			getMethod.setParams(httpParameters);
		}

		return getMethod;
	}

	/**
	 * Returns the static client shared by every caller.
	 */
	public AbstractHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Exceptions from execute propagate to the caller. The response body is decoded with the value
	 * of the last "charset" response header. When that header is absent, the null charset makes
	 * EntityUtils use the entity's Content-Type charset, or ISO-8859-1 if there is none. Reading
	 * the whole body releases the connection back to the pool.
	 */
	public String executeRequest(HttpRequestBase request) throws ClientProtocolException, IOException {
		HttpResponse response = getHttpClient().execute(request);
		Header header = response.getLastHeader("charset");
		String responseCharset = null;
		if (header != null) {
			responseCharset = header.getValue();
		}
		return EntityUtils.toString(response.getEntity(), responseCharset);
	}
}
