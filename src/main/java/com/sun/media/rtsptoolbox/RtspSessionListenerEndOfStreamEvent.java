/*
 * Event RTSPDefaultSession sends when a status message equals "End-of-Stream" or
 * "Start-of-Stream".
 */
package com.sun.media.rtsptoolbox;

public class RtspSessionListenerEndOfStreamEvent extends RtspSessionListenerEvent {
    public RtspSessionListenerEndOfStreamEvent(Object source, String message) {
         super(source, message);
    }
}
