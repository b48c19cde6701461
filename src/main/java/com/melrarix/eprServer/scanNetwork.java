package com.melrarix.eprServer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the JSON commands of the clients and answers them in JSON.
 * 
 * 
 */
public class scanNetwork {

    static discoveryCache mDiscoveryCache = new discoveryCache();

    /**
     * Runs one command.
     * 
     * @param command
     *            the command as a JSON object
     * @param authToken
     *            token of the client, handed to the bindings
     * @return the reply as a JSON object
     */
    public static String handleCommand(String command, String authToken) {
	JSONObject cmd;

	try {
	    cmd = new JSONObject(command);
	} catch (JSONException e) {
	    return error("Invalid JSON: " + e.getMessage());
	}

	String name = cmd.optString("command");
	try {
	    if (name.equals("discover")) {
		return discover(cmd, authToken);
	    } else if (name.equals("send")) {
		return new JSONObject().put("responses",
			send(cmd.optString("url"), cmd.optString("payload", null), cmd)).toString();
	    } else if (name.equals("bleDiscover")) {
		return new JSONObject().put("devices", new eprNetBle().bleDiscover()).toString();
	    }
	} catch (URISyntaxException | RuntimeException e) {
	    return error((e.getMessage() == null) ? e.toString() : e.getMessage());
	}
	return error("Unknown command: " + name);
    }

    static String error(String message) {
	return new JSONObject().put("error", message).toString();
    }

    /**
     * Starts every discovery thread, waits for them and replies with the
     * cache.
     */
    static String discover(JSONObject cmd, String authToken) {
	JSONArray ips = cmd.optJSONArray("ips");
	JSONArray services = cmd.optJSONArray("services");
	String dns = cmd.optString("dns");
	List<Thread> threads = new ArrayList<Thread>();

	threads.add(new mdnsClient(mDiscoveryCache, dnsMessage.SERVICES_NAME));
	threads.add(new ipcamDiscoveryClient(mDiscoveryCache));
	for (int i = 0; ips != null && i < ips.length(); i++) {
	    threads.add(new dnsQuery(ips.getString(i), dns, mDiscoveryCache));
	    for (int j = 0; services != null && j < services.length(); j++) {
		threads.add(new iotDiscovery(ips.getString(i), services.getString(j), mDiscoveryCache, authToken));
	    }
	}

	for (Thread t : threads)
	    t.start();
	for (Thread t : threads) {
	    try {
		t.join();
	    } catch (InterruptedException e) {
	    }
	}
	return mDiscoveryCache.toString();
    }

    /**
     * Sends a payload to a udp://, tcp:// or ble:// URL and collects the
     * replies.
     * 
     * @param url
     *            where to send
     * @param payload
     *            text with \NN escapes, or null for none (a BLE read)
     * @param params
     *            options of the transport classes
     * @return one {"ip", "data"} object per reply
     * @throws URISyntaxException
     *             for a bad URL
     */
    public static JSONArray send(String url, String payload, JSONObject params) throws URISyntaxException {
	URI uri = new URI(url);
	String scheme = String.valueOf(uri.getScheme());
	byte[] data = eprUtils.toByteArr(payload == null ? "" : payload);
	List<eprNetResponse> replies;

	if (scheme.equals("ble")) {
	    replies = new eprNetBle(url, params).execBleOp(payload == null ? null : data);
	} else if (uri.getHost() == null || uri.getPort() < 0) {
	    throw new URISyntaxException(url, "No host or port");
	} else if (scheme.equals("udp")) {
	    replies = new eprNetUdp(uri.getHost(), uri.getPort(), params).sendUdpQuery(data, data.length);
	} else if (scheme.equals("tcp")) {
	    replies = new eprNetTcp(uri.getHost(), uri.getPort(), params).sendTcpQuery(data, data.length);
	} else {
	    throw new URISyntaxException(url, "Unknown scheme");
	}

	JSONArray responses = new JSONArray();
	for (eprNetResponse resp : replies) {
	    responses.put(new JSONObject().put("ip", resp.getIP()).put("data", eprUtils.toString(resp.getBuffer())));
	}
	return responses;
    }
}
