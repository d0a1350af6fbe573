/*
 * Checks that Message.read frames a body by a lowercase content-length and skips the blank line
 * before the next message. It also checks that the end of the stream gives null.
 */
package com.sun.media.rtsptoolbox.client.rtsp.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class MessageTest {

    @Test
    public void framesByContentLengthWhateverTheHeaderCase() throws Exception {
        // The 7-byte body v=0\r\n\r\n ends in a blank line that belongs to the body, not to the
        // headers.
        InputStream in = new ByteArrayInputStream(("RTSP/1.0 200 OK\r\ncseq: 2\r\ncontent-length: 7\r\n\r\nv=0\r\n\r\n"
            + "\r\nANNOUNCE * RTSP/1.0\r\nCSeq: 9\r\n\r\n").getBytes("UTF-8"));
        Message reply = Message.read(in);
        assertEquals(200, reply.getStatus());
        assertEquals("2", reply.getHeader("CSeq"));
        assertEquals("v=0\r\n\r\n", reply.getBody());
        assertEquals("ANNOUNCE", Message.read(in).getMethod());
        assertNull(Message.read(in));
    }
}
