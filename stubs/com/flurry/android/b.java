/*
 * Stand-in for the analytics SDK's session listener (the SDK is not served here): told when a
 * session has started.
 */
package com.flurry.android;

public interface b {

	/** The session has started. */
	void a();
}
