package com.sun.media.rtsptoolbox.client.rtsp;

import com.sun.media.rtsptoolbox.client.rtsp.protocol.Message;
import com.sun.media.rtsptoolbox.util.Logging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

/**
 * RTSP/1.0 client over one TCP connection. A request waits for the reply with its CSeq, which the
 * reader thread hands over; requests from the server are answered and passed to the listener.
 * Requests return true on a 2xx reply.
 */
public class RtspConnectionHandler {

    /** how long a request waits for its reply, in milliseconds */
    private static final int REPLY_TIMEOUT = 10000;

    /** taken from the Transport of the last SETUP reply */
    public int client_data_port;
    public String destinationIpAddress;

    private RtspListener listener;
    private String url;
    private String host;
    private int port;
    private String transport;
    private String position;
    /** the session id from the SETUP reply, null without a session */
    private String session;
    private long duration;
    private long playPosition;

    private Socket socket;
    private OutputStream out;
    private int cseq = 0;
    /** guards the CSeq awaited and the reply to it */
    private final Object replyLock = new Object();
    private int expected;
    private Message reply;
    private Timer keepAlive;

    public RtspConnectionHandler(RtspListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the URL of the later requests; host and port (554 when it has none) come from it.
     */
    public void setUrl(String url) {
        this.url = url;
        try {
            URI uri = new URI(url);
            host = uri.getHost();
            port = uri.getPort() < 0 ? 554 : uri.getPort();
        }
        catch(Exception e) {
            host = null;
        }
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    /**
     * @param position npt start of the next PLAY, null for none
     */
    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * @return the duration from the last DESCRIBE, in milliseconds
     */
    public long getDuration() {
        return duration;
    }

    /**
     * @return the start of the range of the last PLAY reply, in milliseconds
     */
    public long getPosition() {
        return playPosition;
    }

    /**
     * Closes an earlier connection, then connects to the URL's host and port.
     *
     * @return true on success
     */
    public boolean createConnection() {
        if(socket != null) {
            try {
                socket.close();
            }
            catch(IOException e) {}
        }
        socket = null;
        if(host == null) {
            return false;
        }

        try {
            final Socket s = new Socket(host, port);
            Thread reader = new Thread("rtsp reader") {
                public void run() {
                    read(s);
                }
            };
            out = s.getOutputStream();
            socket = s;
            reader.setDaemon(true);
            reader.start();
            return true;
        }
        catch(IOException e) {
            Logging.println("rtsp: no connection to " + host + ":" + port + " " + e);
            return false;
        }
    }

    /**
     * The reader thread of one connection: replies go to the waiting request, requests from the
     * server are answered.
     */
    private void read(Socket s) {
        int reason = 0;

        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Message m;

            while((m = Message.read(in)) != null) {
                if(m.isRequest()) {
                    indication(m, s.getOutputStream());
                }
                else {
                    synchronized(replyLock) {
                        if(String.valueOf(expected).equals(m.getHeader("CSeq"))) {
                            reply = m;
                            replyLock.notifyAll();
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            reason = -1;
        }

        try {
            s.close();
        }
        catch(IOException e) {}
        synchronized(replyLock) {
            replyLock.notifyAll();
        }
        listener.rtspConnectionTerminated(reason);
    }

    private void indication(Message m, OutputStream to) throws IOException {
        Message ok = new Message("RTSP/1.0 200 OK");
        ok.addHeader("CSeq", m.getHeader("CSeq"));
        ok.write(to);

        String notice = m.getHeader("Notice");
        if(m.getMethod().equals("ANNOUNCE") && notice != null) {
            String[] codeAndText = notice.split(" ", 2);
            listener.postStatusMessage(Integer.parseInt(codeAndText[0]), codeAndText[1]);
        }
        if(m.getMethod().equals("REDIRECT")) {
            listener.postStatusMessage(0, "REDIRECT " + m.getHeader("Location"));
        }
        listener.rtspMessageIndication(Message.REQUEST, m);
    }

    private static Message request(String method, String uri) {
        return new Message(method + " " + uri + " RTSP/1.0");
    }

    /**
     * Sends one request and waits for its reply; one request is out at a time.
     *
     * @return the reply, null unless it came in time with a 2xx status
     */
    private synchronized Message send(Message request) {
        Message answer = null;

        try {
            if(socket == null) {
                throw new IOException("not connected");
            }
            synchronized(replyLock) {
                reply = null;
                expected = ++cseq;
                request.addHeader("CSeq", "" + expected);
                if(session != null) {
                    request.addHeader("Session", session);
                }
                request.write(out);

                long end = System.currentTimeMillis() + REPLY_TIMEOUT;
                long left;
                while(reply == null && !socket.isClosed()
                        && (left = end - System.currentTimeMillis()) > 0) {
                    replyLock.wait(left);
                }
                answer = reply;
            }
        }
        catch(Exception e) {
            Logging.println("rtsp: " + e);
        }

        if(answer == null || answer.getStatus() / 100 != 2) {
            Logging.println("rtsp: " + request.getStartLine() + " failed");
            return null;
        }
        return answer;
    }

    /**
     * @return the text after key up to the first of the stop characters, trimmed; null when text
     * is null or has no key
     */
    private static String value(String text, String key, String stops) {
        int start = text == null ? -1 : text.indexOf(key);
        if(start < 0) {
            return null;
        }

        start += key.length();
        int end = start;
        while(end < text.length() && stops.indexOf(text.charAt(end)) < 0) {
            end++;
        }
        return text.substring(start, end).trim();
    }

    /**
     * @return npt seconds in milliseconds, 0 when they are not a number (such as "now")
     */
    private static long millis(String seconds) {
        try {
            return Math.round(Double.parseDouble(seconds.trim()) * 1000);
        }
        catch(NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return one line a pair, names[i] + separator + values[i]
     */
    private static String lines(String[] names, String separator, String[] values) {
        StringBuffer text = new StringBuffer();
        for(int i = 0; i < names.length; i++) {
            text.append(names[i] + separator + values[i] + "\r\n");
        }
        return text.toString();
    }

    public boolean rtspOptions(String target, StringBuffer buf) {
        Message answer = send(request("OPTIONS", target));
        if(answer == null) {
            return false;
        }

        if(answer.getHeader("Public") != null) {
            buf.append(answer.getHeader("Public"));
        }
        return true;
    }

    /**
     * Sends DESCRIBE and takes the duration from the SDP's a=range:npt=start-end.
     */
    public boolean rtspDescribe(String utcRange) {
        Message m = request("DESCRIBE", url);
        m.addHeader("Accept", "application/sdp");
        if(utcRange != null) {
            m.addHeader("Range", "clock=" + utcRange);
        }

        Message answer = send(m);
        if(answer == null) {
            return false;
        }

        String range = value(answer.getBody(), "a=range:npt=", "\r\n");
        int dash = range == null ? -1 : range.indexOf('-');
        duration = 0;
        if(dash >= 0 && !range.endsWith("-")) {
            duration = millis(range.substring(dash + 1)) - millis(range.substring(0, dash));
        }
        return true;
    }

    public boolean rtspAnnounce(String[] names, String[] values) {
        Message m = request("ANNOUNCE", url);
        m.addHeader("Content-Type", "application/sdp");
        m.setBody(lines(names, "=", values));
        return send(m) != null;
    }

    /**
     * Sends SETUP; keeps the session id, and takes the client port and destination from the
     * reply's Transport.
     */
    public boolean rtspSetup() {
        Message m = request("SETUP", url);
        m.addHeader("Transport", transport);

        Message answer = send(m);
        if(answer == null) {
            return false;
        }

        if(answer.getHeader("Session") != null) {
            session = answer.getHeader("Session").split(";")[0].trim();
        }
        String reply = answer.getHeader("Transport");
        String port = value(reply, "client_port=", "-;");
        if(port == null) {
            port = value(reply, "port=", "-;");
        }
        if(port != null) {
            client_data_port = Integer.parseInt(port);
        }
        destinationIpAddress = value(reply, "destination=", ";");
        return true;
    }

    public boolean rtspPlay() {
        return play(position, null);
    }

    public boolean rtspPlay(String speed) {
        return play(position, speed);
    }

    public boolean rtspPlayAt(String time) {
        return play(time, null);
    }

    private boolean play(String from, String speed) {
        Message m = request("PLAY", url);
        if(from != null) {
            m.addHeader("Range", "npt=" + from + "-");
        }
        if(speed != null) {
            m.addHeader("Scale", speed);
        }

        Message answer = send(m);
        if(answer == null) {
            return false;
        }

        String start = value(answer.getHeader("Range"), "npt=", "-");
        if(start != null) {
            playPosition = millis(start);
        }
        return true;
    }

    public boolean rtspPause() {
        return send(request("PAUSE", url)) != null;
    }

    public boolean rtspTeardown() {
        if(send(request("TEARDOWN", url)) == null) {
            return false;
        }

        session = null;
        return true;
    }

    /**
     * @param ping true for a bare GET_PARAMETER with no body
     */
    public boolean rtspGetParameter(String param, StringBuffer value, boolean ping) {
        Message m = request("GET_PARAMETER", url);
        if(!ping) {
            m.addHeader("Content-Type", "text/parameters");
            m.setBody(param + "\r\n");
        }

        Message answer = send(m);
        if(answer == null) {
            return false;
        }

        if(value != null && answer.getBody() != null) {
            value.append(answer.getBody());
        }
        return true;
    }

    public boolean rtspSetParameter(String[] values, String[] ranges) {
        Message m = request("SET_PARAMETER", url);
        m.addHeader("Content-Type", "text/parameters");
        m.setBody(lines(values, ": ", ranges));
        return send(m) != null;
    }

    public boolean rtspRecord(String target, String utcRange, StringBuffer npt) {
        Message m = request("RECORD", target);
        if(utcRange != null) {
            m.addHeader("Range", "clock=" + utcRange);
        }

        Message answer = send(m);
        if(answer == null) {
            return false;
        }

        if(answer.getHeader("Range") != null) {
            npt.append(answer.getHeader("Range"));
        }
        return true;
    }

    /**
     * Above 0, sends a ping GET_PARAMETER every delay milliseconds while the connection is open;
     * 0 or less stops it.
     */
    public void setKeepAliveDelay(int delay) {
        if(keepAlive != null) {
            keepAlive.cancel();
        }
        keepAlive = null;

        if(delay > 0) {
            keepAlive = new Timer("rtsp keep-alive", true);
            keepAlive.schedule(new TimerTask() {
                public void run() {
                    if(socket != null && !socket.isClosed()) {
                        rtspGetParameter(null, null, true);
                    }
                }
            }, delay, delay);
        }
    }
}
