/*
 * Runs each discovery client against the local network fixture and checks the cache's JSON. A
 * @BeforeClass method starts the fixture and sets WeaverSdk.mSdkFetchBindings once, before any
 * test. Most tests call run() in the test thread, each on a fresh cache. The reverse lookup test
 * starts threads that share one cache. The last test goes through handleCommand, whose cache is
 * the static one in scanNetwork and is shared across calls.
 */
package com.melrarix.eprServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melrarix.sdk.WeaverSdk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The discovery parts against the LAN stand-in of stubs/
 */
public class discoveryTest {

    @BeforeClass
    public static void lan() throws Exception {
	standIns.startLan();
	// iotService.openSession fetches binding text through this static field, so it must be set
	// before any binding is read.
	WeaverSdk.mSdkFetchBindings = eprSocketServer.mCallback;
    }

    /**
     * Parses the cache's text again, since toString is the only way discoveryCache exposes its
     * entries.
     */
    static JSONObject entries(discoveryCache cache) {
	return new JSONObject(cache.toString());
    }

    @Test
    public void mdnsFindsEachServiceTypeOfTheEnumeration() {
	discoveryCache cache = new discoveryCache();
	// Calling run() instead of start() keeps the work in this thread, so the cache is complete
	// when the call returns.
	new mdnsClient(cache, "_services._dns-sd._udp.local").run();
	JSONObject found = entries(cache);

	assertEquals("Stand-in Printer._ipp._tcp.local", found.getJSONObject("127.0.0.1;_ipp._tcp.local").getString("name"));
	JSONObject web = found.getJSONObject("127.0.0.1;_http._tcp.local");
	assertEquals("Bonjour", web.getString("discovery"));
	assertEquals("Stand-in Web._http._tcp.local", web.getString("name"));
	assertEquals(8080, web.getJSONArray("records").getJSONObject(1).getJSONObject("data").getInt("port"));
	assertEquals("127.0.0.3", web.getJSONArray("records").getJSONObject(3).getString("data"));
    }

    @Test
    public void ipCamerasAnsweringDhAndMoAreStored() {
	discoveryCache cache = new discoveryCache();
	new ipcamDiscoveryClient(cache).run();
	JSONObject found = entries(cache);

	JSONObject dh = found.getJSONObject("127.0.0.5;ipCam");
	assertEquals("DH-STANDIN-0005", dh.getString("CameraID"));
	assertEquals("Stand-in DH camera", dh.getString("CameraName"));
	assertEquals(80, dh.getInt("cameraPort"));
	assertEquals("02:00:00:dc:00:05", dh.getString("macAddress"));
	JSONObject mo = found.getJSONObject("127.0.0.6;ipCam");
	assertEquals("MO-STANDIN6", mo.getString("CameraID"));
	assertEquals(8080, mo.getInt("cameraPort"));
	assertEquals(2, found.length());
    }

    @Test
    public void reverseLookupTriesDnsLlmnrMdnsThenNetBios() throws Exception {
	discoveryCache cache = new discoveryCache();
	String[] ips = { "127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.9" };
	Thread[] queries = new Thread[ips.length];
	for (int i = 0; i < ips.length; i++) {
	    // All five queries add to one cache at the same time, which relies on discoveryCache's
	    // synchronized add. Every thread is joined before the cache is read.
	    queries[i] = new dnsQuery(ips[i], "127.0.0.1", cache);
	    queries[i].start();
	}
	for (Thread t : queries)
	    t.join();
	JSONObject found = entries(cache);

	assertEquals("standin-dns.lan", found.getJSONObject("127.0.0.1;dnsLookup").getString("name"));
	assertEquals("standin-llmnr", found.getJSONObject("127.0.0.2;dnsLookup").getString("name"));
	assertEquals("standin-mdns.local", found.getJSONObject("127.0.0.3;dnsLookup").getString("name"));
	assertEquals("STANDIN-NB", found.getJSONObject("127.0.0.4;dnsLookup").getString("name"));
	assertFalse(found.has("127.0.0.9;dnsLookup"));
    }

    @Test
    public void bindingEvaluatesTheDevicesReply() throws Exception {
	discoveryCache cache = new discoveryCache();
	Path outside = Paths.get("x.bind"); // a working binding, but not in bindings/
	Files.copy(Paths.get("bindings/upnp.bind"), outside);
	try {
	    new iotDiscovery("127.0.0.1", "upnp", cache, "").run();
	    // "../x" names the copied file outside bindings/, and "none" has no binding. Neither may
	    // add an entry, as the length check of one shows.
	    new iotDiscovery("127.0.0.1", "../x", cache, "").run();
	    new iotDiscovery("127.0.0.1", "none", cache, "").run();
	} finally {
	    Files.delete(outside);
	}
	JSONObject found = entries(cache);

	JSONObject upnp = found.getJSONObject("127.0.0.1;upnp");
	assertEquals("127.0.0.1", upnp.getString("ipAddress"));
	assertEquals(200, upnp.getInt("status"));
	assertEquals(1, found.length());
    }

    @Test
    public void discoverRepliesWithTheCacheAndReplacesRepeats() {
	String command = "{\"command\":\"discover\",\"ips\":[\"127.0.0.1\"],\"services\":[\"upnp\"],\"dns\":\"127.0.0.1\"}";
	JSONObject first = new JSONObject(scanNetwork.handleCommand(command, ""));
	JSONObject second = new JSONObject(scanNetwork.handleCommand(command, ""));

	assertEquals("standin-dns.lan", first.getJSONObject("127.0.0.1;dnsLookup").getString("name"));
	assertEquals(200, first.getJSONObject("127.0.0.1;upnp").getInt("status"));
	// The second call finds the same devices, and each repeat replaces its entry under the same
	// "<ip>;<service>" key, so the count does not grow.
	assertEquals(6, second.length());
    }
}
