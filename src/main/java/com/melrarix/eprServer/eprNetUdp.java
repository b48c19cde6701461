/*
 * Sends one datagram to a unicast, broadcast or multicast address and collects replies as
 * eprNetResponse entries. The constructor reads timeout, retries, port binding and group-join
 * options; sendUdpQuery resolves the address, picks a socket (a group-joined MulticastSocket or a
 * plain one from portBinding) and hands it to sendRecv for the resend/receive loop. A unicast
 * exchange ends at the first reply, while broadcast and multicast keep listening until the time
 * budget is spent.
 */
package com.melrarix.eprServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Send a UDP packet and wait for responses
 * 
 * 
 */

public class eprNetUdp {

    static final int UDP_SOCKET_DEFAULT_TIMEOUT = 1000; // 1 second default
							// timeout
    static final int UDP_SOCKET_MIN_TIMEOUT = 100; // 100ms for retransmit if
						   // unicast.
    static final int UDP_SOCKET_TIMEOUT_INCREMENT = 100; // added to the receive
							 // timeout after each
							 // timeout
    static final int UDP_DEFAULT_RETRIES = 1; // default transmit retries for
					      // UDP if unicast
    static final int UDP_BINDING_RETRIES = 10;
    /**
     * DatagramSocket.receive truncates longer replies to this many bytes.
     */
    static final int RCV_BUF_LEN = 4096;
    static final String BROADCAST_ADDR = "255.255.255.255";

    String mIp = null; // URL of remote host
    int mPort;
    int mTimeout = UDP_SOCKET_DEFAULT_TIMEOUT;
    /**
     * sendRecv decrements this on each send, so a second sendUdpQuery on the same object gets
     * fewer or no resends.
     */
    int mRetries;
    boolean mBindPort;
    boolean mIsBroadcast;
    boolean mIsMulticast;
    boolean mJoinMcastGroup;
    /**
     * Never cleared, so replies from repeated sendUdpQuery calls on one object pile up in the
     * returned list.
     */
    List<eprNetResponse> mMsgRes = null; // responses from remote host

    /**
     * Constructor
     * 
     * @param ip
     *            IP of remote host.
     * @param port
     *            port of URL.
     * @param params
     *            options from URL.
     */
    public eprNetUdp(String ip, int port, JSONObject params) {
	mIp = ip;
	mPort = port;
	mTimeout = params.optInt("timeout", UDP_SOCKET_DEFAULT_TIMEOUT);
	mRetries = params.optInt("retries", UDP_DEFAULT_RETRIES);
	mBindPort = params.optBoolean("port_binding");
	mIsBroadcast = mIp.equals(BROADCAST_ADDR);
	mJoinMcastGroup = params.optBoolean("join_mcast_group");
	mIsMulticast = false; // This is determined inside sendUdpQuery when
			      // opening socket.
	mMsgRes = new ArrayList<eprNetResponse>();
    }

    private void debugPacket(String msg, DatagramPacket dg) {
	if (eprUtils.debugFlag >= 2) {
	    eprUtils.log(msg + dg.getAddress().getHostAddress() + ":"
		    + dg.getPort());
	    eprUtils.dumpBytes(dg.getData(), dg.getLength());
	}
    }

    private DatagramSocket portBinding() {
	DatagramSocket dgSocket = null;

	if (mBindPort) {
	    int bindRetries = UDP_BINDING_RETRIES;

	    // With port_binding the socket must own mPort; a busy port is retried up to 10 times, 100
	    // ms apart, about one second in all.
	    while (bindRetries > 0) {
		try {
		    dgSocket = new DatagramSocket(mPort);
		    break;
		} catch (SocketException e) {
		    bindRetries--;
		    try {
			Thread.sleep(100);
		    } catch (InterruptedException e1) {
		    }
		}
	    }
	} else {
	    try {
		dgSocket = new DatagramSocket();
	    } catch (SocketException e) {
	    }
	}
	// A null socket makes sendUdpQuery skip the exchange.
	if (dgSocket == null) {
	    eprUtils.log("Failed to bind socket to port: " + mPort);
	}
	return dgSocket;
    }

    private void sendRecv(DatagramSocket clientSocket,
	    DatagramPacket sendPacket, DatagramPacket receivePacket)
		    throws IOException {
	if (mTimeout != 0) { // Response expected from remote service.
	    int currentTimeout = UDP_SOCKET_MIN_TIMEOUT;
	    long TxStart = 0;
	    long RxStart = 0;
	    long RxEnd = System.currentTimeMillis();
	    int remainingTimeout = mTimeout;

	    // Example with timeout 1000 and retries 3: send and wait 100 ms; on silence send again and
	    // wait 200 ms; the last send then waits the roughly 700 ms left. The loop ends once under
	    // 100 ms remains.
	    while (remainingTimeout >= UDP_SOCKET_MIN_TIMEOUT) {
		// TxStart of 0 makes the first pass always send; later resends need more than 100 ms since
		// the previous send.
		if (mRetries > 0
			&& ((RxEnd - TxStart) > UDP_SOCKET_MIN_TIMEOUT)) {
		    debugPacket("TX UDP message to ", sendPacket);
		    TxStart = System.currentTimeMillis();
		    clientSocket.send(sendPacket);
		    --mRetries;
		}

		RxStart = System.currentTimeMillis();
		try {
		    int thisTimeout = mRetries > 0 ? currentTimeout
			    : remainingTimeout;
		    clientSocket.setSoTimeout(thisTimeout);
		    clientSocket.receive(receivePacket);
		    RxEnd = System.currentTimeMillis();
		    debugPacket("RX UDP message from ", receivePacket);
		    // Copied because receiveData is reused by the next receive.
		    mMsgRes.add(new eprNetResponse(Arrays.copyOfRange(
			    receivePacket.getData(), 0,
			    receivePacket.getLength()),
			    receivePacket.getAddress().getHostAddress()));
		    // Only time spent in receive is charged against the budget.
		    remainingTimeout -= (RxEnd - RxStart);
		    /*
		     * For UDP broadcasts, keep receiving data until the timeout
		     * expires.
		     */
		    if (!mIsBroadcast && !mIsMulticast)
			return;
		} catch (SocketTimeoutException e) {
		    currentTimeout += UDP_SOCKET_TIMEOUT_INCREMENT;
		    RxEnd = System.currentTimeMillis();
		    remainingTimeout -= (RxEnd - RxStart);
		}
	    }
	} else { // No response expected from remote service.
	    // Timeout 0 means one send with no retries and nothing added to mMsgRes.
	    debugPacket("TX UDP message (No response expected): ", sendPacket);
	    clientSocket.send(sendPacket);
	}
    }

    public List<eprNetResponse> sendUdpQuery(byte[] inb, int len) {
	DatagramSocket clientSocket = null;
	byte[] receiveData = new byte[RCV_BUF_LEN];

	try {
	    InetAddress ipAddress = InetAddress.getByName(mIp);
	    DatagramPacket sendPacket = new DatagramPacket(inb, len, ipAddress,
		    mPort);
	    DatagramPacket receivePacket = new DatagramPacket(receiveData,
		    receiveData.length);
	    // Must be set before sendRecv, which reads it to keep collecting multicast replies.
	    mIsMulticast = ipAddress.isMulticastAddress();

	    // SSDP messages may need a different TX socket for joining MCAST
	    // groups.

	    if (mJoinMcastGroup && mIsMulticast) {
		// Bound to mPort and joined to the group so group traffic on that port is heard; if
		// sendRecv throws, leaveGroup is skipped but finally still closes the socket.
		clientSocket = new MulticastSocket(mPort);
		((MulticastSocket) clientSocket).joinGroup(ipAddress);

		sendRecv(clientSocket, sendPacket, receivePacket);

		((MulticastSocket) clientSocket).leaveGroup(ipAddress);
	    } else { // Otherwise use a plain datagram socket.

		clientSocket = portBinding();
		if (clientSocket != null) {
		    if (mIsBroadcast) {
			clientSocket.setBroadcast(true);
		    }

		    sendRecv(clientSocket, sendPacket, receivePacket);
		}

	    }
	} catch (SocketException e) {
	    eprUtils.log("Port: " + mPort + e.toString());
	} catch (IOException e) {
	    eprUtils.log("IO Exception");
	} finally {
	    if (clientSocket != null)
		clientSocket.close();
	}

	// Errors are only logged, so callers get whatever replies arrived, possibly none.
	return mMsgRes;
    }
}
