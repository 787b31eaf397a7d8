/*
 * Wraps an Apache HttpClient to send GET and POST requests, follow Location redirects by hand,
 * decode response bodies into strings, and save images found in HTML to disk. Cookie stores are
 * shared across instances through a static map keyed by login name and site code. Construction
 * reinstalls a saved store when saving is on, and the string, stream and byte-array request
 * methods put the client's current store back under that key after each request. Requests get a
 * browser-style User-Agent when none is set, then pass through executeGet or executePost, which
 * return 200 and unfollowed 3xx responses and throw on other statuses. One HttpContext per
 * instance is reused for every request and redirect check.
 */
package com.nordato.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;

/**
 * Silences warnings for the deprecated HttpClient classes and calls used below, such as
 * AbstractHttpClient, HttpClientParams, getRedirectHandler and consumeContent.
 */
@SuppressWarnings("deprecation")
public class Client {	
	/**
	 * Connect timeout in milliseconds (10 seconds), applied to the client's params in init.
	 */
	private static int HTTPCLIENT_CONNECTION_TIMEOUT = 10000;
	/**
	 * Socket read timeout in milliseconds (20 seconds); a read stalling longer than this fails the
	 * request.
	 */
	private static int HTTPCLIENT_SO_TIMEOUT = 20000;
	
	private static String defaultLoginName = "defaultLoginName";
	private static String defaultSiteCode = "defaultSiteCode";
	
	/**
	 * Shared by every Client in the JVM. Keys have the form "CK:" + loginName + "||" + siteCode,
	 * so login "u1" and site "s1" give "CK:u1||s1". Two clients built with the same pair reuse one
	 * CookieStore object. Hashtable synchronizes each single call but not read-then-write
	 * sequences.
	 */
	public static Hashtable<String, CookieStore> USER_COOKIES_MAP = new Hashtable<String, CookieStore>();
	/**
	 * Lazily matches the characters after "charset=" up to the next whitespace or double quote, so
	 * in a meta tag containing charset=UTF-8" the match is UTF-8.
	 */
	public static String charsetRegex = "(?<=charset=)[-a-zA-Z_0-9]+?(?=[\\s\"])";
	
	/**
	 * Passed to every execute call and to the redirect handler, so state kept in the context
	 * carries over between requests of this instance.
	 */
	private HttpContext localContext = new BasicHttpContext();
	
	private AbstractHttpClient httpclient;
	private String loginName;
	private String siteCode;
	private String cookieKey;
	
	/**
	 * True unless the boolean constructor turns it off; when false the static map is neither read
	 * nor written.
	 */
	private boolean isSaveCookie = true;
	
	/**
	 * Gives today's date as eight digits, year month day, for the Gecko token of the default
	 * User-Agent.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * All clients built this way share the key "CK:defaultLoginName||defaultSiteCode" and
	 * therefore one saved cookie store.
	 */
	public Client(AbstractHttpClient httpclient) {
		this.httpclient = httpclient;
		this.loginName = defaultLoginName;
		this.siteCode = defaultSiteCode;
		this.cookieKey = "CK:"+loginName+"||"+siteCode;
		init();
	}
	
	/**
	 * A null loginName or siteCode still builds a key, because string concatenation writes "null".
	 */
	public Client(AbstractHttpClient httpclient, String loginName, String siteCode) {
		this.httpclient = httpclient;
		this.loginName = loginName;
		this.siteCode = siteCode;
		this.cookieKey = "CK:"+loginName+"||"+siteCode;
		init();
	}
	
	public Client(AbstractHttpClient httpclient, boolean isSaveCookie) {
		this.httpclient = httpclient;
		this.loginName = defaultLoginName;
		this.siteCode = defaultSiteCode;
		this.cookieKey = "CK:"+loginName+"||"+siteCode;
		// Must be assigned before init runs, because init reads it to decide whether to look up a
		// saved store.
		this.isSaveCookie = isSaveCookie;
		init();
	}
	
	public AbstractHttpClient getHttpclient() {
		return this.httpclient;
	}

	/**
	 * When saving is on and a store is saved under this key, installs that same store object on
	 * the client, so cookies from earlier clients with the same key are sent. It then applies the
	 * browser-compatible cookie policy and both timeouts to the client's params, which every user
	 * of that HttpClient shares.
	 */
	public void init(){

		CookieStore cookiestore = null;
		if(isSaveCookie){
			cookiestore = USER_COOKIES_MAP.get(cookieKey);
		}
		if (cookiestore != null) {
			httpclient.setCookieStore(cookiestore);
		}
        HttpParams httpParams = httpclient.getParams();
        HttpClientParams.setCookiePolicy(httpParams, CookiePolicy.BROWSER_COMPATIBILITY);
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTPCLIENT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, HTTPCLIENT_SO_TIMEOUT);
        // These values are read back from the params, so the log shows what was just set together
        // with defaults already present.
        System.out.println("CONN超时时间："+ httpParams.getParameter(CoreConnectionPNames.CONNECTION_TIMEOUT));
        System.out.println("SOCKET超时时间："+ httpParams.getParameter(CoreConnectionPNames.SO_TIMEOUT));
        System.out.println("HttpClientParams isRedirecting："+ HttpClientParams.isRedirecting(httpParams));
        System.out.println("HttpClientParams getCookiePolicy："+ HttpClientParams.getCookiePolicy(httpParams));
        System.out.println("HttpClientParams isAuthenticating："+ HttpClientParams.isAuthenticating(httpParams));
        System.out.println("HttpConnectionParams.getSocketBufferSize："+ HttpConnectionParams.getSocketBufferSize(httpParams));
        System.out.println("HttpConnectionParams.getLinger："+ HttpConnectionParams.getLinger(httpParams));
	}
	
	/**
	 * Prints one line per cookie, or a single fixed line when the store holds no cookies.
	 */
	public void printCookieLog(CookieStore cookiestore) throws Exception{

		List<Cookie> cookies = cookiestore.getCookies();
		if (!cookies.isEmpty()) {
			for (int i = 0; i < cookies.size(); i++) {
				System.out.println("cookies- " + cookies.get(i).toString());
			}
		} else {
			System.out.println("cookies is null");
		}
	}
	
	/**
	 * Reads the store saved under this client's key, or the HttpClient's current store when none is
	 * saved or cookie saving is off. A later cookie with the same name replaces an earlier one.
	 */
	@SuppressWarnings("unused")
	public Map<String,String> getCookieMap() throws Exception{
		// Hashtable rejects null keys and values, so a cookie whose value is null makes put throw
		// NullPointerException.
		Map<String,String> cookieMap = new Hashtable<String,String>();
		CookieStore cookiestore = isSaveCookie ? USER_COOKIES_MAP.get(cookieKey) : null;
		List<Cookie> cookies = (cookiestore != null ? cookiestore : httpclient.getCookieStore()).getCookies();
		if (!cookies.isEmpty()) {
			for (Cookie cookie:cookies) {
				cookieMap.put(cookie.getName(), cookie.getValue());
			}
		}
		return cookieMap;
	}
	
	/**
	 * Builds a detached cookie; it is not added to any store, so the caller must add it for it to
	 * be sent.
	 */
	@SuppressWarnings("unused")
	public Cookie newCookie(String name,String value,String domain,String path, Date expires) throws Exception{
		BasicClientCookie cookie = new BasicClientCookie(name,value);
		cookie.setDomain(domain);
		cookie.setPath(path);
		cookie.setExpiryDate(expires);
		System.out.println(cookie.toString());
		return cookie;
	}
	
    public String post(String host,List<NameValuePair> params, String charset)throws Exception {
		HttpPost httppost = new HttpPost(host);
		try {
			if (params != null) {
				// A null params list sends the POST with no body; otherwise fields are URL-encoded
				// in the given charset.
				httppost.setEntity(new UrlEncodedFormEntity(params, charset));
			}
			// The body has already been read into a string when this returns, so the abort in
			// finally only releases the request.
			return post(httppost,charset);
		} catch(Exception e){
			throw e;
		}finally{
			httppost.abort();
		}
    }
    
    public String post(String host,List<NameValuePair> params, String charset, String referer)throws Exception {
    	HttpPost httppost = new HttpPost(host);
		try {
			if (params != null) {
				httppost.setEntity(new UrlEncodedFormEntity(params, charset));
			}
			// The Referer applies to this request only; a followed redirect is sent as a new
			// request without it.
			httppost.setHeader("Referer",referer);
			return post(httppost,charset);
		} catch(Exception e){
			throw e;
		}finally{
			httppost.abort();
		}
    }

	/**
	 * Adds a default User-Agent, logs request headers, sends through executePost and decodes the
	 * body, with charset used only when the response declares none. Because executePost returns
	 * 3xx responses it does not follow, the string may be a redirect page's body. After reading,
	 * the client's cookie store is saved and logged. Any error while closing the content in
	 * finally is ignored.
	 */
	public String post(HttpPost httppost,String charset)throws Exception {
		HttpResponse response = null;
	     try {
	    	// Only set when the caller has not supplied a User-Agent; the Gecko token carries
	    	// today's date.
	    	if(httppost.getHeaders("User-Agent").length == 0){
	    		httppost.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.10) Gecko/" + sdf.format(new Date()) + " Firefox/3.6.10");
	    	}
			for(Header h:httppost.getAllHeaders()){
				System.out.println("req head: " + h.getName() + ":" + h.getValue());
			}
	    	response = executePost(httppost);
			for(Header h:response.getAllHeaders()){
				System.out.println("resp head: " + h.getName() + ": " + h.getValue());
			}
			System.out.println("post返回: "+response.getStatusLine());
			String result = getEntityContent(response,charset);
			System.out.println("重新保存 cookies:");
	    	// This is the client's live store object, not a copy, so later requests keep changing
	    	// what the map holds.
	    	CookieStore cookiestore = httpclient.getCookieStore();
	    	if(isSaveCookie){
		    	USER_COOKIES_MAP.put(cookieKey, cookiestore);
	    	}
	    	printCookieLog(cookiestore);
	        return result;
	      } catch (RuntimeException e) {
	        if(httppost != null)httppost.abort();
	        System.out.println(e.getMessage());
	        e.printStackTrace();
	        throw e;
	      } catch(Exception e){
	        if(httppost != null)httppost.abort();
	        System.out.println(e.getMessage());
	        e.printStackTrace();
	        throw e;
	      }finally {
	    	try {
	    		if(response != null)response.getEntity().getContent().close();
			} catch (Exception e) {
			}
	      }
     }

	

    public String get(String host,String charset) throws Exception {
    	HttpGet httpget = new HttpGet(host);
    	try {
    		// The body is fully read before get returns, so aborting in finally does not cut the
    		// result short.
    		return get(httpget, charset);
    	} catch(Exception e){
    		throw e;
    	}finally{
      		httpget.abort();
      	}
    }
    
    public String get(String host, String charset, String referer) throws Exception {
    	HttpGet httpget = new HttpGet(host);
    	try {
    		httpget.setHeader("Referer",referer);
    		return get(httpget, charset);
    	} catch(Exception e){
    		throw e;
    	}finally{
      		httpget.abort();
      	}
    }

	/**
	 * Same flow as the POST variant except headers are not logged; the finally block closes the
	 * content and aborts the request on success as well as on failure.
	 */
	public String get(HttpGet httpget, String charset) throws Exception {
		HttpResponse response = null;
	    try {
	    	if(httpget.getHeaders("User-Agent").length == 0){
	    		httpget.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.10) Gecko/" + sdf.format(new Date()) + " Firefox/3.6.10");
	    	}
	    	response = executeGet(httpget);
	        String result = getEntityContent(response,charset);
	    	CookieStore cookiestore = httpclient.getCookieStore();
	    	if(isSaveCookie){
		    	USER_COOKIES_MAP.put(cookieKey, cookiestore);
	    	}
	    	printCookieLog(cookiestore);
	        return result;
	      } catch (RuntimeException e) {
	        System.out.println(e.getMessage());
	        e.printStackTrace();
	        throw e;
	      } catch(Exception e){
	        System.out.println(e.getMessage());
	        e.printStackTrace();
	        throw e;
	      }finally {
	    	try {
	    		if(response != null)response.getEntity().getContent().close();
				if(httpget != null)httpget.abort();
			} catch (Exception e) {
			}
	      }
     }

	/**
	 * The Referer is set only on the first request; executeGet sends redirects as new requests
	 * without it.
	 */
	public InputStream getInputStream(String host,String referer) throws Exception {
		HttpGet httpget = new HttpGet(host);
		httpget.setHeader("Referer",referer);
		return getInputStream(httpget);
	}

	public InputStream getInputStream(String host) throws Exception {
		HttpGet httpget = new HttpGet(host);
		return getInputStream(httpget);
	}
	
	/**
	 * Returns the entity's live stream unread and unclosed, so the caller must read and close it
	 * to release the connection. Returns null when the response has no entity. Cookies are saved
	 * before the body is read, since they arrive with the headers.
	 */
	public InputStream getInputStream(HttpGet httpget) throws Exception {

	    try {
	    	if(httpget.getHeaders("User-Agent").length == 0){
	    		httpget.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.10) Gecko/" + sdf.format(new Date()) + " Firefox/3.6.10");
	    	}
	    	HttpResponse response = executeGet(httpget);
	        HttpEntity entity = response.getEntity();
	        InputStream inputStream = null;
	        if (entity != null) {
	        	inputStream = entity.getContent();
	        }
	    	CookieStore cookiestore = httpclient.getCookieStore();
	    	if(isSaveCookie){
		    	USER_COOKIES_MAP.put(cookieKey, cookiestore);
	    	}
	    	printCookieLog(cookiestore);
	    	return inputStream;
	      } catch (RuntimeException e) {
	        if(httpget != null)httpget.abort();
	        System.out.println(e.getMessage());
	        e.printStackTrace();
	        throw e;
	      } catch(Exception e){
	        if(httpget != null)httpget.abort();
	        System.out.println(e.getMessage());
	        e.printStackTrace();
	        throw e;
	      }
	}
  
	public byte[] getByteArray(String host,String referer) throws Exception {
		HttpGet httpget = new HttpGet(host);
		httpget.setHeader("Referer",referer);
		return getByteArray(httpget);
	}

	public byte[] getByteArray(String host) throws Exception {
		HttpGet httpget = new HttpGet(host);
		return getByteArray(httpget);
	}

	/**
	 * Reads the stream one byte at a time into a list and copies it into an array. A response
	 * without an entity makes getInputStream return null, so read throws NullPointerException,
	 * which the RuntimeException branch aborts and rethrows.
	 */
	public byte[] getByteArray(HttpGet httpget) throws Exception {
	    try {
	        InputStream inputStream = getInputStream(httpget);
	        List<Byte> byteList = new ArrayList<Byte>();
	        int i = -1;
	        while((i = inputStream.read()) != -1){
	          byteList.add((byte)i);
	        }
	        // An empty body returns null rather than a zero-length array.
	        if(byteList.size() == 0) return null;
	        byte[] resultByte = new byte[byteList.size()];
	        for(int j = 0; j < byteList.size(); j++){
	        	resultByte[j] = byteList.get(j).byteValue();
	        }
	    	CookieStore cookiestore = httpclient.getCookieStore();
	    	if(isSaveCookie){
		    	USER_COOKIES_MAP.put(cookieKey, cookiestore);
	    	}
	    	printCookieLog(cookiestore);
	    	return resultByte;
	      } catch (RuntimeException e) {
	        if(httpget != null)httpget.abort();
	        System.out.println(e.getMessage());
	        e.printStackTrace();
	        throw e;
	      } catch(Exception e){
	        System.out.println(e.getMessage());
	        e.printStackTrace();
	        throw e;
	      }
	}
  
    /**
     * Redirects are sent as new requests built from the Location value, which carry neither this
     * Referer nor a User-Agent.
     */
    public HttpResponse executeGet(String host, String referer)throws Exception {
    	HttpGet httpget = new HttpGet(host);
    	httpget.setHeader("Referer",referer);
		return executeGet(httpget);
    }


    /**
     * Returns the response when there is no Location header or the redirect handler does not ask
     * to follow it; otherwise builds the target URL, releases the first response and calls itself,
     * once per redirect hop. Only 200 and the four redirect statuses pass; 404, 500 and also 201
     * or 204 throw a plain Exception.
     */
    public HttpResponse executeGet(HttpGet httpget)throws Exception {
    	try {
			HttpResponse response = null;
			try {
				response = httpclient.execute(httpget, localContext);
			} catch (Exception e) {
				throw e;
			}
			String location = getLocation(response);
			// Both checks must pass to follow: a Location value and the handler's decision, which
			// it makes from the response and shared context.
			if (location==null || location.length() <= 0
					|| !httpclient.getRedirectHandler().isRedirectRequested(response, localContext)){
				int st = response.getStatusLine().getStatusCode();
				if(st == HttpStatus.SC_MOVED_PERMANENTLY || st == HttpStatus.SC_MOVED_TEMPORARILY || st == HttpStatus.SC_SEE_OTHER || st == HttpStatus.SC_TEMPORARY_REDIRECT ){
					System.out.println("返回的	HTTP状态信息："+response.getStatusLine() + ";需要重定向，暂时不处理，返回");
					return response;
				}else if(st != HttpStatus.SC_OK){
					System.out.println("返回的	HTTP状态信息："+response.getStatusLine());
					throw new Exception("HTTP状态返回异常");
				}else{
					return response;
				}
			}else{
				String locUrl;
				if(!location.startsWith("http")) {
					locUrl = httpget.getURI().getScheme() + "://" + getResponseHost(httpget) + location;
				}else{
					locUrl = location;
				}
				System.out.println("重定向地址：" + location);
				// the first response is released before following; the redirected request is the one
				// aborted if following it fails
				if (response.getEntity() != null) response.getEntity().consumeContent();
				httpget = new HttpGet(locUrl);
				return executeGet(httpget);
			}
		} catch(RuntimeException e) {
			if(httpget != null)httpget.abort();
			throw e;
		}
    }
	
	/**
	 * Mirrors executeGet but checks that a redirect handler exists. When no handler exists, or it
	 * declines, control falls through to the same status check.
	 */
	private HttpResponse executePost(HttpPost httppost)throws Exception {
		HttpResponse response = null;
		try {
			response = httpclient.execute(httppost, localContext);
			String location = getLocation(response);
			if (location != null && location.length()>0) {
				if(httpclient.getRedirectHandler() != null){
					if(httpclient.getRedirectHandler().isRedirectRequested(response, localContext)){
						String locUrl = location;
						if (!location.startsWith("http")) {
							locUrl = httppost.getURI().getScheme() + "://" + getResponseHost(httppost) + location;
						}
						System.out.println("重定向地址：" + location);
						if (response.getEntity() != null) response.getEntity().consumeContent();
						// The follow-up POST is created from the URL alone, so the form body and
						// the original headers are not resent.
						return executePost(new HttpPost(locUrl));
					}
				}else{
					System.out.println("redirectHandler is null");
				}
			}
			int st = response.getStatusLine().getStatusCode();
			if( st == HttpStatus.SC_MOVED_PERMANENTLY || st == HttpStatus.SC_MOVED_TEMPORARILY || st == HttpStatus.SC_SEE_OTHER || st == HttpStatus.SC_TEMPORARY_REDIRECT ){
				System.out.println("返回的	HTTP状态信息："+response.getStatusLine() + ";需要重定向，暂时不处理，返回");
				return response;
			}else if(st != HttpStatus.SC_OK){
				System.out.println("返回的	HTTP状态信息："+response.getStatusLine());
				throw new Exception("HTTP状态返回异常");
			}
			return response;
		} catch (RuntimeException e) {
			if(httppost != null)httppost.abort();
			e.printStackTrace();
			throw e;
		}
	}
	
    /**
     * Returns an empty string when the response has no entity; charset is only a fallback for
     * entityToString.
     */
    public String getEntityContent(HttpResponse response, String charset)throws Exception{
		HttpEntity entity = response.getEntity();
		System.out.println("resp.getStatusLine(): " + response.getStatusLine());
		String content = "";
		if (entity != null) {
			content = entityToString(entity, charset);
			System.out.println("返回包："+content);
		}
		return content;
    	
    }
    
	/**
	 * Takes the charset parameter of the first Content-Type element, so "text/html; charset=GBK"
	 * gives GBK. It returns null when the header or parameter is absent.
	 */
	public String getContentCharSet(final HttpEntity entity) throws ParseException {

        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }
	
	/**
	 * Charset precedence is the Content-Type header, then the argument, then ISO-8859-1. Content
	 * length only sizes the initial buffer, and an unknown length of -1 becomes 4096. Closing the
	 * reader in finally also closes the entity stream.
	 */
	public String entityToString(final HttpEntity entity, String charset) throws IOException, ParseException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		InputStream instream = entity.getContent();
		String acceptEncoding = "";
		if (instream == null) {
			return "";
		}
		// Rejects lengths above the int range before the cast below, which would otherwise wrap to
		// a wrong capacity.
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}
		int i = (int) entity.getContentLength();
		if (i < 0) {
			i = 4096;
		}
		String content_charset = getContentCharSet(entity);
		if(content_charset != null) charset = content_charset;
		if (charset == null) {
			charset = "ISO-8859-1";
		}
		Header contentEncoding = null;
		if(entity.getContentEncoding() != null){
			contentEncoding = entity.getContentEncoding();
			acceptEncoding = contentEncoding.getValue();
		}
		System.out.println("acceptEncoding:" + acceptEncoding);
		InputStream decodedInstream = instream;
		// A case-insensitive substring test, so "gzip" or "x-gzip" is unzipped; any other encoding
		// is read as-is.
		if(acceptEncoding.toLowerCase().indexOf("gzip") > -1){
			decodedInstream = new GZIPInputStream(instream);
		}
		Reader reader = new InputStreamReader(decodedInstream, charset);
		CharArrayBuffer buffer = new CharArrayBuffer(i);
		try {
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}
	
	public String getResponseHost(HttpPost post)throws Exception{
		return post.getURI().toString().split("/")[2];
	}

	public String getResponseHost(HttpGet get)throws Exception{
		return get.getURI().toString().split("/")[2];
	}
	
	/**
	 * Returns the first Location header's value, or null when the response has none.
	 */
	public String getLocation(HttpResponse response){
		Header location = response.getFirstHeader("Location");
		if(location == null){
			return null;
		}
		return location.getValue();
	}

    /**
     * Returns html unchanged when savePath is null or empty or StringUtil.isNotEmpty(html) is
     * false. Otherwise each image URL found is fetched and saved, and its text in the HTML is
     * replaced by the local file path. A failure on one image leaves that URL in place and moves
     * on to the next. Errors outside the loop return html as it stood then.
     */
    public String downloadImg(String html, String savePath, String url) {

    	try {
    		if(savePath==null || savePath.equals("") || !StringUtil.isNotEmpty(html)) return html;
    		if(url != null && !url.equals("")){
    			html = HtmlUtil.replaceNoFullUrl(html, url);
    		}
    		// Matches the src value of an img tag whose src starts at most 500 characters after
    		// "img", ending before a quote, whitespace or angle bracket. For <img class="a"
    		// src="/p/x.png"> it matches /p/x.png.
    		Pattern pImg = Pattern.compile("(?<=(img|IMG)[^<>]{1,500}?(src|SRC)=['\"\\s]?)[^'\"<>]+?(?=['\"\\s<>])");
    		Matcher mImg = pImg.matcher(html);
    		StringBuffer sb = new StringBuffer();
    		savePath = HtmlUtil.removeRepeatUrlSuffix(savePath);
    		while(mImg.find()){
    			String imgUrl = mImg.group();
    			HttpEntity entity = null;
    			try {
    				// Each image is requested with its own URL as Referer; statuses other than 200
    				// or redirect throw and are caught below.
    				entity = executeGet(imgUrl, imgUrl).getEntity();
    				String imgName = HtmlUtil.getImgName();
    				String fileName = savePath + "/" + imgName;
    				if(entity != null){
    					File imgfile = new File(fileName);
    					FileOutputStream out = new FileOutputStream(imgfile);
    					try {
    						entity.writeTo(out);
    					} finally {
    						out.close();
    					}
    				}
    				// fileName is used as a Matcher replacement string, so any '$' or '\' in it is
    				// read as a group reference or escape.
    				mImg.appendReplacement(sb, fileName);
    			}catch(Exception e){
    				System.out.println(e.getMessage());
    				e.printStackTrace();
    			}finally{
    				// Runs after the file is written or after a failure; an exception here leaves
    				// the loop and reaches the outer catch.
    				if(entity != null)entity.getContent().close();
    			}
    		}
    		mImg.appendTail(sb);
    		html = sb.toString();
    	}catch(Exception e){
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return html;

    }

}
