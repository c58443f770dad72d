// Stand-in for the YuMe SDK's YuMeException: thrown by the SDK interface's calls.
package com.yume.android.sdk;

public class YuMeException extends Exception {
	public YuMeException(String message) {
		super(message);
	}
}
