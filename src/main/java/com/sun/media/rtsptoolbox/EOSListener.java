package com.sun.media.rtsptoolbox;

/**
 * Takes a message string; RTSPDefaultSession keeps one passed to its constructor.
 */
public interface EOSListener {
    public void endofstream(String msg);
}
