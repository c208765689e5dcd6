package com.valmelio.fanfiction.utils;

import android.os.Build;

import com.valmelio.fanfiction.reference_objects.User;

import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * General Connection utility functions
 * 
 */
public class Connection {

	// The system property valmelio.ws points the app at another web service, e.g. one on this machine.
	public static final String BASE_URL = System.getProperty("valmelio.ws", "https://ws.valmelio.com/webservice/rest/");
	public static final String APP_ID = "AND-MOV2";
	private static final String APP_VERSION ="2.2.0";

	private static HashMap<String, String> cache;
	private static final int CACHE_LIMIT = 10;

	public static int TIMEOUT = 10000;
	
	static {

		cache = new HashMap<String, String>();
	}

	/**
	 * Returns a string based on a GET request to the url passed as parameter.
	 * 
	 * @param urlString [String]
	 * @return [String]
	 */
	public static String get(String urlString) {

		String responseString = "";

		// isCached returns null on a miss, so length() throws and the catch below treats it as not
		// cached. A cached empty string also counts as a miss and is fetched again.
		responseString = isCached(urlString);

		try {

			if (responseString.length() > 0) {

				return responseString;
			}
		} catch (Exception e) {

			// not cached
			responseString = "";
		}
		
		try {

			HttpParams httpParameters = new BasicHttpParams();

	    			// Only the connect timeout is set here. TIMEOUT is in milliseconds, so 10000
	    			// is 10 s.
	    			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);

	    			HttpClient client = new DefaultHttpClient(httpParameters);

			responseString = "";
			String getURL = BASE_URL + urlString;
			HttpGet get = new HttpGet(getURL);
			get.addHeader("User-Agent", buildUserAgent(NOT_AVAILABLE));
			get.addHeader("accept", "application/json");
			if (User.isLoggedIn()) {
				get.addHeader("x-mws-token", User.getToken());
			}

			get.addHeader("x-mws-lang", User.getLocale());
			get.addHeader("x-mws-app-version", APP_VERSION);
			get.addHeader("x-mws-app-id",APP_ID);

			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) {

				responseString += EntityUtils.toString(resEntityGet, "UTF-8");
			}
			// An error status's body is returned but not cached.
			if (responseGet.getStatusLine().getStatusCode() >= 400) {
				return responseString;
			}

		} catch (Exception e) {

			e.printStackTrace();
			// Any failure, including a timeout, yields "" and is not cached.
			return "";
		}

		// Only successful GETs reach here, so a failed request is retried on the next call. The
		// key is the relative URL alone, so token and locale headers do not separate entries until
		// clearCache is called.
		putInCache(urlString, responseString);

		return responseString;
	}

	/**
	 * Returns a string based on a POST request to the url passed as parameter with params passed in parameters.
	 * 
	 * @param urlString [String]
	 * @param params [List<NameValuePair>]
	 * 
	 * @return [String]
	 */
	public static String post(String urlString, List<NameValuePair> params) {

		String responseString = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();

	    			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);

	    			HttpClient client = new DefaultHttpClient(httpParameters);

			responseString = "";
			String postURL = BASE_URL + urlString;
			HttpPost post = new HttpPost(postURL);
			post.addHeader("User-Agent", buildUserAgent(NOT_AVAILABLE));
			post.addHeader("accept", "application/json");
			if (User.isLoggedIn()){
				post.addHeader("x-mws-token", User.getToken());
			}
			post.addHeader("x-mws-lang", User.getLocale());
			post.addHeader("x-mws-app-version", APP_VERSION);
			post.addHeader("x-mws-app-id",APP_ID);
			// The form body is URL-encoded as UTF-8. POST responses are never cached.
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
			
			post.setEntity(ent);
			HttpResponse responsePOST = client.execute(post);
			HttpEntity resEntity = responsePOST.getEntity();
			if (resEntity != null) {

				responseString += EntityUtils.toString(resEntity, "UTF-8");
			}

		} catch(Exception e){

			e.printStackTrace();
			return "";

		}
		return responseString;
	}

	/**
	 * Returns a String containing the url response if the request is cached, null otherwise.
	 * 
	 * @param urlRequest
	 * @return
	 */
	public static String isCached(String urlRequest) {

		return cache.get(urlRequest);
	}

	/**
	 * Caches the Web service response and the url request.
	 * 
	 * @param urlRequest
	 * @param WSResponse
	 * 
	 */
	public static void putInCache(String urlRequest, String WSResponse) {

		if (cache.size() >= CACHE_LIMIT) {

			// HashMap iteration order is unspecified, so the removed entry is arbitrary rather
			// than the oldest. This keeps the size at most CACHE_LIMIT (10), and it evicts even
			// when urlRequest is already a key.
			cache.remove(cache.keySet().iterator().next());
		}

		cache.put(urlRequest, WSResponse);
	}

	/**
	 * Clear the GET cache.
	 */
	public static void clearCache() {

		cache.clear();
	}

	private static final String NOT_AVAILABLE = "NOT AVAILABLE";
	/**
	 * Builds the JSON User-Agent header value from the device model, OS version and the given user agent.
	 */
	public static String buildUserAgent(String oldUA){

		String userAgent = "";

		// Produces e.g. {"device-name":"<model>", "device-os":"<release>", "user-agent":"NOT
		// AVAILABLE"}, with the values inserted unescaped.
		userAgent = "{\"device-name\":\""+Build.MODEL +"\", "+
				"\"device-os\":\""+Build.VERSION.RELEASE+"\", "+
				"\"user-agent\":\""+oldUA+"\"}";
		return userAgent;

	}
}
