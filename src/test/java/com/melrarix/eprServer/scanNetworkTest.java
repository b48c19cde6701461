/*
 * Calls scanNetwork.handleCommand directly with JSON command text. It checks the send command over
 * UDP and TCP against loopback peers, its retry and timeout options and its errors for bad input,
 * then the eprUtils helpers that turn backslash-hex sequences into bytes and back.
 */
package com.melrarix.eprServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;

public class scanNetworkTest {

    static JSONObject run(String command) {
	return new JSONObject(scanNetwork.handleCommand(command, ""));
    }

    @Test
    public void udpSendReturnsThePeersReply() throws Exception {
	standIns.udpPeer peer = new standIns.udpPeer(0);
	// After Java and JSON unescaping the payload holds ping\0d\0a, which must go out as "ping"
	// plus CR LF.
	JSONObject reply = run("{\"command\":\"send\",\"url\":\"" + peer.url() + "\",\"payload\":\"ping\\\\0d\\\\0a\"}");
	assertEquals("{\"responses\":[{\"data\":\"pong:ping\\r\\n\",\"ip\":\"127.0.0.1\"}]}", reply.toString());
    }

    @Test
    public void udpSendHonoursRetriesAndTimeout() throws Exception {
	standIns.udpPeer silent = new standIns.udpPeer(-1);
	long start = System.currentTimeMillis();
	JSONObject reply = run("{\"command\":\"send\",\"url\":\"" + silent.url() + "\",\"payload\":\"x\",\"retries\":3,\"timeout\":1500}");
	long took = System.currentTimeMillis() - start;
	assertEquals(0, reply.getJSONArray("responses").length());
	assertEquals(3, silent.requests.get());
	// With three tries, the 1400 to 2200 ms window expects about 1500 ms in all, not 3 × 1500 =
	// 4500 ms.
	assertTrue("took " + took, took >= 1400 && took < 2200);
    }

    @Test
    public void tcpSendReturnsThePeersReply() throws Exception {
	try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
	    new Thread(() -> {
		try (Socket c = server.accept()) {
		    byte[] buf = new byte[16];
		    int n = c.getInputStream().read(buf);
		    // Echoes the request with a "tcp:" prefix, mapping bytes to chars one to one through
		    // ISO-8859-1.
		    c.getOutputStream().write(("tcp:" + new String(buf, 0, n, "ISO-8859-1")).getBytes("ISO-8859-1"));
		} catch (Exception e) {
		}
	    }).start();
	    JSONObject reply = run("{\"command\":\"send\",\"url\":\"tcp://127.0.0.1:" + server.getLocalPort() + "\",\"payload\":\"hi\\\\ff\"}");
	    assertEquals("tcp:hi\u00ff", reply.getJSONArray("responses").getJSONObject(0).getString("data"));
	}
    }

    @Test
    public void badCommandsGetAnError() {
	assertTrue(run("{nope").has("error"));
	// No port, an unsupported scheme, and a space in the host.
	assertTrue(run("{\"command\":\"send\",\"url\":\"udp://127.0.0.1\"}").has("error"));
	assertTrue(run("{\"command\":\"send\",\"url\":\"ftp://127.0.0.1:21\"}").has("error"));
	assertTrue(run("{\"command\":\"send\",\"url\":\"udp://bad url:1\"}").has("error"));
    }

    @Test
    public void escapesAndBytesAboveTheAsciiRange() {
	// \41 becomes 'A'; a backslash before a non-hex character or at the end stays as it is.
	assertEquals("AAB\\x\\", eprUtils.normEsc("A\\41B\\x\\"));
	assertEquals("\\4g ab\\4", eprUtils.normEsc("\\4g ab\\4")); // one hex digit is no escape
	assertArrayEquals(new byte[] { 'p', 0x0d, (byte) 0xff, (byte) 0xe9 }, eprUtils.toByteArr("p\\0d\\ff\u00e9"));
	assertEquals("p\r\u00ff\u00e9", eprUtils.toString(new byte[] { 'p', 0x0d, (byte) 0xff, (byte) 0xe9 }));
    }
}
