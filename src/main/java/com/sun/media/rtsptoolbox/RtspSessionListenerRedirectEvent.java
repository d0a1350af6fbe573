/*
 * Event RTSPDefaultSession sends for status messages that begin with "REDIRECT".
 */
package com.sun.media.rtsptoolbox;

public class RtspSessionListenerRedirectEvent extends RtspSessionListenerEvent {
    public RtspSessionListenerRedirectEvent(Object source, String message) {
         super(source, message);
    }
}
