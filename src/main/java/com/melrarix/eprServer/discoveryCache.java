package com.melrarix.eprServer;

import org.json.JSONObject;

/**
 * Devices found by the discovery threads, keyed by "<ip>;<service>". Lives as
 * long as the process; a repeat finding replaces the entry under its key.
 * 
 */
public class discoveryCache {

    private JSONObject mItems = new JSONObject();

    public synchronized void add(String key, JSONObject item) {
	mItems.put(key, item);
    }

    /**
     * Every entry as one JSON object
     */
    @Override
    public synchronized String toString() {
	return mItems.toString();
    }
}
