/*
 * Factory methods that create an RTSPDefaultSession, optionally passing a URL to its setUrl before
 * returning it.
 */
package com.sun.media.rtsptoolbox;

public class RTSPToolbox {


     public static RTSPSessionInterface createRtspSession(String url) {
        RTSPSessionInterface session = new RTSPDefaultSession();
        session.setUrl(url);
        return session;
    }


    public static RTSPSessionInterface createRtspSession() {
         return new RTSPDefaultSession();
    }
}
