package com.melrarix.eprServer;

import com.melrarix.sdk.WeaverSdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Performs BLE operations through the SDK's BLE callbacks and collects the
 * responses
 * 
 * 
 */

public class eprNetBle {

    public interface eprBleActionCallbacks {
	byte[] getServices(String bleMac, int timeout);

	byte[] getChars(String bleMac, String serviceId, int timeout);

	byte[] getValue(String bleMac, String charId, int timeout);

	void setValue(String bleMac, String charId, byte[] value, int timeout);

	List<String> bleDiscover(int timeout);
    }

    static final int BLE_OP_DEFAULT_TIMEOUT = 1000; // 1 second default timeout
    public static final int BLE_OP_DEFAULT_RETRIES = 10; // default transmit
							 // retries.
    static final int BLE_OP_DEFAULT_SCAN = 5000; // 5 second default BLE scan
						 // timeout
    static final int RCV_BUF_LEN = 4096;

    String mUrl = null; // URL of remote host
    int mTimeout = BLE_OP_DEFAULT_TIMEOUT;
    List<eprNetResponse> mMsgRes = null; // responses from remote host

    public eprNetBle() {
    }

    /**
     * Constructor
     * 
     * @param url
     *            URL of remote host.
     * @param params
     *            options from URL.
     */
    public eprNetBle(String url, JSONObject params) {
	mUrl = url;
	mTimeout = params.optInt("timeout", BLE_OP_DEFAULT_TIMEOUT);
	mMsgRes = new ArrayList<eprNetResponse>();
    }

    private void debugPacket(String msg, byte[] packet, int packetLen) {
	if (eprUtils.debugFlag >= 2) {
	    eprUtils.log(msg + mUrl + ":");
	    eprUtils.dumpBytes(packet, packetLen);
	}
    }

    public byte[] getServices(String bleMac) {
	return WeaverSdk.mBleActionCallbacks.getServices(bleMac, mTimeout);
    }

    public byte[] getChars(String bleMac, String serviceId) {
	return WeaverSdk.mBleActionCallbacks.getChars(bleMac, serviceId, mTimeout);
    }

    public byte[] getValue(String bleMac, String charId) {
	return WeaverSdk.mBleActionCallbacks.getValue(bleMac, charId, mTimeout);
    }

    public void setValue(String bleMac, String charId, byte[] data) {
	WeaverSdk.mBleActionCallbacks.setValue(bleMac, charId, data, mTimeout);
    }

    public List<String> bleDiscover() {
	return WeaverSdk.mBleActionCallbacks.bleDiscover(BLE_OP_DEFAULT_SCAN);
    }

    public List<eprNetResponse> execBleOp(byte[] inb) {
	/*
	 * Parse the URL path into device, service and characteristic
	 */
	byte[] receiveData = null;
	String ops[] = mUrl.substring(6).split("/");
	String bleMac;
	String serviceId;
	String charId;
	int len = ops.length;

	bleMac = len > 2 ? ops[2] : null;
	serviceId = len > 4 ? ops[4] : null; // service ID only present if this
					     // non-null.
	charId = len > 6 ? ops[6] : null; // charID only present if this
					  // non-null

	eprUtils.debug(2, "BLE: " + bleMac + " / " + serviceId + " / " + charId);

	if (charId != null) {
	    if (inb != null) {
		debugPacket("Tx BLE to ", inb, inb.length);
		setValue(bleMac, charId, inb);
	    } else {
		receiveData = getValue(bleMac, charId);
	    }
	} else if (serviceId != null) {
	    receiveData = getChars(bleMac, serviceId);
	} else {
	    receiveData = getServices(bleMac);
	}

	if (receiveData != null) {
	    debugPacket("Rx BLE from ", receiveData, receiveData.length);
	    mMsgRes.add(new eprNetResponse(receiveData, bleMac));
	}
	return mMsgRes;
    }

}
