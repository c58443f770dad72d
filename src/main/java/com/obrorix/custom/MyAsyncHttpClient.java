/*
 * Runs one WebService GET request off the main thread, calling the callback's onStart before it
 * begins and, afterwards, onFinished with the response, or null if getAPIResponse throws.
 */
package com.obrorix.custom;

import android.os.AsyncTask;

public class MyAsyncHttpClient {

	getAPICall mCurrentGetAPICall;
	public void get(String nUrl, String nParam, MyCallback callback) {
    	
    	// Only the latest task is kept in this field; earlier ones still run and report to their
    	// own callbacks.
    	mCurrentGetAPICall = new getAPICall(nUrl, nParam, callback);
        mCurrentGetAPICall.execute();
	}
    
    private class getAPICall extends AsyncTask<String, Void, WebServiceResponse> {		
		
    	String mUrl = "";
		String mParams = "";
		MyCallback mCallback;
		   
		public getAPICall(String nUrl, String nParam, MyCallback callback) {
			mUrl = nUrl;
			mParams = nParam;
			mCallback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			mCallback.onStart();
			super.onPreExecute();
		}
		
		@Override
		protected WebServiceResponse doInBackground(String... params) {			
			WebServiceResponse apiResponse = null;
			try {
				apiResponse = WebService.getAPIResponse(mUrl, mParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return apiResponse;
		}

		protected void onPostExecute(WebServiceResponse result) {
			try {
				// Exceptions thrown by the callback are swallowed.
				mCallback.onFinished(result);
			} catch(Exception ex) {}
		}
	}
	
}
