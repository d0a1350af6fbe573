package com.sun.media.rtsptoolbox.client.rtsp;

import com.sun.media.rtsptoolbox.client.rtsp.protocol.Message;

/**
 * Receives from an RtspConnectionHandler what the server says outside the replies to requests.
 */
public interface RtspListener {

    /**
     * The connection closed (0) or failed (-1).
     */
    public void rtspConnectionTerminated(int reason);

    /**
     * A request from the server, already answered with 200 OK.
     */
    public void rtspMessageIndication(int messageType, Message message);

    /**
     * A status from the server: the code and text of a Notice, or "REDIRECT " and the new location.
     */
    public void postStatusMessage(int code, String message);
}
