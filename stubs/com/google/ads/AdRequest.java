// Stand-in for the ad service's request, which no registry here serves: only what the app calls.
package com.google.ads;

public class AdRequest {
	/**
	 * No constants here, unlike the ads library's ErrorCode.
	 */
	public enum ErrorCode {
	}
}
