/*
 * Notified when a MyAsyncHttpClient request starts and when its response arrives.
 */
package com.obrorix.custom;

public interface MyCallback {
	
	void onStart();
	void onFinished(WebServiceResponse response);
}
