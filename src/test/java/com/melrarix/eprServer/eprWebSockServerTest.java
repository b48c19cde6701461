/*
 * Runs the WebSocket server's main with System.in replaced by a pipe, so the test can type console
 * commands. It checks that a reply goes only to the client that sent the command, that "restart"
 * closes clients and then serves again, and that "exit" ends main and closes clients. Each client
 * collects its messages in a queue that the test polls with timeouts.
 */
package com.melrarix.eprServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrarix.sdk.WeaverSdk;
import com.melrarix.weaverlinuxsdk.BleActions;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;

public class eprWebSockServerTest {

    static class client extends WebSocketClient {
	/**
	 * onMessage and onClose both feed this queue, so the test waits for a reply or for closure
	 * with the same poll.
	 */
	BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

	client() throws Exception {
	    super(new URI("ws://127.0.0.1:" + eprWebSockServer.EPR_SERVER_DEFAULT_PORT));
	}

	public void onOpen(ServerHandshake handshake) {
	}

	public void onMessage(String message) {
	    messages.add(message);
	}

	public void onClose(int code, String reason, boolean remote) {
	    // Replies here are JSON, so this marker cannot be mistaken for one.
	    messages.add("closed");
	}

	public void onError(Exception ex) {
	}
    }

    static client connect() throws Exception {
	// Up to 50 attempts 100 ms apart, about five seconds, while main starts or restarts the
	// server.
	for (int i = 0; i < 50; i++) {
	    client c = new client();
	    if (c.connectBlocking())
		return c;
	    Thread.sleep(100);
	}
	throw new IllegalStateException("no server");
    }

    @Test
    public void repliesGoToTheSenderAndConsoleRestartsAndExits() throws Exception {
	PipedOutputStream console = new PipedOutputStream();
	System.setIn(new PipedInputStream(console));
	PrintStream typed = new PrintStream(console, true);
	eprWebSockServer.EPR_SERVER_DEFAULT_PORT = 1223; // eprSocketServerTest keeps 1222
	WeaverSdk.mSdkFetchBindings = null;
	WeaverSdk.mBleActionCallbacks = null;
	// Not a daemon thread: the test expects it to reach TERMINATED after "exit".
	Thread main = new Thread(() -> {
	    try {
		eprWebSockServer.main(new String[0]);
	    } catch (Exception e) {
	    }
	});
	main.start();

	standIns.udpPeer peer = new standIns.udpPeer(0);
	String command = "{\"command\":\"send\",\"url\":\"" + peer.url() + "\",\"payload\":\"ping\"}";
	client sender = connect();
	client other = connect();
	// The WebSocket server must install the same callback as the socket server.
	assertSame(eprSocketServer.mCallback, WeaverSdk.mSdkFetchBindings);
	assertTrue(WeaverSdk.mBleActionCallbacks instanceof BleActions);
	sender.send(command);
	JSONObject reply = new JSONObject(sender.messages.poll(5, TimeUnit.SECONDS));
	assertEquals("pong:ping", reply.getJSONArray("responses").getJSONObject(0).getString("data"));
	// If replies went to every client, this poll would return one.
	assertNull(other.messages.poll(300, TimeUnit.MILLISECONDS));

	typed.println("restart");
	assertEquals("closed", sender.messages.poll(5, TimeUnit.SECONDS));
	client again = connect();
	again.send(command);
	assertEquals(reply.toString(), again.messages.poll(5, TimeUnit.SECONDS));

	typed.println("exit");
	main.join(5000);
	assertEquals(Thread.State.TERMINATED, main.getState());
	assertEquals("closed", again.messages.poll(5, TimeUnit.SECONDS));
    }
}
