package com.altatro.paycontrol.sdk;

/**
 * A {@link Runnable} that carries the result of executing SDK methods
 * asynchronously.
 */
abstract class ResponseTask implements Runnable {

	/**
	 * The response is set and read through plain accessors with no synchronization.
	 */
	private ResponseItem response;

	/**
	 * @return The results of the task execution.
	 */
	public ResponseItem getResponse() {
		return response;
	}

	/**
	 * Sets the results of the task execution.
	 * 
	 * @param response
	 *            The results of the task execution.
	 */
	public void setResponse(ResponseItem response) {
		this.response = response;
	}
}
