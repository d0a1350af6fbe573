/*
 * A plain stand-in for the VOD server, the host that rtsptoolbox talks to; the real server is not
 * rebuilt here. It keeps announced SDP in memory, answers the RTSP requests that the library sends,
 * and keeps the head of each request it received (start line and headers) for tests to read.
 * Run: java stubs/vodserver/VodServer.java [port]
 */
package vodserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class VodServer {

    private static final String METHODS =
        "OPTIONS, DESCRIBE, ANNOUNCE, SETUP, PLAY, PAUSE, RECORD, TEARDOWN, GET_PARAMETER, SET_PARAMETER";

    /** the head of each request received, in order: start line and header lines */
    public final List requests = new Vector();

    private final ServerSocket server;
    private final Timer timer = new Timer(true);
    /** announced SDP by path */
    private final Map content = new Hashtable();
    private final Map sessions = new Hashtable();
    private final List connections = new Vector();
    /** last session id or CSeq the server gave */
    private int counter = 1000;

    /**
     * Listens on 127.0.0.1.
     *
     * @param port 0 picks a free port
     */
    public VodServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread() {
            public void run() {
                try {
                    while(true) {
                        Connection c = new Connection(server.accept());
                        connections.add(c);
                        new Thread(c).start();
                    }
                }
                catch(IOException e) {}
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        VodServer server = new VodServer(args.length > 0 ? Integer.parseInt(args[0]) : 8554);
        System.out.println("VOD server stand-in on rtsp://127.0.0.1:" + server.getPort() + "/");
        Thread.sleep(Long.MAX_VALUE);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        timer.cancel();
        for(Iterator i = new ArrayList(connections).iterator(); i.hasNext(); ) {
            ((Connection)i.next()).socket.close();
        }
    }

    /**
     * Sends each open connection a REDIRECT to location.
     */
    public void redirect(String location) {
        for(Iterator i = new ArrayList(connections).iterator(); i.hasNext(); ) {
            Connection c = (Connection)i.next();
            c.send("REDIRECT " + c.url + " RTSP/1.0\r\nCSeq: " + next() + "\r\nLocation: " + location
                   + "\r\n\r\n");
        }
    }

    private synchronized int next() {
        return ++counter;
    }

    private String answer(Connection c, String[] request, Map headers, String body) {
        String method = request[0];
        String id = (String)headers.get("session");
        Session session = id == null ? null : (Session)sessions.get(id);
        c.url = request[1];
        String sdp = c.url.equals("*") ? null : (String)content.get(URI.create(c.url).getPath());
        String status = "200 OK";
        String reply = "";
        String replyBody = "";

        if(method.equals("OPTIONS")) {
            reply = "Public: " + METHODS + "\r\n";
        }
        else if(method.equals("ANNOUNCE")) {
            content.put(URI.create(c.url).getPath(), body);
        }
        else if(method.equals("DESCRIBE") && sdp != null) {
            reply = "Content-Type: application/sdp\r\n";
            replyBody = sdp;
        }
        else if(method.equals("SETUP") && sdp != null) {
            id = "" + next();
            session = new Session(sdp);
            sessions.put(id, session);
            String transport = (String)headers.get("transport");
            if(transport.indexOf("destination=") < 0) {
                transport += ";destination=" + c.socket.getInetAddress().getHostAddress();
            }
            reply = "Transport: " + transport + "\r\n";
        }
        else if(method.equals("DESCRIBE") || method.equals("SETUP")) {
            status = "404 Not Found";
        }
        else if(method.equals("GET_PARAMETER") && body.length() == 0) {
            // a ping
        }
        else if(METHODS.indexOf(method) < 0) {
            status = "501 Not Implemented";
        }
        else if(session == null) {
            status = "454 Session Not Found";
        }
        else if(method.equals("PLAY")) {
            String range = (String)headers.get("range");
            String scale = (String)headers.get("scale");
            session.stop();
            if(range != null) {
                session.position = Double.parseDouble(range.substring(4, range.indexOf('-')));
            }
            session.scale = scale == null ? 1 : Double.parseDouble(scale);
            // Play here only starts the clock that position() reads and, with a known end,
            // schedules a Notice; in this stub no RTP media ever goes to the client's port, unlike
            // a streaming RTSP server, which sends the content after a PLAY.
            session.play(c);
            reply = "Range: npt=" + session.position + "-\r\n" + (scale == null ? "" : "Scale: " + scale + "\r\n");
        }
        else if(method.equals("PAUSE")) {
            session.stop();
        }
        else if(method.equals("RECORD")) {
            reply = "Range: npt=" + session.position() + "-\r\n";
        }
        else if(method.equals("TEARDOWN")) {
            session.stop();
            sessions.remove(id);
        }
        else {
            String[] lines = body.split("\r\n");
            for(int i = 0; i < lines.length; i++) {
                String[] nameAndValue = lines[i].split(":", 2);
                if(method.equals("SET_PARAMETER")) {
                    session.parameters.put(nameAndValue[0].trim(), nameAndValue[1].trim());
                }
                else if(session.parameters.containsKey(lines[i].trim())) {
                    replyBody += lines[i].trim() + ": " + session.parameters.get(lines[i].trim()) + "\r\n";
                }
            }
        }

        return "RTSP/1.0 " + status + "\r\nCSeq: " + headers.get("cseq") + "\r\n"
               + (session == null ? "" : "Session: " + id + "\r\n") + reply
               + (replyBody.length() == 0 ? "\r\n" : "Content-Length: "
                  + replyBody.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + replyBody);
    }

    /** one client connection, served by its own thread */
    private class Connection implements Runnable {
        final Socket socket;
        /** the URL of its last request */
        String url = "*";

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String message) {
            try {
                socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            }
            catch(IOException e) {}
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while((line = in.readLine()) != null) {
                    String head = line;
                    Map headers = new HashMap();
                    String header;
                    while((header = in.readLine()) != null && header.length() > 0) {
                        head += "\n" + header;
                        int colon = header.indexOf(':');
                        headers.put(header.substring(0, colon).trim().toLowerCase(),
                                    header.substring(colon + 1).trim());
                    }
                    String length = (String)headers.get("content-length");
                    char[] body = new char[length == null ? 0 : Integer.parseInt(length)];
                    for(int i = 0; i < body.length; i++) {
                        body[i] = (char)in.read();
                    }
                    // the client's answers to the server's own requests are read and dropped
                    if(!line.startsWith("RTSP/")) {
                        requests.add(head);
                        send(answer(this, line.split(" "), headers, new String(body)));
                    }
                }
            }
            catch(IOException e) {}
            connections.remove(this);
        }
    }

    /** where a session stands in its content */
    private class Session {
        /** the content's end from its SDP, -1 when it gives none */
        double end = -1;
        double position;
        double scale = 1;
        /** when play started, -1 while not playing */
        long since = -1;
        TimerTask notice;
        final Map parameters = new Hashtable();

        Session(String sdp) {
            int range = sdp.indexOf("a=range:npt=");
            if(range >= 0) {
                String ends = sdp.substring(sdp.indexOf('-', range) + 1).split("\r\n")[0].trim();
                if(ends.length() > 0) {
                    end = Double.parseDouble(ends);
                }
            }
        }

        synchronized double position() {
            if(since < 0) {
                return position;
            }

            double now = position + (System.currentTimeMillis() - since) / 1000.0 * scale;
            return Math.max(0, end < 0 ? now : Math.min(end, now));
        }

        synchronized void stop() {
            position = position();
            since = -1;
            if(notice != null) {
                notice.cancel();
            }
        }

        /**
         * Plays from position at scale; with a known end, tells c when play reaches the end (or 0
         * at a negative scale).
         */
        synchronized void play(final Connection c) {
            since = System.currentTimeMillis();
            if(end < 0 || scale == 0) {
                return;
            }

            final String text = scale > 0 ? "2101 End-of-Stream" : "2104 Start-of-Stream";
            double seconds = (scale > 0 ? end - position : position) / Math.abs(scale);
            notice = new TimerTask() {
                public void run() {
                    c.send("ANNOUNCE " + c.url + " RTSP/1.0\r\nCSeq: " + next() + "\r\nNotice: " + text
                           + "\r\n\r\n");
                }
            };
            timer.schedule(notice, Math.max(0, Math.round(seconds * 1000)));
        }
    }
}
