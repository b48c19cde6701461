/*
 * Tests the SDK's command cache and helpers. runCommand returns at once with a cache_status and
 * reports the reply later through the callback passed in, whose calls the test queues and awaits.
 * A UDP peer that answers after 300 ms keeps the first command in flight while later calls join
 * it. Other tests drive WeaverCacheManager.doAction directly, merge network JSON by id, round-trip
 * IPs and parse ISO times.
 */
package com.melrarix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrarix.eprServer.standIns;

import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class WeaverSdkTest {

    static class callback implements WeaverSdk.WeaverSdkCallback {
        /**
         * A blocking queue lets next wait up to five seconds for a call made on any thread.
         */
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

        public void onTaskCompleted(int action, JSONObject data) {
            calls.add(new Object[] { action, data });
        }

        JSONObject next(int action) throws InterruptedException {
            Object[] call = calls.poll(5, TimeUnit.SECONDS);
            assertEquals(action, call[0]);
            return (JSONObject) call[1];
        }
    }

    @Test
    public void commandsRunOnceThroughTheCache() throws Exception {
        standIns.udpPeer peer = new standIns.udpPeer(300);
        String command = "{\"command\":\"send\",\"url\":\"" + peer.url() + "\",\"payload\":\"sdk\"}";
        callback first = new callback(), second = new callback(), gone = new callback(), later = new callback();

        // As the test expects them: 0 when the command starts, 1 when it joins one still in
        // flight, 2 when a finished reply is reused.
        assertEquals(0, WeaverSdk.runCommand(7, command, first).getInt("cache_status"));
        assertEquals(1, WeaverSdk.runCommand(7, command, second).getInt("cache_status"));
        WeaverSdk.runCommand(7, command, gone);
        // Removed before the peer's 300 ms delay ends, so it must not be called.
        WeaverSdk.unregisterCallback(gone);
        JSONObject reply = first.next(7);
        assertEquals("pong:sdk", reply.getJSONArray("responses").getJSONObject(0).getString("data"));
        // Both waiting callers get the same JSONObject instance.
        assertSame(reply, second.next(7));
        assertNull(gone.calls.poll(200, TimeUnit.MILLISECONDS));

        assertEquals(2, WeaverSdk.runCommand(7, command, later).getInt("cache_status"));
        assertSame(reply, later.next(7));
        // The three early calls and the cache hit cost the peer one request.
        assertEquals(1, peer.requests.get());

        WeaverSdk.resetCache();
        assertEquals(0, WeaverSdk.runCommand(7, command, later).getInt("cache_status"));
        later.next(7);
        String other = command.replace("sdk", "other");
        // Action 8 gets its own cache entry, so resetting action 7 alone can be told apart.
        WeaverSdk.runCommand(8, other, later);
        later.next(8);
        WeaverSdk.resetCache(7);
        assertEquals(0, WeaverSdk.runCommand(7, command, later).getInt("cache_status"));
        later.next(7);
        assertEquals(2, WeaverSdk.runCommand(8, other, later).getInt("cache_status"));
        // One request before the full reset, then one each for the restarted 7, for 8, and for 7
        // after resetCache(7): four.
        assertEquals(4, peer.requests.get());
    }

    @Test
    public void timedOutAndStaleItemsStartAgain() throws Exception {
        WeaverCacheManager cache = new WeaverCacheManager();
        int get = WeaverCacheManager.CACHE_ACTION_GET_HIT_OR_ENQUEUE;
        callback waiting = new callback();
        // Here the fifth argument, 200, acts as how long a pending entry may wait: after 300 ms a
        // new get starts it again.
        assertEquals(0, cache.doAction(get, 1, null, "h", 200, 1000, null, false).getInt("cache_status"));
        assertEquals(1, cache.doAction(get, 1, waiting, "h", 200, 1000, null, false).getInt("cache_status"));
        Thread.sleep(300);
        assertEquals(0, cache.doAction(get, 1, null, "h", 200, 1000, null, false).getInt("cache_status"));
        cache.doAction(WeaverCacheManager.CACHE_ACTION_UPDATE_DATA_AND_TRIGGER_CALLBACKS, 1, null, "h", 0, 0, new JSONObject(), true);
        waiting.next(1); // the caller that waited on the timed-out item still hears the reply

        cache.doAction(WeaverCacheManager.CACHE_ACTION_UPDATE_DATA_AND_TRIGGER_CALLBACKS, 1, null, "s", 0, 0, new JSONObject(), true);
        // An update on a key that no get had started still leaves the next get to start it.
        assertEquals(0, cache.doAction(get, 1, null, "s", 1000, 200, null, false).getInt("cache_status"));
        cache.doAction(WeaverCacheManager.CACHE_ACTION_UPDATE_DATA_AND_TRIGGER_CALLBACKS, 1, null, "s", 0, 0, new JSONObject(), true);
        // The sixth argument, 200, acts as the data's maximum age: fresh at once, stale after 300
        // ms.
        assertEquals(2, cache.doAction(get, 1, null, "s", 1000, 200, null, false).getInt("cache_status"));
        Thread.sleep(300);
        assertEquals(0, cache.doAction(get, 1, null, "s", 1000, 200, null, false).getInt("cache_status"));
    }

    @Test
    public void networksDevicesAndServicesMergeById() {
        JSONObject n1 = new JSONObject("{\"data\":{\"networks\":[{\"id\":\"n\",\"a\":1,\"devices\":[{\"id\":\"d\",\"x\":1,"
                + "\"services\":[{\"id\":\"s\",\"p\":1},{\"id\":\"t\"}]}]}]}}");
        JSONObject n2 = new JSONObject("{\"data\":{\"networks\":[{\"id\":\"n\",\"a\":2,\"devices\":[{\"id\":\"d\",\"y\":2,"
                + "\"services\":[{\"id\":\"s\",\"q\":2}]},{\"id\":\"e\"}]},{\"id\":\"m\",\"devices\":[]}]}}");
        // With one side null the other is returned as it is.
        assertSame(n1, WeaverSdkUtils.mergeNetworkJsons(n1, null));
        assertSame(n2, WeaverSdkUtils.mergeNetworkJsons(null, n2));

        // Items match by id at each level: the second's fields overwrite ("a" becomes 2) or add
        // ("y"), and unmatched items stay, the first's in place and the second's after them.
        JSONObject merged = WeaverSdkUtils.mergeNetworkJsons(n1, n2);
        assertTrue(merged.toString(), merged.similar(new JSONObject("{\"data\":{\"networks\":[{\"id\":\"n\",\"a\":2,\"devices\":["
                + "{\"id\":\"d\",\"x\":1,\"y\":2,\"services\":[{\"id\":\"s\",\"p\":1,\"q\":2},{\"id\":\"t\"}]},{\"id\":\"e\"}]},"
                + "{\"id\":\"m\",\"devices\":[]}]}}")));
    }

    @Test
    public void ipsConvertToIntegersAndBack() {
        assertEquals("10.1.2.3", WeaverSdkUtils.integerToIp(WeaverSdkUtils.ipToInteger("10.1.2.3")));
    }

    @Test
    public void isoDatesWithZOrOffsetAreParsed() {
        Calendar utc = DateTimeFormatterEx.getCalendarFromISO("2026-03-04T10:20:30Z");
        Calendar plusTwo = DateTimeFormatterEx.getCalendarFromISO("2026-03-04T12:20:30+02:00");
        assertEquals(1772619630000L, utc.getTimeInMillis());
        // 12:20:30 at +02:00 is 10:20:30 UTC, so both give the same instant.
        assertEquals(utc.getTimeInMillis(), plusTwo.getTimeInMillis());
        assertNull(DateTimeFormatterEx.getCalendar(null, "2026"));
    }
}
