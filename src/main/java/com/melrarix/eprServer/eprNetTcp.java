package com.melrarix.eprServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Send a TCP message and collect the response
 * 
 * 
 */

public class eprNetTcp {

    static final int TCP_SOCKET_OPEN_TIMEOUT = 800; // Time allowed to open the
						    // socket
    static final int TCP_SOCKET_DEFAULT_TIMEOUT = 1000; // 1 second default
							 // timeout
    static final int RCV_BUF_LEN = 4096;

    String mIp = null; // URL of remote host
    int mPort;
    int mTimeout = TCP_SOCKET_DEFAULT_TIMEOUT;
    boolean mKeepSocket;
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
    public eprNetTcp(String ip, int port, JSONObject params) {
	mIp = ip;
	mPort = port;
	mTimeout = params.optInt("timeout", TCP_SOCKET_DEFAULT_TIMEOUT);
	mKeepSocket = params.optBoolean("keep_socket");
	mMsgRes = new ArrayList<eprNetResponse>();
    }

    private void debugPacket(String msg, byte[] packet, int packetLen) {
	if (eprUtils.debugFlag >= 2) {
	    eprUtils.log(msg + mIp + ":" + mPort);
	    eprUtils.dumpBytes(packet, packetLen);
	}
    }

    public List<eprNetResponse> sendTcpQuery(byte[] inb, int len) {
	Socket client = new Socket();
	byte[] receiveData = new byte[RCV_BUF_LEN];
	int n;
	InetAddress inet;

	try {
	    inet = InetAddress.getByName(mIp);
	    client.connect(new InetSocketAddress(inet, mPort),
		    TCP_SOCKET_OPEN_TIMEOUT);

	    client.setSoTimeout(mTimeout);

	    DataOutputStream dos = new DataOutputStream(client.getOutputStream());
	    DataInputStream dis = new DataInputStream(client.getInputStream());

	    /*
	     * Send a packet if there is packet length to send over network.
	     */
	    if (len > 0) {
		debugPacket("TX TCP message to ", inb, len);
		dos.write(inb, 0, len);
	    }

	    n = 0;
	    int total = 0;
	    try {
		for (int i = 0; n >= 0 && i < RCV_BUF_LEN; i += n) {
		    n = dis.read(receiveData, i, RCV_BUF_LEN - i);
		    if (n > 0)
			total = i + n;
		}
	    } catch (SocketTimeoutException | SocketException e) {
		/*
		 * Expected timeout exception when remote host stops talking, or a
		 * reset after it sent its data.
		 */
	    }
	    /*
	     * Received valid payload data.
	     */
	    if (total > 0) {
		debugPacket("RX TCP message from ", receiveData, total);
		mMsgRes.add(new eprNetResponse(Arrays.copyOfRange(receiveData, 0, total), mIp));
	    }
	} catch (SocketTimeoutException | SocketException e) {
	    /*
	     * expected exception if the receive isn't successful.
	     */
	} catch (UnknownHostException e) {
	    eprUtils.log("ip: " + mIp + ":" + mPort + " ==> " + e.toString());
	} catch (IOException e) {
	    eprUtils.log("ip: " + mIp + ":" + mPort + " ==> " + e.toString());
	} finally {
	    try {
		client.close();
	    } catch (IOException e) {
	    }
	}

	return mMsgRes;
    }
}
