/*
 * Wraps the app's HTTP calls: a raw string POST, a form POST that sends app version details, a GET
 * that returns the body, a GET that saves the body to a file, and a binary POST over
 * HttpURLConnection. Most failures come back as strings rather than being thrown, so callers must
 * tell errors from responses by their content, such as exception text, a status line or the "post
 * failed:" prefix. getUploadURL builds the upload endpoint from the fixed host and path format.
 */
package com.fenmevo.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetHttp {
	public   final static String URL= "10.7.74.29";
	public   final static String URLUploadFormat= "http://%s/saferycom/pdf_getUploadImg.do";

	/**
	 * Sends param as a UTF-8 body with 60-second connect and read timeouts. It returns the
	 * response body whatever the status code, or the exception's toString on any failure.
	 */
	public static String NomalHttp(String url, String param)
	{
		String ret="";
		try {
			HttpPost httppost = new HttpPost(url);
			HttpParams httpParameters = httppost.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			StringEntity se = new StringEntity(param, "utf-8");
			httppost.setEntity(se);

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httppost);

			ret = EntityUtils.toString(response.getEntity(), "utf-8");

		} catch (Exception e) {
			ret=e.toString();
		}
		return ret;
	}
	/**
	 * Posts a URL-encoded form with a fixed bundle id, the installed version name, ptype 0 and
	 * token -1. Only a 200 status fills the result, so any other status returns an empty string.
	 */
	public static String NormalHttpWithParams(String url, Context context) {
		String ret = "";
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			String appVersionName = info.versionName; // 版本名
			String appPackageName = info.packageName;
			Log.d("TAG", appVersionName);
			Log.d("TAG", appPackageName);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("bundleId", "com.example.pdfsign"));
			nvps.add(new BasicNameValuePair("appver", appVersionName));
			nvps.add(new BasicNameValuePair("ptype", "0"));
			nvps.add(new BasicNameValuePair("token", "-1"));
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				// No charset is passed here, unlike the other methods, so decoding follows the
				// entity's declared charset or the library default.
				ret = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			ret = e.toString();
			e.printStackTrace();
		}
		return ret;
	}


	/**
	 * Sets only a 30-second socket timeout on the client, and returns the body for any status
	 * code.
	 */
	public static String NomalHttpGet(String url)
	{
		String ret="";
		try {
			HttpGet request = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpResponse response = client.execute(request);


			ret = EntityUtils.toString(response.getEntity(), "utf-8");

		} catch (Exception e) {
			ret=e.toString();
			Log.e("nan", ret);
		}
		return ret;
	}

	/**
	 * Returns "OK" on success, the status line for any non-200 response, or the exception message
	 * on failure, which may be null.
	 */
	public static String DownLoadFile(String url,String file){
		String errorinfo=new String("OK");
		try {
			HttpGet request = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				InputStream is = response.getEntity().getContent();
				byte[] buffer=new byte[1024];
				int length=-1;

				FileOutputStream fos=new FileOutputStream(file);
				while((length=is.read(buffer))>0){
					fos.write(buffer,  0, length);
				}
				is.close();
				fos.close();
			} else {
				errorinfo=response.getStatusLine().toString();
			}
		} catch (Exception e) {
			errorinfo=e.getMessage();
		}

		return errorinfo;
	}


	/**
	 * @param postUrl
	 * @param postDataBytes
	 * @return  if return value starts with "post failed:", the post attempt failed.
	 */
	public static String HttpPostData(String postUrl, byte[]... postDataBytes)
	{
		// Only the connect timeout is set; reading the response uses the connection's default.
		int nTimeout = 20000;
		int nHttpCode = 0;
		String ret = "";

		try {
			URL url = new URL(postUrl);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setConnectTimeout(nTimeout);
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Content-type", "application/octet-stream");
			OutputStream outStream = urlConn.getOutputStream();
			if (outStream == null) {
				ret = "post failed: outStream==null";
			} else {
				// Writes the arrays in order as one octet-stream body. A write that fails is
				// logged and skipped, and the remaining arrays are still sent.
				for(int i=0;i<postDataBytes.length;i++) {
					try {
						outStream.write(postDataBytes[i]);
					} catch(Exception e) {
						e.printStackTrace();
						Log.e("nan", String.format("datas[%d] is ", i)+postDataBytes[i]+" "+e.toString());
					}
				}
				outStream.flush();
				outStream.close();
				// Any 2xx code reads the body through Util.getStringFromInputStream. Other codes
				// give "post failed: " plus the code, for example "post failed: 500".
				nHttpCode = urlConn.getResponseCode();
				if ((nHttpCode >= 200) && (nHttpCode <300))
				{
					// post successful
					InputStream inStream = urlConn.getInputStream();
					ret = Util.getStringFromInputStream(inStream);
					inStream.close();
				} else{
					// server returns an error 
					ret = "post failed: " + String.valueOf(nHttpCode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace(); 
			// An I/O error returns the exception's toString, which does not start with "post
			// failed:".
			ret = e.toString();
		}
		return ret;
	}


	/**
	 * Puts URL into the %s of URLUploadFormat to form the full upload address.
	 */
	public static String getUploadURL(){
		return String.format(URLUploadFormat, URL);

	}
}
