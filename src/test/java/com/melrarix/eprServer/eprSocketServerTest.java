/*
 * Starts the line-based socket server in a daemon thread and drives one connection. A JSON command
 * line must get one JSON reply line, an unparsable line none, and a failing command an error while
 * the connection stays open. A UDP send must return the peer's reply, "Bye." must end the
 * connection, and the raw command must reach .epr.log.
 */
package com.melrarix.eprServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrarix.sdk.WeaverSdk;
import com.melrarix.weaverlinuxsdk.BleActions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

public class eprSocketServerTest {

    @Test(timeout = 20000)
    public void eachCommandLineGetsOneReplyLine() throws Exception {
	// Cleared first so that the two assertions after connecting show main installed its own
	// callback and BLE actions.
	WeaverSdk.mSdkFetchBindings = null;
	WeaverSdk.mBleActionCallbacks = null;
	Thread server = new Thread(() -> {
	    try {
		eprSocketServer.main(new String[0]);
	    } catch (Exception e) {
	    }
	});
	server.setDaemon(true);
	server.start();

	Socket s = null;
	// Retries while main is still binding; after 52 refused attempts, about five seconds, the
	// connection error is thrown.
	for (int i = 0; s == null; i++) {
	    try {
		s = new Socket("127.0.0.1", eprSocketServer.EPR_SERVER_DEFAULT_PORT);
	    } catch (java.net.ConnectException e) {
		if (i > 50)
		    throw e;
		Thread.sleep(100);
	    }
	}
	assertSame(eprSocketServer.mCallback, WeaverSdk.mSdkFetchBindings);
	assertTrue(WeaverSdk.mBleActionCallbacks instanceof BleActions);
	PrintWriter out = new PrintWriter(s.getOutputStream(), true);
	BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
	out.println("not a command");
	out.println("{\"command\":\"fly\"}");
	// This must be the first line read, which shows that "not a command" got no reply line.
	assertEquals("{\"error\":\"Unknown command: fly\"}", in.readLine());
	// commands whose handling throws get an error, and the connection goes on
	out.println("{\"command\":\"send\",\"url\":\"tcp://127.0.0.1:99999\",\"payload\":\"x\"}");
	out.println("{\"command\":\"send\",\"url\":\"ble://x\"}");
	out.println("{\"command\":\"discover\",\"ips\":[5]}");
	for (int i = 0; i < 3; i++)
	    assertTrue(new JSONObject(in.readLine()).has("error"));
	standIns.udpPeer peer = new standIns.udpPeer(0);
	out.println("{\"command\":\"send\",\"url\":\"" + peer.url() + "\",\"payload\":\"ok\"}");
	assertEquals("pong:ok", new JSONObject(in.readLine()).getJSONArray("responses").getJSONObject(0).getString("data"));
	out.println("Bye.");
	assertNull(in.readLine());
	s.close();
	String log = new String(Files.readAllBytes(Paths.get(".epr.log")));
	// {"command":"fly"} is 17 characters, the count the log line carries.
	assertTrue(log.contains("Raw (17chars): {\"command\":\"fly\"}"));
    }
}
