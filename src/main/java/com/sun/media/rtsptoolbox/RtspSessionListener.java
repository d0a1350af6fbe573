/*
 * Callback RTSPDefaultSession invokes for end-of-stream, start-of-stream and redirect events.
 */
package com.sun.media.rtsptoolbox;

public interface RtspSessionListener {

    public void notifySessionListener(RtspSessionListenerEvent event);
}
