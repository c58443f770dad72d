/*
 * Builds a GET URL from a base address and a query string with the stored API key appended, sends
 * it with a Device-Info header, and returns the body text and status. Failures are not thrown to
 * the caller; they are folded into the returned WebServiceResponse.
 */
package com.obrorix.custom;

import com.obrorix.CommercialBreakSDKUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebService {
		
	public static String appendExtraParams(String _params) {
		String _appedParams = "";
		// An empty query gives "api_key=..." alone; otherwise the key is joined with '&', so "a=1"
		// becomes "a=1&api_key=...". A null query throws.
		if(_params.equals("")) {
			_appedParams += "api_key=" + CommercialBreakSDKUtils.getAPIKey(CommercialBreakSDKUtils.m_context);
		} else {
			_appedParams = _params;
			_appedParams += "&api_key=" + CommercialBreakSDKUtils.getAPIKey(CommercialBreakSDKUtils.m_context);
		}
		
		return _appedParams;

	}
	 
	public static final WebServiceResponse getAPIResponse(String _url, String _params) {

		String _responseString = "";
		// 500 stays as the status if the request fails before a response code is read, and the
		// body stays empty.
		int nHttpStatusCode = 500;
		try {
			String urlString = _url + "?" + appendExtraParams(_params);	        
	        URL url = new URL(urlString);
	        
	        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			urlConnection.setRequestProperty("Device-Info", CommercialBreakSDKUtils.getDeviceInfo()); 
			
			nHttpStatusCode = urlConnection.getResponseCode();
			
			InputStream inStream;
			try { 
				inStream = urlConnection.getInputStream();
			} catch (Exception e) {
				// The error stream supplies the body for failing statuses; the status code is
				// returned unchanged either way.
				inStream = urlConnection.getErrorStream();
			}
			
			BufferedReader inReader = new BufferedReader(new InputStreamReader(inStream));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			// Each line gets the platform line separator appended, so a non-empty body always ends
			// with one.
			while ((line = inReader.readLine()) != null) {
				sb.append(line + NL);
			}		
			inReader.close();
	
			_responseString = sb.toString();
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new WebServiceResponse(_responseString, nHttpStatusCode);	
	}
	    
}
