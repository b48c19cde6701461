package com.melrarix.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Weaver cache manager -
 * cache for weaver server responses, using the weaver command hash as a key.
 *
 * Every request made by developer flows through cache module, so on multiple ask of a certain command,
 * it will be validated at cache level
 */
class WeaverCacheManager {

    /**
     * Keyed by command hash. The map is only touched inside the synchronized doAction, so a plain
     * HashMap is used.
     */
    private HashMap<String, WeaverCacheItem> mCache;

    public static final int CACHE_ACTION_GET_HIT_OR_ENQUEUE = 0;
    public static final int CACHE_ACTION_UNREGISTER_CALLBACK = 1;
    public static final int CACHE_ACTION_UPDATE_DATA_AND_TRIGGER_CALLBACKS = 2;
    public static final int CACHE_ACTION_RESET_ALL = 3;
    public static final int CACHE_ACTION_RESET_FLAG = 4;


    public WeaverCacheManager() {
        mCache = new HashMap<String, WeaverCacheItem>();
    }


    /**
     * Only CACHE_ACTION_GET_HIT_OR_ENQUEUE returns data. Every other action, and any unknown
     * action, returns null. Callbacks run while this lock is held.
     */
    public synchronized JSONObject doAction(int cache_action,
                                            int weaver_sdk_action,
                                            WeaverSdk.WeaverSdkCallback callback,
                                            String command_hash,
                                            long execution_duration,
                                            long time_til_stale,
                                            JSONObject data,
                                            boolean remove_from_queue_after_dispatch)
    {
        WeaverCacheItem cacheItem;
        switch (cache_action) {
            case CACHE_ACTION_GET_HIT_OR_ENQUEUE:
                if (command_hash == null)
                    return null;
                return getCacheHitOrEnqueue(callback,
                        weaver_sdk_action,
                        command_hash,
                        execution_duration,
                        time_til_stale);


            case CACHE_ACTION_UNREGISTER_CALLBACK:
                // remove callback from repository
                for (Map.Entry<String, WeaverCacheItem> entry : mCache.entrySet()) {
                    // The callback is removed from every item, whatever its hash.
                    entry.getValue().removeCallback(callback);
                }
                return null;

            case CACHE_ACTION_UPDATE_DATA_AND_TRIGGER_CALLBACKS:
                if (command_hash == null)
                    return null;
                // An update for a hash with no cache item is dropped without notice.
                cacheItem = mCache.get(command_hash);
                if (cacheItem==null)
                    return null;
                cacheItem.setData(data);
                cacheItem.triggerAllCallbacks(remove_from_queue_after_dispatch);
                return null;

            case CACHE_ACTION_RESET_ALL:
                resetAll();
                return null;

            case CACHE_ACTION_RESET_FLAG:
                resetByFlag(weaver_sdk_action);
                return null;
        }
        return null;
    }

    /**
     * Looks up the cache item for the command hash, creating it if missing.
     * Ongoing items register the callback, done items notify it right away,
     * timed out or stale items are dropped and a fresh item is created that
     * keeps their callbacks.
     */
    private JSONObject getCacheHitOrEnqueue(WeaverSdk.WeaverSdkCallback callback,
                                     int weaver_sdk_action,
                                     String command_hash,
                                     long execution_duration,
                                     long time_til_stale) {
        int status;

        // Check if cache item is in active cache
        WeaverCacheItem cacheItem = mCache.get(command_hash);
        // A new item starts as STATUS_NEW, and no case below handles that status. getData then
        // reports cache_status 0 once and moves the item to ongoing, so only this first caller
        // sees NEW.
        if (cacheItem==null) {
            // create a new cache item
            cacheItem = new WeaverCacheItem(callback,
                    weaver_sdk_action,
                    command_hash,
                    execution_duration,
                    time_til_stale);
            mCache.put(command_hash, cacheItem);
        }

        // getStatus may turn an ongoing item into timed out, or a done item into stale, based on
        // the elapsed milliseconds.
        status = cacheItem.getStatus();
        switch (status) {
            case WeaverCacheItem.STATUS_DONE:
                // trigger call back and return data
                if (callback!=null)
                    callback.onTaskCompleted( cacheItem.mWeaverActionFlag, cacheItem.getData());
                    // This break runs whether or not a callback was given, so a done item never
                    // keeps the callback.
                    break;

            case WeaverCacheItem.STATUS_ONGOING:
                // add callback to repository and disregard request to server
                cacheItem.addCallback(callback);
                break;

            case WeaverCacheItem.STATUS_STALE:
            case WeaverCacheItem.STATUS_TIMEDOUT:
                // remove cache entry and recurse into this method to create a fresh cache item
                mCache.remove(command_hash);
                JSONObject fresh = getCacheHitOrEnqueue(callback,
                        weaver_sdk_action,
                        command_hash,
                        execution_duration,
                        time_til_stale);
                for (WeaverSdk.WeaverSdkCallback waiting : cacheItem.RegisteredObjects)
                    mCache.get(command_hash).addCallback(waiting);
                return fresh;
        }
        // The returned object is the item's own mData with "cache_status" written into it, so
        // callers share that instance.
        return cacheItem.getData();
    }

    /**
     * Mark all cache items stale
     */
    private void resetAll() {
        for (Map.Entry<String, WeaverCacheItem> entry : mCache.entrySet()) {
            entry.getValue().setStatus( WeaverCacheItem.STATUS_STALE);
        }
    }

    /**
     * Mark the cache items of the requested action stale
     * @param weaver_sdk_action action whose items are reset
     */
    private void resetByFlag(int weaver_sdk_action) {
        for (Map.Entry<String, WeaverCacheItem> entry : mCache.entrySet()) {
            // Only items created with this action are marked stale. Each is replaced on its next
            // lookup.
            if (entry.getValue().mWeaverActionFlag == weaver_sdk_action) {
                entry.getValue().setStatus( WeaverCacheItem.STATUS_STALE);
            }
        }
    }

    // Cache item object
    class WeaverCacheItem {
        /**
         * Item is new, request is made, received no response from server
         */
        public static final int STATUS_NEW = 0;

        /**
         * Getting response for current cache item from server
         */
        public static final int STATUS_ONGOING = 1;

        /**
         * Response from server was received
         */
        public static final int STATUS_DONE = 2;

        /**
         * Cache item event timed out (this status is not set independently, rather
         * revealed by time related params)
         */
        public static final int STATUS_TIMEDOUT = 3;

        /**
         * Cached items are reset, prepare for a flush
         */
        public static final int STATUS_STALE = 4;

        JSONObject mData;
        int mWeaverActionFlag;
        long mTimeTilStale;
        String mCommandHash;
        int mStatus;
        long mMaxExecutionDuration;
        long mLastUpdate;
        ArrayList<WeaverSdk.WeaverSdkCallback> RegisteredObjects;

        private WeaverCacheItem(  WeaverSdk.WeaverSdkCallback callback,
                                int weaver_sdk_action,
                                String command_hash,
                                long execution_duration,
                                long time_til_stale) {
            mCommandHash = command_hash;
            mWeaverActionFlag = weaver_sdk_action;
            mMaxExecutionDuration = execution_duration;
            mTimeTilStale = time_til_stale;
            setStatus(STATUS_NEW);
            RegisteredObjects = new ArrayList<WeaverSdk.WeaverSdkCallback>();
            addCallback(callback);

        }

        private void setStatus( int status) {
            mLastUpdate = System.currentTimeMillis();
            mStatus = status;
        }

        private void setData( JSONObject data) {
            mLastUpdate = System.currentTimeMillis();
            mData = data;
            setStatus(STATUS_DONE);
        }

        /**
         * Scan repository and notify callbacks
         */
        private void triggerAllCallbacks(boolean remove_from_queue_after_dispatch) {
            // Every callback receives the same data object. Unless they are removed, callbacks
            // stay registered and fire again on the next update.
            for (int i=0; i<RegisteredObjects.size(); i++) {
                RegisteredObjects.get(i).onTaskCompleted(mWeaverActionFlag, getData());
            }
            if (remove_from_queue_after_dispatch)
                RegisteredObjects.clear();
        }

        /**
         * remove callback from repository
         */
        private void removeCallback( WeaverSdk.WeaverSdkCallback callback) {
            if (callback==null)
                return;
            if (RegisteredObjects.contains(callback)) {
                RegisteredObjects.remove(callback);
            }
        }

        /**
         * add callback to repository
         */
        private void addCallback( WeaverSdk.WeaverSdkCallback callback) {
            if (callback==null)
                return;
            // Duplicates by equals are ignored, so a callback is notified once per update. A null
            // callback is ignored.
            if (!RegisteredObjects.contains(callback)) {
                RegisteredObjects.add(callback);
            }
        }


        private int getStatus() {
            // Milliseconds since the last setStatus or setData. A status change made here does not
            // reset mLastUpdate.
            long time_since_last_update = System.currentTimeMillis() - mLastUpdate;

            if (mStatus==STATUS_ONGOING && (time_since_last_update>mMaxExecutionDuration)) {
                mStatus = STATUS_TIMEDOUT;
            } else if (mStatus==STATUS_DONE && (time_since_last_update>mTimeTilStale)) {
                mStatus = STATUS_STALE;
            }
            return mStatus;
        }

        /**
         * Return data attached to work order with the current cache status. Any status
         * other than done is reported once and then set to ongoing.
         */
        private JSONObject getData() {
            JSONObject return_val;

            return_val = mData;
            if (mData==null)
                return_val = new JSONObject();

            return_val.put("cache_status",mStatus);
            if (mStatus!=STATUS_DONE){
                // Set directly, bypassing setStatus, so mLastUpdate is not refreshed. The ongoing
                // timeout therefore counts from creation or the last setStatus.
                mStatus=STATUS_ONGOING;
            }
            return return_val;
        }

    }


}
