/*
 * Converts dotted IPv4 strings to and from a packed int, and merges two JSON snapshots of a tree
 * where "data" holds "networks", networks hold "devices" and devices hold "services".
 * mergeNetworkJsons works down the levels: copyKeys unions each object's plain keys, and each
 * child array is rebuilt by merging elements with equal "id" through the next level's method and
 * appending the unpaired rest. Paired elements are removed from the input arrays, so a merge
 * changes the caller's JSON objects.
 */
package com.melrarix.sdk;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utilities used in SDK
 */
class WeaverSdkUtils {
    public static Integer ipToInteger(String ip) {
        if (ip==null)
            return null;

        int     ip_array[] = new int[4];
        String  parts[] = ip.split("\\.");

        // Exactly four parts are read: fewer end in ArrayIndexOutOfBoundsException, a non-numeric
        // part in NumberFormatException.
        for(int i=0;i<4;i++)
            ip_array[i] = Integer.parseInt(parts[i]);

        Integer ipNumbers = 0;
        for (int i = 0; i < 4; ++i)
            ipNumbers += ip_array[i] << (24 - (8 * i));
        return ipNumbers;
    }

    public static String integerToIp(Integer ip) {
        if (ip==null)
            return null;
        return new StringBuilder().append( (ip>>24) & 0xff).append(".").
                append( (ip>>16) & 0xff ).append(".").
                append((ip>>8) & 0xff).append(".").
                append((ip>>0) & 0xff).toString();
    }


    /**
     * Merge two json objects related to services
     */
    private static JSONObject mergeService(JSONObject s1, JSONObject s2) {
        // Services equal by equals() come back as s1; otherwise the result holds the keys of both,
        // with s2's value kept for a key present in each.
        if (s1.equals(s2))
            return s1;
        return copyKeys(s1, s2, "");
    }

    /**
     * A null side yields the other object, and objects equal by equals() yield d1, before any
     * array work.
     */
    private static JSONObject mergeDevice(JSONObject d1, JSONObject d2) {
        if (d2==null)
            return d1;
        if (d1==null)
            return d2;
        if (d1.equals(d2))
            return d1;
        // The "services" key is copied here as well and is overwritten with the merged array at
        // the end.
        JSONObject merged = copyKeys(d1, d2, "devices");
        JSONArray merged_services = new JSONArray();
        JSONArray d1_services = d1.getJSONArray("services");
        JSONArray d2_services = d2.getJSONArray("services");
        if (d1_services.length() == 0) {
            merged_services = d2_services;
        } else {
            for (int i = 0; i < d1_services.length(); i++) {
                JSONObject d1_service = d1_services.getJSONObject(i);
                for (int j = 0; j < d2_services.length(); j++) {
                    JSONObject d2_service = d2_services.getJSONObject(j);
                    // Services pair by their string "id", so each needs one or getString throws
                    // JSONException. A pair is merged and removed from both input arrays, and the
                    // indices step back so the element shifted into the freed slot is still
                    // visited: ids [a,b] and [b,c] give [merged b, a, c], the leftovers being
                    // appended below.
                    if (d1_service.getString("id").equals(d2_service.getString("id"))) {
                        merged_services.put(mergeService(d1_service, d2_service));
                        d1_services.remove(i);
                        d2_services.remove(j);
                        i--;
                        j--;
                    }
                }
            }
            // add the remaining elements of both arrays to merge array
            for (int i=0; i<d1_services.length(); i++) {
                merged_services.put(d1_services.get(i));
            }
            for (int i=0; i<d2_services.length(); i++) {
                merged_services.put(d2_services.get(i));
            }
        }
        merged.put("services",merged_services);
        return merged;
    }

    private static JSONObject mergeNetwork(JSONObject n1, JSONObject n2) {
        if (n2==null)
            return n1;
        if (n1==null)
            return n2;
        if (n1.equals(n2))
            return n1;
        // Excluding "devices" leaves the merged array put at the end as the only devices entry.
        JSONObject merged = copyKeys(n1, n2, "devices");
        JSONArray merged_devices = new JSONArray();
        JSONArray n1_devices = n1.getJSONArray("devices");
        JSONArray n2_devices = n2.getJSONArray("devices");
        if (n1_devices.length() == 0) {
            merged_devices = n2_devices;
        } else {
            // Same pairing as for services, one level up: devices with equal "id" are merged
            // through mergeDevice and removed from both inputs.
            for (int i = 0; i < n1_devices.length(); i++) {
                JSONObject n1_device = n1_devices.getJSONObject(i);
                for (int j = 0; j < n2_devices.length(); j++) {
                    JSONObject n2_device = n2_devices.getJSONObject(j);
                    if (n1_device.getString("id").equals(n2_device.getString("id"))) {
                        merged_devices.put(mergeDevice(n1_device, n2_device));
                        n1_devices.remove(i);
                        n2_devices.remove(j);
                        i--;
                        j--;
                    }
                }
            }
            // add the remaining elements of both arrays to merge array
            for (int i=0; i<n1_devices.length(); i++) {
                merged_devices.put(n1_devices.get(i));
            }
            for (int i=0; i<n2_devices.length(); i++) {
                merged_devices.put(n2_devices.get(i));
            }
        }
        merged.put("devices",merged_devices);
        return merged;
    }

    /**
     * Merge two network json objects, merging networks with the same id
     */
    public static synchronized JSONObject mergeNetworkJsons(JSONObject n1, JSONObject n2) {
        if (n2==null)
            return n1;
        if (n1==null)
            return n2;
        if (n1.equals(n2))
            return n1;
        // Both inputs must hold a "data" object with a "networks" array, or JSONException is
        // thrown; the top level and "data" are unioned without their child key, which is then
        // filled with the merged networks.
        JSONObject merged = copyKeys(n1, n2, "data");
        JSONObject merged_data = copyKeys(n1.getJSONObject("data"), n2.getJSONObject("data"), "networks");
        JSONArray  merged_networks = new JSONArray();
        JSONArray n1_networks = n1.getJSONObject("data").getJSONArray("networks");
        JSONArray n2_networks = n2.getJSONObject("data").getJSONArray("networks");
        if (n1_networks.length() == 0) {
            merged_networks = n2_networks;
        } else {
            for (int i = 0; i < n1_networks.length(); i++) {
                JSONObject n1_network = n1_networks.getJSONObject(i);
                for (int j = 0; j < n2_networks.length(); j++) {
                    JSONObject n2_network = n2_networks.getJSONObject(j);
                    // Networks with equal "id" are merged through mergeNetwork and removed from
                    // both inputs, as in mergeDevice.
                    if (n1_network.getString("id").equals( n2_network.getString("id"))) {
                        merged_networks.put(mergeNetwork(n1_network, n2_network));
                        n1_networks.remove(i);
                        n2_networks.remove(j);
                        i--;
                        j--;
                    }
                }
            }
            // add the remaining elements of both arrays to merge array
            for (int i=0; i<n1_networks.length(); i++) {
                merged_networks.put(n1_networks.get(i));
            }
            for (int i=0; i<n2_networks.length(); i++) {
                merged_networks.put(n2_networks.get(i));
            }
        }
        merged_data.put("networks",merged_networks);
        merged.put("data", merged_data);
        return merged;
    }

    /**
     * Copies keys from two jsonobject into a merged json object
     */
    public static JSONObject copyKeys(JSONObject j1, JSONObject j2, String exclude_key) {
        // j1's keys go in first and j2's after, so for a key in both j2's value wins.
        JSONObject merged = new JSONObject();
        Iterator<String> keys = j1.keys();

        while( keys.hasNext() ) {
            String key = keys.next();
            if (key.equals(exclude_key))
                continue;
            merged.put(key, j1.get(key));
        }
        // get keys from j2
        keys = j2.keys();
        while( keys.hasNext() ) {
            String key = keys.next();
            if (key.equals(exclude_key))
                continue;
            merged.put(key, j2.get(key));
        }
        return merged;
    }
}
