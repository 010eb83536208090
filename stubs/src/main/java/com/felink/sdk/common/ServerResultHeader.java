/*
 * Stand-in for the maker's com.felink.sdk.common library, which no registry serves:
 * only the members that the ad SDK calls.
 */
package com.felink.sdk.common;

/** What a request to the server gave back. */
public class ServerResultHeader {

	private final int responseCode;
	private final String responseJson;
	private final boolean timeOut;

	public ServerResultHeader(int responseCode, String responseJson, boolean timeOut) {
		this.responseCode = responseCode;
		this.responseJson = responseJson;
		this.timeOut = timeOut;
	}

	/** The server answered 200. */
	public boolean isRequestOK() {
		return responseCode == 200;
	}

	public String getResponseJson() {
		return responseJson;
	}

	/** The request timed out before an answer came. */
	public boolean isTimeOut() {
		return timeOut;
	}
}
