package com.sun.media.rtsptoolbox;

import java.net.InetAddress;

/**
 * VOD client interface definition
 */

public interface VodClient {

	/**
	 * call after allocate for generating array of contents available
	 *
	 * @return content in form of array of VodContent
	 */

	public VodContent[] getContent();

	/**
	 * called to set the content to be played, specify url and host.
	 *
	 * @param url url for content
	 * @param host host address
	 * @return 0 on success
	 */
	public int setup(String url, InetAddress host);

	/**
	 * called to start playback.
	 * @return 0 on success
	 */
	public int play();

	/**
	 * called to pause playback.
	 * @return 0 on success
	 */
	public int pause();

	/**
	 * called to rewind content.
	 *
	 * @param speed for rewinding content
	 * @return 0 on success
	 */
	public int rewind(float speed);

	/**
	 * called to fast forward content
	 *
	 * @param speed for fast forward
	 * @return 0 on success
	 */
	public int fastForward(float speed);

	/**
	 * stop playback.
	 * @return 0 on success
	 */
	public int teardown();
}
