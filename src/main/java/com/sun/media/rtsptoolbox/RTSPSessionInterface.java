package com.sun.media.rtsptoolbox;

/**
 * Session contract. In RTSPDefaultSession, int commands return 0 on success and -1 on failure or
 * when disabled.
 */
public interface RTSPSessionInterface {

    /**
     * Flag values for the handler's GET_PARAMETER call: true for a bare keep-alive ping, false for
     * a real query.
     */
    static final boolean PING_REQUEST = true;
    static final boolean NOT_PING_REQUEST = false;

    /**
     * add listener for session events
     *
     * @param rseListener listener for session events
     */
     public void addRtspSessionListener(RtspSessionListener rseListener);

    /**
     * remove listener for session events
     *
     * @param rseListener listener for session events
     */
    public void removeRtspSessionListener(RtspSessionListener rseListener);

    /**
     * notify registered listeners of a session event
     */
    public void notifySessionListenerOfEvent(RtspSessionListenerEvent event);

    /**
     * disable the rtsp session
     */
    public void disableRtspSession();

    /**
     * enable the rtsp session
     */
    public void enableRtspSession();

    public boolean isRtspSessionEnabled();

    /**
     * RTSPDefaultSession always returns -1.
     */
    public int getRtspSessionState();

    /**
     * get the session id
     */
    public int getRtspSessionIdentifier(String url);

    /** set the URL/URI to send
     */
    public void setUrl(String url);

    /**
     * get Duration of requested content
     *
     * @param url requested content
     * @return duration of requested content
     */
    public long getDuration(String url);

    /**
     * get latest position
     *
     * @return latest position
     */
    public long getPosition();

    /**
     * called to get the options supported by the Content Server.
     *
     * @param url url
     */
    public int Options(String url, StringBuffer buf);

    /**
     * called to get the options supported by the Content Server.
     *
     * @param url url
     */
    public int Options(String url, String ContRequested, StringBuffer buf);

    /**
     * called to get a description of the content.
     *
     * @param url url
     */

    public int Describe(String url, String utcRange);

    /**
     * called to get a description of the content.
     *
     * @param target url
     */
    public int Describe(String target);

    /**
     * called to announce the content.
     *
     * @param url url
     */
    public int Announce(String url, String names[], String values[]);

    /**
     * RTSPDefaultSession joins mediaAccess and destination into the transport value with no
     * separator.
     */
    public int setup(String url, String destination,
                     String mediaAccess, String transportOption);

    /**
     * called to set the content to be played, specify url and destination.
     *
     * @param url url for content
     * @param destination transport destination
     * @return 0 on success
     */
    public int setup(String url, String destination);

    public int play();

    /**
     * called to set start point in the content to play from and start playing(seek).
     * @param time time to start playback from. The units is second.
     * @return 0 on success
     */
    public int play(String time);

    /**
     * called to set start point in the content to play from and start playing(seek).
     * @param time time to start playback from. The units is milisecond.
     * @return 0 on success
     */
    public int playAt(int time);

    /**
     * called to start the playback at certain speed.
     * @param speed playback speed
     * @return 0 on success
     */
    public int play(float speed);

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

    public int getParameter(String param, StringBuffer value);

    /**
     * RTSPDefaultSession sends a ping GET_PARAMETER over the current or a new connection.
     */
    public int pingServer(String url);

    public int setParameter(String target, String values[], String ranges[]);

    /**
     * NPT is passed to the handler together with the URL and the UTC range.
     */
    public int Record(String target, String utcRange, StringBuffer NPT);

    public void setKeepAliveDelay(int delay);

    public String getDestinationIpAddress();

    /**
     * Same effect as disableRtspSession.
     */
    public void disable();

    /**
     * 0 until a setup succeeds.
     */
    public int getClientPort();
}
