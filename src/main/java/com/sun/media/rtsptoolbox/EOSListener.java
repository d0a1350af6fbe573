package com.sun.media.rtsptoolbox;

/**
 * Takes a message string; RTSPDefaultSession calls the one passed to its constructor with each
 * End-of-Stream or Start-of-Stream status.
 */
public interface EOSListener {
    public void endofstream(String msg);
}
