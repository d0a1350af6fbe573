package com.sun.media.rtsptoolbox;

/**
 * Vod Content
 */

public class VodContent {

	/** title of content */
	public String title;

	/** server url */
	public String url;

	/**
	 * create
	 *
	 * @param title title of content
	 * @param url server url
	 */
	public VodContent(String title, String url) {
		// Both values are stored as given, without checks, in public mutable fields.
		this.title = title;
		this.url = url;
	}

}
