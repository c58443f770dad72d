/*
 * Pairs a response body with its HTTP status code in two public fields, set together by the
 * constructor.
 */
package com.obrorix.custom;

public class WebServiceResponse {
	
	public String responseString;
	public int responseStatusCode;
	
	public WebServiceResponse(String _responseString, int _responseStatusCode) {
		responseString = _responseString;
		responseStatusCode = _responseStatusCode;
	}
}
