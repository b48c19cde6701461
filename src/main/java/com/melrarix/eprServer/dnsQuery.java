package com.melrarix.eprServer;

import java.util.List;

import org.json.JSONObject;

/**
 * Does reverse DNS lookups for clients.
 * 
 * 
 */
public class dnsQuery extends Thread {

    static final String MDNS_ADDR = System.getProperty("epr.mdns", "224.0.0.251");
    static final String LLMNR_ADDR = System.getProperty("epr.llmnr", "224.0.0.252");
    static final int MDNS_PORT = 5353;
    static final int DNS_PORT = 53;
    static final int LLMNR_PORT = 5355;
    static final int NETBIOS_PORT = 137;
    static final int MAX_SYS_SERVICES = 256;

    private discoveryCache mDiscoveryCache;
    private String mIPAddr;
    private String mDnsServer;

    /**
     * Build reverse lookup
     * 
     * @param ip
     *            IP address
     * @param dns
     *            DNS server address
     * @param d
     *            discovery cache for the results
     */
    public dnsQuery(String ip, String dns, discoveryCache d) {
	super();
	mDiscoveryCache = d;
	mIPAddr = ip;
	mDnsServer = dns;
    }

    boolean validResp(List<eprNetResponse> reply) {
	if (reply.size() > 0) {
	    for (eprNetResponse resp : reply) {
		dnsMessage msg = new dnsMessage(resp.getBuffer());
		if (msg.validMessage())
		    return true;
	    }
	}
	return false;
    }

    @Override
    public void run() {
	byte sendData[] = new byte[1024];
	String ipParts[] = mIPAddr.split("\\.");

	String service = "in-addr.arpa";
	eprUtils.log("DNS lookup query for " + mIPAddr);
	if (ipParts.length != 4) {
	    eprUtils.log("queryDNS: bad ipAddr " + mIPAddr);
	    return;
	}

	/*
	 * Query DNS for reverse DNS Query. Serialize how we do this. First
	 * unicast to DNS server, if that fails LLMNR, then mDNS multicast PTR
	 * query, if that fails NetBIOS query.
	 */
	dnsMessage qry = new dnsMessage(
		ipParts[3] + "." + ipParts[2] + "." + ipParts[1] + "." + ipParts[0] + "." + service);
	int len = qry.buildQuery(sendData);
	JSONObject conAttr = new JSONObject();
	eprNetUdp udpSession = new eprNetUdp(mDnsServer, DNS_PORT, conAttr);
	List<eprNetResponse> receiveSrv = udpSession.sendUdpQuery(sendData, len);
	if (!validResp(receiveSrv)) {
	    udpSession = new eprNetUdp(LLMNR_ADDR, LLMNR_PORT, conAttr);
	    receiveSrv = udpSession.sendUdpQuery(sendData, len);
	}
	if (!validResp(receiveSrv)) {
	    udpSession = new eprNetUdp(MDNS_ADDR, MDNS_PORT, conAttr);
	    receiveSrv = udpSession.sendUdpQuery(sendData, len);
	}
	if (!validResp(receiveSrv)) {
	    /*
	     * Multicast failed too... Try NetBIOS name query.
	     * 
	     */
	    service = "*";
	    qry = new dnsMessage(service);
	    len = qry.buildQuery(sendData);
	    udpSession = new eprNetUdp(mIPAddr, NETBIOS_PORT, conAttr);
	    receiveSrv = udpSession.sendUdpQuery(sendData, len);
	}
	for (eprNetResponse resp : receiveSrv) {
	    dnsMessage msg = new dnsMessage(resp.getBuffer());
	    if (msg.validMessage()) {
		JSONObject json = msg.dumpMessageToJSON(mIPAddr);
		// Check json still valid after parse. If it is then add to
		// discovery cache.
		if (json != null) {
		    json.put("lastUpdate", System.currentTimeMillis());
		    json.put("discovery", "dnsLookup");
		    mDiscoveryCache.add(mIPAddr + ";" + "dnsLookup", json);
		}
	    }
	}
    }
}
