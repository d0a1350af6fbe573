package com.sun.media.rtsptoolbox;

import com.sun.media.rtsptoolbox.client.rtsp.RtspConnectionHandler;
import com.sun.media.rtsptoolbox.client.rtsp.RtspListener;
import com.sun.media.rtsptoolbox.client.rtsp.protocol.Message;
import com.sun.media.rtsptoolbox.util.Logging;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps one RtspConnectionHandler. Commands return 0 on success and -1 on failure. While disabled,
 * commands return -1 and getDuration and getPosition return 0, without contacting the server.
 */
public class RTSPDefaultSession implements RtspListener, RTSPSessionInterface, VodClient {

    private RtspConnectionHandler rtsp;
    /**
     * Only the setup methods set this, and nothing here clears it. Once it is true, every request
     * skips createConnection and reuses the open connection.
     */
    private boolean connected = false;
    /**
     * Set before the PLAY is sent, whatever its result. rewind reads it to decide whether to pause
     * first.
     */
    private boolean playing;
    private String url;
    private EOSListener listener;
    private boolean disabled = false;
    /**
     * Copied from the handler only after a successful SETUP, so it stays 0 until then.
     */
    public int client_port;
    public String destinationIpAddress;

    /** rtsp listeners */
    private List rtspClientListeners = new ArrayList();

    /**
     * Create the session
     */
    public RTSPDefaultSession() {
        // The handler gets this session as its RtspListener, so server status arrives in
        // postStatusMessage.
        rtsp = new RtspConnectionHandler(this);
        playing = false;
    }

    public void addRtspSessionListener(RtspSessionListener listener) {
        synchronized(rtspClientListeners) {
            rtspClientListeners.add(listener);
        }
    }

    public void removeRtspSessionListener(RtspSessionListener listener) {
        synchronized(rtspClientListeners) {
            rtspClientListeners.remove(listener);
        }
    }

    /**
     * Delivers the event on the caller's thread, once per listener, in the order listeners were
     * added. With no listeners, only a log line is written.
     */
    public void notifySessionListenerOfEvent(RtspSessionListenerEvent event) {
        if(rtspClientListeners != null) {
            if(!rtspClientListeners.isEmpty()) {
                Iterator listeners;
                synchronized(rtspClientListeners) {
                    listeners = new ArrayList(rtspClientListeners).iterator();
                }

                while(listeners.hasNext()) {
                    RtspSessionListener listener = (RtspSessionListener)listeners.next();
                    listener.notifySessionListener(event);
                }
            }
            else {
                Logging.println("notifyClientListenerOfEvent: no listeners registered ");
            }
        }
    }

    /**
     * disable the rtsp session
     */
    public void disableRtspSession() {
        disabled = true;
    }

    /**
     * enable the rtsp session
     */
    public void enableRtspSession() {
        disabled = false;
    }

    public boolean isRtspSessionEnabled() {
        return !disabled;

    }

    public int getRtspSessionState() {
        return -1;
    }

    /**
     * get the session id
     */
    public int getRtspSessionIdentifier(String url) {
        return 0;
    }

    /** set the URL/URI to send
     */
    public void setUrl(String url) {
        rtsp.setUrl(url);
    }

    /**
     * get Duration of requested content
     *
     * @param content requested content name
     * @return duration of requested content
     */
    public long getDuration(String content) {
        // A disabled session and a failed DESCRIBE both give 0, so callers cannot tell them apart.
        if(disabled) {
            return 0;
        }

        long dur = 0;
        url = content;
        rtsp.setUrl(url);

        // The duration is read only after a successful DESCRIBE; otherwise it stays 0.
        if(connected || rtsp.createConnection()) {
            if(rtsp.rtspDescribe(null)) {
                dur = rtsp.getDuration();
            }
        }

        return dur;
    }

    /**
     * get latest position
     *
     * @return latest position
     */
    public long getPosition() {
        System.out.println("getposition  ");

        if(disabled) {

            System.out.println("getposition is disabled ");
            return 0;
        }

        return rtsp.getPosition();
    }

    /**
     * called to get the options supported by the Content Server.
     *
     * @param content_server Content Server
     */
    public int Options(String content_server, StringBuffer buf) {
        // "*" asks for the server's options in general rather than for one resource.
        return Options(content_server, "*", buf);
    }

    /**
     * called to get the options supported for a particular url based on.
     * The content server
     *
     * @param ContRequested content requested
     */
    public int Options(String url, String ContRequested, StringBuffer buf) {
        if(disabled) {
            return -1;
        }

        this.url = url;
        rtsp.setUrl(url);

        if(connected || rtsp.createConnection()) {
            if(rtsp.rtspOptions(ContRequested, buf)) {
                Logging.println("rtsp default session: options " + buf.toString());
                return 0;
            }
        }

        return -1;
    }

    /**
     * called to get a description of the content.
     *
     * @param url url of the content
     */
    public int Describe(String url, String utcRange) {
        if(disabled) {
            return -1;
        }

        this.url = url;
        rtsp.setUrl(url);

        if(connected || rtsp.createConnection()) {
            if(rtsp.rtspDescribe(utcRange)) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * called to get a description of the content.
     *
     * @param url url of the content
     */

    public int Describe(String url) {
        if(disabled) {
            return -1;
        }

        this.url = url;
        rtsp.setUrl(url);

        if(connected || rtsp.createConnection()) {
            if(rtsp.rtspDescribe(null)) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * called to announce the content
     *
     * @param url url of the content
     */
    public int Announce(String url, String names[], String values[]) {
        if(disabled) {
            return -1;
        }

        this.url = url;
        rtsp.setUrl(url);

        if(connected || rtsp.createConnection()) {
            if(rtsp.rtspAnnounce(names, values)) {
                return 0;
            }
        }
        return -1;
    }

    public int setup(String url, String destination,
                     String mediaAccess, String transportOption) {

        if(disabled) {
            return -1;
        }

        this.url = url;

        rtsp.setUrl(url);
        // mediaAccess and destination are joined with no separator, so any ';' must already be in
        // one of them.
        rtsp.setTransport(mediaAccess + destination);

        if(connected || rtsp.createConnection()) {
            // Set before SETUP is sent, so it stays true even if SETUP fails.
            connected = true;
            if(rtsp.rtspSetup()) {

                // The port and address are taken only after a successful SETUP.
                client_port = rtsp.client_data_port;
                destinationIpAddress = rtsp.destinationIpAddress;

                return 0;
            }
        }
        return -1;
    }

    public int setup(String url, String transport) {
        if(disabled) {
            return -1;
        }

        this.url = url;
        rtsp.setUrl(url);
        // The caller supplies only what follows the fixed raw UDP unicast prefix.
        rtsp.setTransport("RAW/RAW/UDP;unicast;" + transport);

        if(connected || rtsp.createConnection()) {
            connected = true;
            if(rtsp.rtspSetup()) {
                // This overload updates the port but leaves destinationIpAddress unchanged.
                client_port = rtsp.client_data_port;
                return 0;

            }
        }
        return -1;
    }

    /**
     * called to set the content to be played, specify url and host.
     *
     * @param url url for content
     * @param host host of client
     * @return 0 on success
     */
    public int setup(String url, InetAddress host) {
        if(disabled) {
            return -1;
        }

        this.url = url;
        rtsp.setUrl(url);

        // A null host falls back to the local host, then to the loopback address.
        if(host == null) {
            try {
                host = InetAddress.getLocalHost();
            }
            catch(UnknownHostException e) {
                try {
                    host = InetAddress.getByName("127.0.0.1");
                }
                catch(UnknownHostException ee) {}
            }
        }

        String transport = host.getHostAddress() + ";port=1234";

        return setup(url, transport);
    }

    public int play() {
        if(disabled) {
            return -1;
        }

        playing = true;
        // play(), play(String) and play(float) pass null to setPosition before sending; playAt
        // does not.
        rtsp.setPosition(null);
        return rtsp.rtspPlay() ? 0 : -1;
    }

    /**
     * called to set start point in the content to play from and start playing(seek).
     * @param time time to start playback from. The units is second.
     * @return 0 on success
     */
    public int play(String time) {
        if(disabled) {
            return -1;
        }

        playing = true;

        rtsp.setPosition(null);

        return rtsp.rtspPlayAt(time) ? 0 : -1;
    }

    /**
     * called to set start point in the content to play from and start playing(seek).
     * @param time time to start playback from. The units is milisecond.
     * @return 0 on success
     */
    public int playAt(int time) {
        if(disabled) {
            return -1;
        }

        playing = true;
        // The milliseconds become npt seconds, so 1500 is sent as "1.5".
        return rtsp.rtspPlayAt((time / 1000.0) + "") ? 0 : -1;
    }

    /**
     * called to start the playback at certain speed.
     * @param speed playback speed
     * @return 0 on success
     */
    public int play(float speed) {
        if(disabled) {
            return -1;
        }

        // Float.toString produces the speed text, for example "2.0" for 2 and "-1.5" for -1.5.
        String val = Float.toString(speed);
        playing = true;

        rtsp.setPosition(null);

        return rtsp.rtspPlay(val) ? 0 : -1;
    }

    public int pause() {
        if(disabled) {
            return -1;
        }

        playing = false;
        return rtsp.rtspPause() ? 0 : -1;
    }

    /**
     * called to rewind content
     *
     * @param speed for rewinding
     * @return 0 on success
     */
    public int rewind(float speed) {
        if(disabled) {
            return -1;
        }

        // Rewind always sends a non-positive speed: 2.0 becomes -2.0, while 0 and negatives pass
        // unchanged.
        if(speed > 0) {
            speed = (float)(speed * -1.0);
        }

        String val = Float.toString(speed);

        rtsp.setPosition(null);

        // Pauses first only when a play was the last command; playing itself is not changed here.
        if(playing) {
           rtsp.rtspPause();
        }
        return rtsp.rtspPlay(val) ? 0 : -1;
    }

    /**
     * called to fast forward content
     *
     * @param speed for fast forward
     * @return 0 on success
     */
    public int fastForward(float speed) {
        if(disabled) {
            return -1;
        }

        String val = Float.toString(speed);

        if(playing) {
           rtsp.setPosition(null);
        }
        // PAUSE is always sent and its result discarded; only the PLAY result decides the return
        // value.
        rtsp.rtspPause();
        return rtsp.rtspPlay(val) ? 0 : -1;
    }

    /**
     * stop playback.
     * @return 0 on success
     */
    public int teardown() {
        if(disabled) {
            return -1;
        }

        // Leaves connected and playing as they were.
        return rtsp.rtspTeardown() ? 0 : -1;
    }

    public int getParameter(String param, StringBuffer val) {
        if(disabled) {
            return -1;
        }

        if(connected || rtsp.createConnection()) {
            // A real parameter query rather than a ping.
            if(rtsp.rtspGetParameter(param, val, NOT_PING_REQUEST)) {
                return 0;
            }
        }
        return -1;
    }

    public int pingServer(String url) {
        if(disabled) {
            return -1;
        }

        if(connected || rtsp.createConnection()) {
            // A GET_PARAMETER with no parameter, flagged as a ping.
            if(rtsp.rtspGetParameter(null, null, PING_REQUEST)) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * called to set parameters on the Content Server
     */
    public int setParameter(String target, String values[], String ranges[]) {
        if(disabled) {
            return -1;
        }

        // The first argument is used as the target URL and replaces the session URL.
        this.url = target;
        rtsp.setUrl(target);

        if(connected || rtsp.createConnection()) {
            if(rtsp.rtspSetParameter(values, ranges)) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * To start recording a live feed and to initiate "on-demand" archiving of pre-existing data.
     */
    public int Record(String url, String utcRange, StringBuffer NPT) {
        if(disabled) {
            return -1;
        }

        if(connected || rtsp.createConnection()) {
            // The URL goes straight to the record request; the session URL is left unchanged.
            if(rtsp.rtspRecord(url, utcRange, NPT)) {
                return 0;
            }
        }
        return -1;
    }

    public void setKeepAliveDelay(int delay) {
        // Applied even while the session is disabled.
        rtsp.setKeepAliveDelay(delay);
    }

    /**
     * Create the session
     * @param eos_listener listener for end-of-stream event
     */
    public RTSPDefaultSession(EOSListener eos_listener) {
        rtsp = new RtspConnectionHandler(this);
        // Only this constructor stores an end-of-stream listener.
        this.listener = eos_listener;
        playing = false;
    }

    /**
     * disable server
     */
    public void disable() {
        // Same effect as disableRtspSession; enableRtspSession reverses it.
        disabled = true;
    }

    /**
     * return media port in use
     */
    public int getClientPort() {
        return client_port;
    }

    public String getDestinationIpAddress() {
        return destinationIpAddress;
    }

    /**
     * call after allocate for generating array of contents available
     *
     * @return content in form of array of VodContent
     */
    public VodContent[] getContent() {
        // A new fixed three-entry array is built on every call, and all entries share one URL.
        return new VodContent[] {
                           new VodContent("test", "rtsp://203.0.113.10:13818/180001"),
                           new VodContent("second",
                                          "rtsp://203.0.113.10:13818/180001"),
                           new VodContent("final", "rtsp://203.0.113.10:13818/180001")
        };
    }

    /**
     * Ignored; no session event is raised.
     */
    public void rtspConnectionTerminated(int reason) {
    }

    /**
     * Ignored; no session event is raised.
     */
    public void rtspMessageIndication(int messageType, Message message) {
    }

    public void postStatusMessage(int code, String message) {

        Logging.println("postStatusMessage " + message);

        // Matching is exact and case-sensitive. Both start and end of stream raise an
        // end-of-stream event, and the code argument is not examined.
        if(message.equals("End-of-Stream") || message.equals(
                "Start-of-Stream")) {

            /* notify listeners */
            notifySessionListenerOfEvent(new RtspSessionListenerEndOfStreamEvent(this,
                    message));
            if(listener != null) {
                listener.endofstream(message);
            }
        }

        // Any message beginning with REDIRECT raises a redirect event carrying the full text.
        if(message.indexOf("REDIRECT") == 0) {
            /* notify listeners */
            notifySessionListenerOfEvent(new RtspSessionListenerRedirectEvent(this,
                    message));
        }

    }
}
