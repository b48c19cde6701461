package com.melrarix.eprServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Peers for the tests: the LAN stand-in of stubs/, and UDP peers on loopback.
 */
public class standIns {

    private static Process mLan = null;

    /**
     * Starts stubs/lanStandIn.java once for all tests, and waits until its
     * ports are open.
     */
    public static synchronized void startLan() throws Exception {
	if (mLan != null)
	    return;
	String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	mLan = new ProcessBuilder(java, "stubs/lanStandIn.java").redirectErrorStream(true).start();
	Runtime.getRuntime().addShutdownHook(new Thread(mLan::destroy));
	String line = new BufferedReader(new InputStreamReader(mLan.getInputStream())).readLine();
	if (!"ready".equals(line))
	    throw new IllegalStateException("LAN stand-in: " + line);
    }

    /**
     * A UDP peer on loopback that answers "pong:" + the request after
     * delay ms; with a negative delay it only counts the requests.
     */
    public static class udpPeer extends Thread {
	public final DatagramSocket socket;
	public final AtomicInteger requests = new AtomicInteger();
	final int mDelay;

	public udpPeer(int delay) throws Exception {
	    socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	    mDelay = delay;
	    setDaemon(true);
	    start();
	}

	public String url() {
	    return "udp://127.0.0.1:" + socket.getLocalPort();
	}

	@Override
	public void run() {
	    byte[] buf = new byte[1024];
	    try {
		while (true) {
		    DatagramPacket p = new DatagramPacket(buf, buf.length);
		    socket.receive(p);
		    requests.incrementAndGet();
		    if (mDelay < 0)
			continue;
		    Thread.sleep(mDelay);
		    byte[] reply = ("pong:" + new String(p.getData(), 0, p.getLength(), "ISO-8859-1")).getBytes("ISO-8859-1");
		    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
		}
	    } catch (Exception e) {
	    }
	}
    }
}
