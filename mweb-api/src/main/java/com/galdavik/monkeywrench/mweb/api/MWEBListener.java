package com.galdavik.monkeywrench.mweb.api;

/**
 * <p>Client classes can make use of MWEBListener objects be added to an MWeb instance to obtain notifications about certain
 * things happening in the library.
 * <p>
 */
public interface MWEBListener {
	/**
	 * Both callbacks carry the connection id, so a listener can pair each connect with its
	 * disconnect.
	 */
	public void connected(long connectionId, String userName);
	public void disonnected(long connectionId, boolean timedOut);
}
