package com.galdavik.monkeywrench.mweb.api;

/**
 * MWeb accepts a filter class only when it declares this interface directly.
 */
public interface MWEBDataFilter {
	/**
	 * @param data The packet data to filter
	 * @return The filtered data.
	 */
	public String filter(String data);
}
