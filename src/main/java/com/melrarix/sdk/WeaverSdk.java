package com.melrarix.sdk;

import com.melrarix.eprServer.eprNetBle;
import com.melrarix.eprServer.scanNetwork;
import com.melrarix.frankie.iotService;

import org.json.JSONObject;

/**
 * Weaver SDK -
 * runs eprServer commands for an in-process caller and holds the callbacks that the platform hands in.
 *
 * Every command flows through the cache, keyed by the command's hash.
 */
public class WeaverSdk {

    /**
     * Called with the caller's action flag and the command's reply
     */
    public interface WeaverSdkCallback {
        void onTaskCompleted(int action, JSONObject data);
    }

    /**
     * Longest time a command may run before a new request runs it again
     */
    public static final long MAX_EXECUTION_DURATION = 60000;

    /**
     * Time a reply is served from the cache
     */
    public static final long TIME_TIL_STALE = 30000;

    public static eprNetBle.eprBleActionCallbacks mBleActionCallbacks;
    public static iotService.fetchBindings mSdkFetchBindings;

    private static WeaverCacheManager mCacheManager = new WeaverCacheManager();

    /**
     * Runs a command, or answers it from the cache.
     * The reply reaches the callback; a command that is new to the cache runs on a thread of its own.
     *
     * @param weaver_sdk_action action flag handed back to the callback
     * @param command eprServer command, a JSON object
     * @param callback receives the reply
     * @return the cached reply with its "cache_status"
     */
    public static JSONObject runCommand(final int weaver_sdk_action, final String command, WeaverSdkCallback callback) {
        final String command_hash = Integer.toString(command.hashCode());
        JSONObject data = mCacheManager.doAction(WeaverCacheManager.CACHE_ACTION_GET_HIT_OR_ENQUEUE,
                weaver_sdk_action, callback, command_hash, MAX_EXECUTION_DURATION, TIME_TIL_STALE, null, false);

        if (data.getInt("cache_status") == WeaverCacheManager.WeaverCacheItem.STATUS_NEW) {
            new Thread() {
                @Override
                public void run() {
                    JSONObject reply = new JSONObject(scanNetwork.handleCommand(command, ""));
                    mCacheManager.doAction(WeaverCacheManager.CACHE_ACTION_UPDATE_DATA_AND_TRIGGER_CALLBACKS,
                            weaver_sdk_action, null, command_hash, MAX_EXECUTION_DURATION, TIME_TIL_STALE, reply, true);
                }
            }.start();
        }
        return data;
    }

    public static void unregisterCallback(WeaverSdkCallback callback) {
        mCacheManager.doAction(WeaverCacheManager.CACHE_ACTION_UNREGISTER_CALLBACK, 0, callback, null, 0, 0, null, false);
    }

    public static void resetCache() {
        mCacheManager.doAction(WeaverCacheManager.CACHE_ACTION_RESET_ALL, 0, null, null, 0, 0, null, false);
    }

    public static void resetCache(int weaver_sdk_action) {
        mCacheManager.doAction(WeaverCacheManager.CACHE_ACTION_RESET_FLAG, weaver_sdk_action, null, null, 0, 0, null, false);
    }
}
