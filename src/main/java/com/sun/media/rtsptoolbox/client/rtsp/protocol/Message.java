package com.sun.media.rtsptoolbox.client.rtsp.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One RTSP message, request or response: a start line, headers, and a body framed by
 * Content-Length.
 */
public class Message {

    /** type of a message that the server sent as a request */
    public static final int REQUEST = 1;

    private String startLine;
    /** header lines, "Name: value" */
    private List headers = new ArrayList();
    private String body;

    public Message(String startLine) {
        this.startLine = startLine;
    }

    public String getStartLine() {
        return startLine;
    }

    public boolean isRequest() {
        return !startLine.startsWith("RTSP/");
    }

    /**
     * @return the method of a request
     */
    public String getMethod() {
        return startLine.split(" ")[0];
    }

    /**
     * @return the status code of a response, -1 when it has none
     */
    public int getStatus() {
        try {
            return Integer.parseInt(startLine.split(" ")[1]);
        }
        catch(RuntimeException e) {
            return -1;
        }
    }

    public void addHeader(String name, String value) {
        headers.add(name + ": " + value);
    }

    /**
     * @return the value of the first header of that name, in any case; null when there is none
     */
    public String getHeader(String name) {
        for(int i = 0; i < headers.size(); i++) {
            String line = (String)headers.get(i);
            int colon = line.indexOf(':');

            if(colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Reads one message.
     *
     * @return the message, null at the end of the stream
     */
    public static Message read(InputStream in) throws IOException {
        String line = readLine(in);

        // blank lines between messages are skipped
        while(line != null && line.length() == 0) {
            line = readLine(in);
        }
        if(line == null) {
            return null;
        }

        Message message = new Message(line);
        while((line = readLine(in)) != null && line.length() > 0) {
            message.headers.add(line);
        }

        String length = message.getHeader("Content-Length");
        if(length != null) {
            byte[] data = new byte[Integer.parseInt(length)];
            new DataInputStream(in).readFully(data);
            message.body = new String(data, "UTF-8");
        }
        return message;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;

        while((c = in.read()) != '\n') {
            if(c < 0) {
                return null;
            }
            if(c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    /**
     * Writes the message in one piece, with Content-Length when it has a body.
     */
    public void write(OutputStream out) throws IOException {
        byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
        StringBuffer head = new StringBuffer(startLine + "\r\n");

        for(int i = 0; i < headers.size(); i++) {
            head.append(headers.get(i)).append("\r\n");
        }
        if(body != null) {
            head.append("Content-Length: " + data.length + "\r\n");
        }
        head.append("\r\n");

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.toString().getBytes("UTF-8"));
        all.write(data);

        synchronized(out) {
            out.write(all.toByteArray());
            out.flush();
        }
    }
}
