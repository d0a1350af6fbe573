/*
 * Tests each session job end to end against a VodServer on a free loopback port. Each test starts
 * a fresh server and session, drives the session through its public calls, and checks both the
 * 0/-1 results and the request heads the server recorded. last() finds the newest head of a
 * method. listen() feeds listener events into a queue, so notices that arrive on their own can be
 * awaited with a timeout. Most tests call setUp() first, because the server refuses SETUP on a
 * path that was never announced.
 */
package com.sun.media.rtsptoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vodserver.VodServer;

/**
 * Each job of a session, through RTSPToolbox and RTSPDefaultSession, against the VOD server
 * stand-in on 127.0.0.1.
 */
public class RTSPDefaultSessionTest {

    private VodServer server;
    private String url;
    private RTSPSessionInterface session;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        server = new VodServer(0);
        url = "rtsp://127.0.0.1:" + server.getPort() + "/movie";
        session = RTSPToolbox.createRtspSession();
    }

    @After
    public void stop() throws Exception {
        // Stops any keep-alive timer, such as the one pingAndKeepAlive starts, so it does not keep
        // pinging after the server is closed.
        session.setKeepAliveDelay(0);
        server.close();
    }

    /** announces content that ends at end seconds, then sets it up */
    private void setUp(String end) {
        // The end value becomes the SDP's range end, which sets both the duration and when an
        // end-of-stream notice is due.
        assertEquals(0, session.Announce(url, new String[] {"v", "a"}, new String[] {"0", "range:npt=0-" + end}));
        assertEquals(0, session.setup(url, "client_port=5000"));
    }

    /** the head of the last request of that method that reached the server, null for none */
    private String last(String method) {
        // Each matching head overwrites the earlier one, so the newest request of the method wins.
        // The space after the method keeps a short name from matching a longer one.
        String found = null;
        for(int i = 0; i < server.requests.size(); i++) {
            String head = (String)server.requests.get(i);
            if(head.startsWith(method + " ")) {
                found = head;
            }
        }
        return found;
    }

    @Test
    public void optionsAndNoServer() throws Exception {
        StringBuffer buf = new StringBuffer();
        assertEquals(0, session.Options(url, buf));
        assertTrue(buf.toString().indexOf("TEARDOWN") >= 0);
        // Every head joins its lines with a bare newline, and the first request of a fresh session
        // carries CSeq 1.
        assertTrue(last("OPTIONS").startsWith("OPTIONS * RTSP/1.0\nCSeq: 1"));

        // Binding and then closing a socket yields a port that was just freed, so nothing listens
        // there and Options gives -1.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(-1, session.Options("rtsp://127.0.0.1:" + closed.getLocalPort() + "/", new StringBuffer()));
    }

    @Test
    public void announceThenDescribeAndDuration() {
        assertEquals(0, session.Announce(url, new String[] {"v", "a"}, new String[] {"0", "range:npt=2-122.5"}));
        assertTrue(last("ANNOUNCE").indexOf("Content-Type: application/sdp") > 0);
        // The duration comes from the announced range alone: (122.5 - 2) s is 120.5 s, or 120500
        // ms.
        assertEquals(120500, session.getDuration(url));
        assertEquals(0, session.Describe(url, "20261217T100000Z-"));
        assertTrue(last("DESCRIBE").indexOf("Range: clock=20261217T100000Z-") > 0);
        // An unannounced path makes the server answer 404, which the session reports as -1.
        assertEquals(-1, session.Describe(url + "-never-announced"));
    }

    @Test
    public void setupTakesClientPortAndDestination() {
        session.Announce(url, new String[] {"v"}, new String[] {"0"});
        assertEquals(0, session.setup(url, "destination=127.0.0.2;client_port=5004-5005", "RAW/RAW/UDP;unicast;", null));
        // The transport parameters follow the given spec directly, so the spec has to end with its
        // own separator.
        assertTrue(last("SETUP").indexOf("Transport: RAW/RAW/UDP;unicast;destination=127.0.0.2;client_port=5004-5005") > 0);
        // The port is read only up to the dash, so client_port=5004-5005 gives 5004.
        assertEquals(5004, session.getClientPort());
        assertEquals("127.0.0.2", session.getDestinationIpAddress());

        RTSPSessionInterface other = RTSPToolbox.createRtspSession();
        // Content is stored by path on the server, so a second session can set up content that the
        // first one announced.
        assertEquals(0, other.setup(url, "client_port=6000"));
        assertEquals(6000, other.getClientPort());
        assertNull(other.getDestinationIpAddress());
        assertEquals(-1, other.setup(url + "-never-announced", "client_port=6000"));
    }

    @Test
    public void vodClientSetsUpTheHostGiven() throws Exception {
        session.Announce(url, new String[] {"v"}, new String[] {"0"});
        VodClient client = new RTSPDefaultSession();
        assertEquals(3, client.getContent().length);
        assertEquals(0, client.setup(url, InetAddress.getByName("127.0.0.1")));
        assertTrue(last("SETUP").indexOf("Transport: RAW/RAW/UDP;unicast;127.0.0.1;port=1234\n") > 0);
        assertEquals(1234, ((RTSPDefaultSession)client).getClientPort());
        assertEquals(0, client.play());
        assertEquals(0, client.pause());
        assertEquals(0, client.teardown());
    }

    @Test
    public void playFromStartAtTimeAndSpeed() {
        setUp("100");
        assertEquals(0, session.play());
        assertTrue(last("PLAY").indexOf("Session: ") > 0);
        // A first play with no position sends no Range header. The server still answers npt=0.0-,
        // which reads as 0 ms.
        assertTrue(last("PLAY").indexOf("Range") < 0);
        assertEquals(0, session.getPosition());

        assertEquals(0, session.play("42.5"));
        assertTrue(last("PLAY").indexOf("Range: npt=42.5-") > 0);
        // 42.5 s is reported as 42500 ms.
        assertEquals(42500, session.getPosition());

        // An integer speed goes out as a Scale of 2.0. Play continues from where it was, so the
        // position does not fall below 42500.
        assertEquals(0, session.play(2));
        assertTrue(last("PLAY").indexOf("Scale: 2.0") > 0);
        assertTrue(session.getPosition() >= 42500);

        // PlayAt takes milliseconds: 1500 ms goes out as npt=1.5.
        assertEquals(0, session.playAt(1500));
        assertTrue(last("PLAY").indexOf("Range: npt=1.5-") > 0);
    }

    @Test
    public void pauseHoldsThePosition() {
        // With no session set up yet, the pause fails.
        assertEquals(-1, session.pause());
        setUp("100");
        session.play("30");
        assertEquals(0, session.pause());
        assertEquals(0, session.play());
        // The second play has no Range, so it resumes at the held 30 s. The 31000 bound leaves
        // room for the time that passes before the reply.
        assertTrue(session.getPosition() >= 30000 && session.getPosition() < 31000);
    }

    @Test
    public void rewindAndFastForward() throws Exception {
        // The listener is registered before any play, so no notice is missed.
        BlockingQueue events = listen();
        setUp("100");
        session.play("0.2");
        int before = server.requests.size();
        // The next two requests after before show the order of a rewind: a PAUSE first, then a
        // PLAY with a negative Scale.
        assertEquals(0, session.rewind(4));
        assertTrue(((String)server.requests.get(before)).startsWith("PAUSE "));
        assertTrue(((String)server.requests.get(before + 1)).indexOf("Scale: -4.0") > 0);
        // From 0.2 s at scale -4, the start is reached after 0.05 s, so Start-of-Stream arrives
        // well within the 5 s wait.
        assertEquals("Start-of-Stream", ((RtspSessionListenerEvent)events.poll(5, TimeUnit.SECONDS)).getMessage());

        session.play("99.8");
        before = server.requests.size();
        // From 99.8 s at scale 4, the end at 100 s is 0.05 s away.
        assertEquals(0, session.fastForward(4));
        assertTrue(((String)server.requests.get(before)).startsWith("PAUSE "));
        assertTrue(((String)server.requests.get(before + 1)).indexOf("Scale: 4.0") > 0);
        assertEquals("End-of-Stream", ((RtspSessionListenerEvent)events.poll(5, TimeUnit.SECONDS)).getMessage());
    }

    @Test
    public void teardownEndsTheSession() {
        setUp("100");
        assertEquals(0, session.teardown());
        // Teardown drops the session id, so the next PLAY goes out without a Session header and
        // fails.
        assertEquals(-1, session.play());
        assertTrue(last("PLAY").indexOf("Session") < 0);
    }

    @Test
    public void getParameterAfterSetParameter() {
        setUp("100");
        // Each name and value goes out as a "name: value" line. The later GET_PARAMETER returns
        // only the line for the name it asks for.
        assertEquals(0, session.setParameter(url, new String[] {"volume", "language"}, new String[] {"7", "en"}));
        StringBuffer value = new StringBuffer();
        assertEquals(0, session.getParameter("language", value));
        assertEquals("language: en\r\n", value.toString());
    }

    @Test
    public void pingAndKeepAlive() throws Exception {
        // This session gets the URL at creation and pings without any announce or setup.
        session = RTSPToolbox.createRtspSession(url);
        assertEquals(0, session.pingServer(null));
        // A ping has no body, so it has no Content-Length header.
        assertTrue(last("GET_PARAMETER").indexOf("Content-Length") < 0);

        // At a 20 ms delay, three requests should reach the server quickly. The loop gives up
        // after 5 s, so a stalled timer fails the assert instead of hanging.
        session.setKeepAliveDelay(20);
        long end = System.currentTimeMillis() + 5000;
        while(server.requests.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The third request to arrive is a keep-alive GET_PARAMETER carrying CSeq 3.
        assertTrue(((String)server.requests.get(2)).startsWith("GET_PARAMETER " + url + " RTSP/1.0\nCSeq: 3"));
    }

    @Test
    public void recordGivesTheNpt() {
        setUp("100");
        session.play("12");
        session.pause();
        StringBuffer npt = new StringBuffer();
        // The pause holds the position at 12 s, so the Range in the record reply starts with
        // npt=12 followed by the decimal point of the server's number.
        assertEquals(0, session.Record(url, "20261217T100000Z-", npt));
        assertTrue(last("RECORD").indexOf("Range: clock=20261217T100000Z-") > 0);
        assertTrue(npt.toString().startsWith("npt=12."));
    }

    private BlockingQueue listen() {
        final BlockingQueue events = new LinkedBlockingQueue();
        session.addRtspSessionListener(new RtspSessionListener() {
            public void notifySessionListener(RtspSessionListenerEvent event) {
                events.add(event);
            }
        });
        return events;
    }

    @Test
    public void endOfStreamAndRedirectReachTheListener() throws Exception {
        final BlockingQueue ends = new LinkedBlockingQueue();
        // The ends queue collects the strings passed to the constructor's callback, so the end
        // notice can be checked on both paths.
        session = new RTSPDefaultSession(message -> ends.add(message));
        BlockingQueue events = listen();
        // An end of 0.1 s makes End-of-Stream due 0.1 s after play starts.
        setUp("0.1");
        session.play();
        RtspSessionListenerEvent event = (RtspSessionListenerEvent)events.poll(5, TimeUnit.SECONDS);
        assertTrue(event instanceof RtspSessionListenerEndOfStreamEvent);
        assertEquals("End-of-Stream", event.getMessage());
        assertEquals("End-of-Stream", ends.poll(5, TimeUnit.SECONDS));

        // The server sends a REDIRECT request on the open connection. It reaches the listener as a
        // redirect event whose message is "REDIRECT " followed by the location.
        server.redirect("rtsp://127.0.0.1:1/elsewhere");
        event = (RtspSessionListenerEvent)events.poll(5, TimeUnit.SECONDS);
        assertTrue(event instanceof RtspSessionListenerRedirectEvent);
        assertEquals("REDIRECT rtsp://127.0.0.1:1/elsewhere", event.getMessage());
    }

    @Test
    public void disabledSessionSendsNothing() {
        session.disableRtspSession();
        assertEquals(-1, session.Options(url, new StringBuffer()));
        assertEquals(-1, session.setup(url, "client_port=5000"));
        assertEquals(0, session.getDuration(url));
        // After disableRtspSession, each call fails or gives 0, and no request reaches the server.
        assertEquals(0, server.requests.size());
    }
}
