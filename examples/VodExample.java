/*
 * Runs one VOD session from announce to teardown and prints each call's result. It registers a
 * listener that prints each event's message, then announces a three-line SDP whose range ends at 3
 * seconds. It then queries options and duration, sets up on client port 5000, plays, plays again
 * from 2 seconds, pauses and tears down.
 */
import com.sun.media.rtsptoolbox.RTSPSessionInterface;
import com.sun.media.rtsptoolbox.RTSPToolbox;
import com.sun.media.rtsptoolbox.RtspSessionListener;
import com.sun.media.rtsptoolbox.RtspSessionListenerEvent;

/**
 * Drives one VOD session against a server:
 * java -cp target/classes examples/VodExample.java rtsp://127.0.0.1:8554/movie
 */
public class VodExample {

    public static void main(String[] args) throws Exception {
        // With no argument it uses port 8554 on the loopback address, the port VodServer.main
        // listens on by default.
        String url = args.length > 0 ? args[0] : "rtsp://127.0.0.1:8554/movie";
        RTSPSessionInterface session = RTSPToolbox.createRtspSession();
        session.addRtspSessionListener(new RtspSessionListener() {
            public void notifySessionListener(RtspSessionListenerEvent event) {
                System.out.println("event: " + event.getMessage());
            }
        });

        // The announce has to come first, since setup and duration work from the content stored at
        // this path. Its range npt=0-3 makes the printed duration 3 s minus 0 s, which is 3000 ms.
        System.out.println("announce: " + session.Announce(url, new String[] {"v", "s", "a"},
                                                           new String[] {"0", "Example", "range:npt=0-3"}));
        StringBuffer options = new StringBuffer();
        System.out.println("options: " + session.Options(url, options) + " " + options);
        System.out.println("duration: " + session.getDuration(url) + " ms");
        System.out.println("setup: " + session.setup(url, "client_port=5000")
                           + " client port " + session.getClientPort());
        System.out.println("play: " + session.play());
        Thread.sleep(1000);
        // Play("2") sends Range: npt=2-, and the position is printed in milliseconds.
        System.out.println("play at 2 s: " + session.play("2") + " position " + session.getPosition() + " ms");
        // The 1.5 s wait is longer than the 1 s left between 2 s and the announced end at 3 s. A
        // server that announces the end can do so, and the listener print it, before the pause.
        Thread.sleep(1500);
        System.out.println("pause: " + session.pause());
        System.out.println("teardown: " + session.teardown());
    }
}
