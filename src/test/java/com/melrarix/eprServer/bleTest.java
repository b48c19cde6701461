package com.melrarix.eprServer;

import static org.junit.Assert.assertEquals;

import com.melrarix.sdk.WeaverSdk;
import com.melrarix.weaverlinuxsdk.BleActions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BLE commands through the gatttool and hcitool stand-ins of stubs/ (first on PATH, see pom.xml)
 */
public class bleTest {

    static final String DEVICE = "ble:///device/C0:FF:EE:00:00:01";

    /**
     * Sets the static callback field once for the whole class, before any test runs. It stays set
     * for any later test in the same JVM.
     */
    @BeforeClass
    public static void bluetooth() {
	WeaverSdk.mBleActionCallbacks = new BleActions();
    }

    /**
     * putOpt leaves out a null payload, so the command has no "payload" key. handleCommand then
     * passes null to send, which makes it a BLE read rather than a write.
     */
    static JSONArray send(String url, String payload) {
	JSONObject cmd = new JSONObject().put("command", "send").put("url", url).putOpt("payload", payload);
	return new JSONObject(scanNetwork.handleCommand(cmd.toString(), "")).getJSONArray("responses");
    }

    @Test
    public void listsServicesAndCharacteristics() {
	assertEquals("00001800-0000-1000-8000-00805f9b34fb0000ffe0-0000-1000-8000-00805f9b34fb",
		send(DEVICE, null).getJSONObject(0).getString("data"));
	JSONObject chars = send(DEVICE + "/service/000b000d", null).getJSONObject(0);
	assertEquals("C0:FF:EE:00:00:01", chars.getString("ip"));
	assertEquals("0a000d0000ffe1-0000-1000-8000-00805f9b34fb", chars.getString("data"));
    }

    @Test
    public void writtenValueIsReadBack() {
	String url = DEVICE + "/service/000b000d/char/0000ffe1";
	String value = "\\41\\42" + System.nanoTime() % 1000; // new on every run: the stand-in keeps it
	assertEquals(0, send(url, value).length());
	// The reply data comes from eprUtils.toString of the bytes read back, so it is compared with
	// the escapes normalised by normEsc.
	assertEquals(eprUtils.normEsc(value), send(url, null).getJSONObject(0).getString("data"));
    }

    @Test
    public void unknownDeviceGivesNoData() {
	JSONArray replies = send("ble:///device/C0:FF:EE:00:00:02", null);
	assertEquals("", replies.getJSONObject(0).getString("data"));
	// Reading an unknown device still gives one reply, with empty data, but reading one of its
	// characteristics gives no reply at all.
	assertEquals(0, send("ble:///device/C0:FF:EE:00:00:02/service/00010005/char/00002a00", null).length());
    }

    @Test
    public void bleDiscoverReturnsTheScan() {
	JSONArray devices = new JSONObject(scanNetwork.handleCommand("{\"command\":\"bleDiscover\"}", "")).getJSONArray("devices");
	assertEquals("C0:FF:EE:00:00:01 Stand-in peripheral", devices.getString(1));
    }
}
