/*
 * Guesses whether ad traffic is being blocked by fetching a given ad domain in the background and
 * inspecting the HTTP status, body and headers. detectAdBlock stores the context and handler in
 * static fields, then runs an AsyncTask whose worker calls checkAdBlock; its result is handed to
 * the handler in onPostExecute. isNetworkConnected separates a real outage from blocking: a
 * failure counts as blocking only when the device reports a connection and a request to google.com
 * returns 200. Because handler and context are static, a second call before the first finishes
 * sends both results to the newest handler.
 */
package com.obrorix.custom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class CBSPerkSecurity {
	
	static PerkSecurityCallback mHandler;
	static Context mContext;
	static String TAG = "Perk Security";
	
	  // Callback interface...
    public interface PerkSecurityCallback 
    {
		public void completionHandler(boolean detected);

	}
    
	/**
	 * The context must be non-null whenever a check reaches isNetworkConnected, which calls
	 * getSystemService on it.
	 */
	public static void detectAdBlock(Context context, String strAdDomain, PerkSecurityCallback handler) {
		
		mContext = context;
		mHandler = handler;
		new detectAdBlockAsync().execute(strAdDomain);
	}
	
	private static class detectAdBlockAsync extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			Log.w(TAG, "13");
			try {
				Log.w(TAG, "14");
				String myURLString = params[0];
				Log.w(TAG, myURLString);
				
				if (!myURLString.toLowerCase(Locale.getDefault()).contains("http://")
					&& !myURLString.toLowerCase(Locale.getDefault()).contains("https://")) {
					myURLString = "http://" + myURLString;
				}
				
				Log.w(TAG, myURLString);
				
				
				Log.w(TAG, "15");
				return checkAdBlock(myURLString);
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}			
		}

		protected void onPostExecute(Boolean result) {
			try {
				Log.w(TAG, "16" + result);
				// Exceptions from the handler, including a null handler, are swallowed here.
				mHandler.completionHandler(result);
			} catch(Exception ex) {}
		}
	}
	
	private static final boolean checkAdBlock(String _url) {

		boolean isAdBlockEnabled = false;
		HttpURLConnection urlConnection = null;
		try {
			Log.w(TAG, "17");
	        URL url = new URL(_url);
	        
	        urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			Log.w(TAG, "18");
			int nHttpStatusCode = urlConnection.getResponseCode();
			
	Log.w(TAG, "nHttpStatusCode->" + nHttpStatusCode);
			
			InputStream inStream;
			try { 
				// getInputStream throws for error statuses such as 404, so the error stream is
				// read instead to get the body.
				inStream = urlConnection.getInputStream();
			} catch (Exception e) {
				inStream = urlConnection.getErrorStream();
			}
			
			Log.w(TAG, "19");

			BufferedReader inReader = new BufferedReader(new InputStreamReader(inStream));
			Log.w(TAG, "19_1");
			StringBuffer sb = new StringBuffer("");
			Log.w(TAG, "19_2");
			String line = "";
			Log.w(TAG, "19_3");
			String NL = System.getProperty("line.separator");
			Log.w(TAG, "19_4");
			while ((line = inReader.readLine()) != null) {
				sb.append(line + NL);
			}		
			Log.w(TAG, "20");
			inReader.close();
			
			String _responseString = sb.toString();
			Log.w(TAG, _responseString);
			
			Log.w(TAG, "21");
			
			// Any 2xx answer means the domain was reachable, so blocking is ruled out whatever the
			// body says.
			if (nHttpStatusCode >= 200 && nHttpStatusCode < 300) {
				Log.w(TAG, "22");
				isAdBlockEnabled = false;
			} else {
				Log.w(TAG, "23");
				// A non-2xx response counts as blocked if it carries no headers at all or its body
				// contains "black list" in any letter case.
				if (_responseString != null) {
					Log.w(TAG, "24");
					if (urlConnection.getHeaderFields().size() <= 0) {
						Log.w(TAG, "25");
						isAdBlockEnabled = true;
					} else if (_responseString.toLowerCase(Locale.getDefault()).contains("black list")) {
						Log.w(TAG, "26");
						isAdBlockEnabled = true;
					}
					Log.w(TAG, "27");
				}
				
				// NOTE : If AdBlock and it will not return any Response
				if (nHttpStatusCode == 0 || nHttpStatusCode == 403) {
					Log.w(TAG, "28");
					if (isNetworkConnected()) {
						Log.w(TAG, "32");
						isAdBlockEnabled = true;
					}
				}
			}
			Log.w(TAG, "Code->" + nHttpStatusCode + "Result->" + _responseString + "size->" + urlConnection.getHeaderFields().size());
			
			Log.w(TAG, "29");
	        
		} catch (Exception e) {
			Log.w(TAG, "30");
			Log.w(TAG, e.toString());
			
			// NOTE : If AdBlock and it will not return any Response
			if (e.toString().toLowerCase(Locale.getDefault()).contains("unable to resolve host")) {
				Log.w(TAG, "31");
				if (isNetworkConnected()) {
					Log.w(TAG, "32_1");
					isAdBlockEnabled = true;
				}
			}
			
		} finally {
			try {
				Log.w(TAG, "35");
				// urlConnection stays null if building the URL or opening the connection failed,
				// so disconnect is guarded.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				Log.w(TAG, "36");
				Log.w(TAG, e.toString());
				Log.w(TAG, "37");
			}
			
		}
		
		Log.w(TAG, "38");
		
        return isAdBlockEnabled;
	}

	private static boolean isNetworkConnected() {

		Log.w(TAG, "39");
		// Called from the AsyncTask worker thread, so the blocking probe below does not stall the
		// UI.
		final ConnectivityManager mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		boolean bIsNetowrkConnected = (info != null && info.isConnected());
		if (bIsNetowrkConnected) {
			
			try {
				Log.w(TAG, "39_1");
				URL url = new URL("http://google.com");
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				// Only the connect timeout is set, to 10 seconds; no read timeout is set.
				urlc.setConnectTimeout(10000);
				urlc.connect();
				// Any status other than 200 marks the network as unavailable.
				if (urlc.getResponseCode() == 200) {
					Log.w(TAG, "Success !");
				} else {
					Log.w(TAG, "39_4");
					bIsNetowrkConnected = false;
				}
				urlc.disconnect();
			} catch (Exception e) {
				Log.w(TAG, "39_3");
				bIsNetowrkConnected = false;
			}

			
		} else {
			Log.w(TAG, "39_5");
		}
		return bIsNetowrkConnected;
	}
}
