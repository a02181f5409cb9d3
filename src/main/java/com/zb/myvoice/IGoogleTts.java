/*
 * Receives GoogleTts's SUCCESS or FAILURE code once a speech request ends.
 */
package com.zb.myvoice;

public interface IGoogleTts {
	public void onGoogleTtsFinished(int result);
}
