/*
 * Base session event: an EventObject whose source is the session, carrying the status message text
 * returned by getMessage.
 */
package com.sun.media.rtsptoolbox;

import java.util.EventObject;

public class RtspSessionListenerEvent extends EventObject {

    String msg;

    public RtspSessionListenerEvent(Object source, String msg) {
           super(source);
           this.msg = msg;
       }

       public String getMessage() {
           return msg;
       }
}
