package com.melrarix.eprServer;

/**
 * Encapsulates response data and the address it came from
 * 
 */
public class eprNetResponse {

    byte[] respBuffer; // response data
    String respIP; // RX IP address

    /**
     * Creates response message
     * 
     * @param buf
     *            incoming data
     * @param ip
     *            IP address from incoming packet
     */
    public eprNetResponse(byte[] buf, String ip) {
	respBuffer = buf;
	respIP = ip;
    }

    public byte[] getBuffer() {
	return respBuffer;
    }

    // Returns the address the response came from
    public String getIP() {
	return respIP;
    }
}
