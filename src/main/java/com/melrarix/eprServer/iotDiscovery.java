package com.melrarix.eprServer;

import com.melrarix.frankie.iotService;

import org.json.JSONArray;
import org.json.JSONObject;

// ====================================================
// iotDiscovery:  Thread class for iotService discovery
// ====================================================

class iotDiscovery extends Thread
{

    discoveryCache mDiscoveryCache;
    String mIPAddr, mService, mAuthToken;

    /**
     * Runs one discovery of the service at ip and stores every result in the shared cache.
     */
    public iotDiscovery(String ip, String service, discoveryCache d, String auth_token)
    {
        mDiscoveryCache = d;
        mIPAddr = ip;
        mService = service;
        mAuthToken = auth_token;
    }

    @Override
    public void run()
    {
        iotService serv= new iotService(mService, "discovery");

        if (serv.openSession(mIPAddr, "", mAuthToken))
            {
            // Run the discovery process
            Object iotServiceObj = serv.serviceDiscover(mIPAddr, null);

            // interface returned, add it to the JSON cache
            if (iotServiceObj != null)
                {
                // serviceDiscover must return a JSONArray or a JSONObject; a single object is
                // wrapped so both cases share the loop below.
                JSONArray list = null;

                // Convert iot service object to an array, if it isn't one already
                if (iotServiceObj instanceof JSONArray)
                    {
                    list = (JSONArray) iotServiceObj;
                    }
                else
                    {
                    list = new JSONArray();
                    list.put((JSONObject) iotServiceObj);
                    }

                // Process the list
                for (int i = 0; i < list.length(); i++)
                    {
                    JSONObject item = list.getJSONObject(i);
                    // The cache key is "<ipAddress>;<service>", so a repeat discovery of the same
                    // device and service reuses the key.
                    mDiscoveryCache.add(item.get("ipAddress") +";"+ mService, item);
                    }
                }
            }
        }
}
