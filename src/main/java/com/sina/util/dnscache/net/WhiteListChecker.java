/*
 * Asks a check-IP service whether an IP resolved for a domain passes, and caches each answer per
 * IP in DnsCacheManager's checkResults so later calls for that IP skip the network. Failures are
 * reported through XdcsEventUtil events or printed, never thrown, and end in false. Other helpers
 * send plain HttpURLConnection GETs that return body text only on a 200, run a POST reachability
 * probe, and build cached app-version and User-Agent strings. DnsHttpClient adds that User-Agent
 * to each request it builds.
 */
package com.sina.util.dnscache.net;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sina.util.dnscache.DnsCacheManager;
import com.sina.util.dnscache.DnsConfigLoader;
import com.sina.util.dnscache.XdcsEventUtil;
import com.ximalaya.ting.android.opensdk.httputil.HttpUrlUtil;
import com.ximalaya.ting.android.opensdk.httputil.XimalayaException;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.routeservice.service.freeflow.IFreeFlowService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class WhiteListChecker {
	/**
	 * A non-static inner class, so each instance is created through a WhiteListChecker, as
	 * checkWhiteList does.
	 */
	public class CheckResult {
		public String ip;
		public String check;	// 白名单检查结果
		public String realCheck;// 真实检查结果
	}
	private static String whiteListUrl = "http://dns.test.example/whiteList/add/";
	private static String appVersion = "";
	private static String userAgent = "";

	
	public WhiteListChecker() {
	}
	
	public String fetch(String url) {
		return fetchWithHost(url, "");
	}
	
	
	/**
	 * Synchronized on the checker, so checks through one instance run one at a time and a later
	 * caller for the same IP finds the cached answer. Returns true only when check equals "true",
	 * ignoring case.
	 */
	public synchronized boolean checkWhiteList(String ip, String domain, String provider)  {
		if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(domain)) {
			return false;
		}

		// Any cached entry ends the method without a request, even one whose check was "false" or
		// absent.
		CheckResult checkResult = DnsCacheManager.getInstance().checkResults.get(ip);
		if (checkResult != null) {
			if ("true".equalsIgnoreCase(checkResult.check)) {
				return true;
			} else {
				return false;
			}
		}


		Map<String, String> params = new HashMap<>();
		params.put("ip", ip);
		params.put("domain", domain);
		Map<String, String> headers = new HashMap<>();
		// ip and domain go as query parameters, while provider goes as a header; the request goes
		// through DnsHttpClient, so Cookie and User-Agent are added too.
		headers.put("provider", provider);

		long startTime = System.currentTimeMillis();
		try {
			Response response = DnsHttpClient.requestSync(DnsConfigLoader.getCheckIpUrl(), params, headers);
			if (response == null || !response.isSuccessful()) {
				if (response == null) {
					XdcsEventUtil.sendNormalRequestEvent(DnsConfigLoader.getCheckIpUrl(), getUserAgent(), startTime+"", "response is null");
				} else if (!response.isSuccessful()) {
					// The status code stays readable after the response is closed.
					response.close();
					String requestUrl ="";
					if (response != null && response.request() != null && response.request().url() != null ) {
						requestUrl = response.request().url().toString();
					}
					XdcsEventUtil.sendNormalRequestEvent(requestUrl, getUserAgent(), startTime+"", "response code" + response.code());
				}
			} else {

				String requestUrl = "";
				if (response != null && response.request() != null && response.request().url() != null ) {
					requestUrl = response.request().url().toString();
				}

				ResponseBody body = response.body();
				if (body != null) {
					String resultData = body.string();
					if (!TextUtils.isEmpty(resultData)) {
						// A body that is not a flat JSON object of strings throws here, is caught
						// below, and returns false without caching.
						Map<String, String> answer = new Gson().fromJson(resultData, new TypeToken<HashMap<String, String>>() {}.getType());
						String check = answer.get("check");
						String realCheck = answer.get("realCheck");

						CheckResult result = new CheckResult();
						result.ip = ip;
						result.check = check;
						result.realCheck = realCheck;
						// Cached before any return, so a "false" or missing check is also
						// remembered and never re-queried.
						DnsCacheManager.getInstance().checkResults.put(ip, result);

						if ("true".equalsIgnoreCase(check)) {
							return true;
						} else if("false".equalsIgnoreCase(check)) {
							// Only an explicit "false" sends an event; any other value falls
							// through to return false.
							XdcsEventUtil.sendHttpDnsCheckIpEvent(domain, ip, startTime + "", provider);
						}
					}
				} else {
					XdcsEventUtil.sendNormalRequestEvent(requestUrl, getUserAgent(), startTime+"", "ResponseBody is null");
				}
			}

		}  catch (Exception e) {
			Logger.i("ApacheHttpClientNetworkRequests", e+ "  " + ip+ "  " + domain);
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * A null or empty hostName sends no extra headers; fetch always passes "", so it never sets
	 * host.
	 */
	public String fetchWithHost(String url, String hostName) {
		HashMap<String,String> map=null;
		if(hostName!=null&&!hostName.equals("")){
			map=new HashMap<>();

			map.put("host",hostName);
		}
		return fetchWithHeaders(url,map);
	}
	
	/**
	 * Returns null on any non-200 code or exception, and the connection is disconnected in finally
	 * either way.
	 */
	public String fetchWithHeaders(String url, HashMap<String,String> map) {
		HttpURLConnection connection = null;
		String returnString = null;
		try {
			try {
				connection = HttpUrlUtil.getHttpURLConnection(url, HttpUrlUtil.mConfig, "GET",new IFreeFlowService.ISetHttpUrlConnectAttribute(){

				});
				if (map != null) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						connection.setRequestProperty(entry.getKey(), entry.getValue());
					}
				}

				int respCode = connection.getResponseCode();
				if (respCode == 200) {
					returnString = readStream(connection.getInputStream());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return returnString;
	}

	public static String getAppVersion() throws XimalayaException {
		if(DnsCacheManager.context == null) {
			return "";
		}

		if (TextUtils.isEmpty(appVersion)) {
			try {
				PackageManager manager = DnsCacheManager.context.getPackageManager();
				String packageName = DnsCacheManager.context.getPackageName();
				appVersion = manager.getPackageInfo(packageName, 0).versionName;
				if(!TextUtils.isEmpty(appVersion)) {
					// keep only the first three parts of a longer version name
					String[] versionArray = appVersion.split("\\.");
					if(versionArray != null && versionArray.length > 3) {
						StringBuilder buffer = null;
						for(int i=0;i<3;i++) {
							if(buffer == null) {
								buffer = new StringBuilder(); 
								buffer.append(versionArray[i]);
							} else {
								buffer.append(".");
								buffer.append(versionArray[i]);
							}
						}
						if(buffer != null) {
							appVersion = buffer.toString();
						}
					}
				}
			} catch (Exception e) {
				appVersion = "";
			}
		}
		return appVersion;
	}

	/**
	 * Built once and then cached for good, for example "ting_6.5.3(Pixel+7,Android30)" with the
	 * model URL-encoded. If the version was empty at that moment, the cached string keeps it
	 * empty.
	 */
	public static String getUserAgent() throws XimalayaException {
		if(DnsCacheManager.context == null) {
			return "";
		}

		if (TextUtils.isEmpty(userAgent)) {
			StringBuilder builder = new StringBuilder();
			builder.append("ting_");
			builder.append(getAppVersion());
			builder.append("(");
			try {
				builder.append(URLEncoder.encode(Build.MODEL, "utf-8"));
			} catch (UnsupportedEncodingException e) {
			}
			builder.append(",");
			builder.append("Android");
			builder.append(Build.VERSION.SDK_INT);
			builder.append(")");
			userAgent = builder.toString();
		}
		return userAgent;
	}

	/**
	 * Sends a POST with no body and returns true only for a 200; a null URL or any exception gives
	 * false.
	 */
	public static boolean isUrlReachable(String urlString, String hostname) {
		boolean result = false;
		if (urlString==null) return false;

		try {
			HttpURLConnection connection = HttpUrlUtil.getHttpURLConnection(urlString, HttpUrlUtil.mConfig, "POST",new IFreeFlowService.ISetHttpUrlConnectAttribute() {

			});
			if (!TextUtils.isEmpty(hostname)) {
				connection.setRequestProperty("host", hostname);
			}
			int respCode = connection.getResponseCode();
			// Disconnecting after the code has been read does not change the result.
			connection.disconnect();
			if (respCode == 200) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Copies the stream one byte at a time until end of stream and decodes the bytes with the
	 * platform default charset; it does not close the stream.
	 */
	public static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i;
		while ((i = is.read()) != -1) {
			baos.write(i);
		}
		return baos.toString();
	}
}
