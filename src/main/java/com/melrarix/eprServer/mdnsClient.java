/*
 * Finds network services over mDNS by sending a DNS query for one service name and handling the
 * replies on its own thread. For the DNS-SD name that lists all services, it gathers the listed
 * names into a class-wide list, then starts one child mdnsClient per name and waits for them,
 * repeating while the children add more names. For any other name, replies that list further
 * services only grow that list, and the remaining replies become JSON records added to the
 * discoveryCache under "<ip>;<service>". The list and its count are shared by every instance and
 * guarded by the class lock.
 */
package com.melrarix.eprServer;

import java.util.List;

import org.json.JSONObject;

public class mdnsClient extends Thread
    {
    /**
     * Can be overridden through the epr.mdns property; the default is the IPv4 mDNS multicast
     * group, used with the standard mDNS port 5353.
     */
    static final String MDNS_ADDR = System.getProperty("epr.mdns", "224.0.0.251");
    static final int MDNS_PORT = 5353;

    /**
     * Caps the shared list and sizes the thread array in run, which keeps thread indices in
     * bounds.
     */
    static final int MAX_SYS_SERVICES = 256;

    /**
     * Static and never cleared, so names found in earlier runs remain, and every later
     * all-services run starts a thread for each of them again.
     */
    private static String[] systemServices = new String[MAX_SYS_SERVICES];
    private static int systemServicesIndex = 0;

    private discoveryCache mDiscoveryCache;
    private String mService;


    //=====================================
    // mdnsClient - Constructor
    //=====================================
    public mdnsClient(discoveryCache d, String service)
        {
        mDiscoveryCache = d;
        mService = service;
        }


    //=====================================
    // collectServices -- Add new services to the global service list
    //=====================================
    private static synchronized void collectServices(String[] services)
        {
        // Update global list of mDNS services (synchronized)

        for (int j = 0; j < services.length; j++)
            {
            // Blank names are skipped.
            if (services[j].equals(""))  continue;

            // See if service already exists
            boolean found = false;
            // Linear search: with the list {"a"}, the input {"", "a", "b", "b"} adds "b" once,
            // because the second "b" finds the first.
            for (int i = 0; i < systemServicesIndex; i++)
                {
                if (systemServices[i].equals(services[j]))
                    {
                    found = true;
                    break;
                    }
                }

            // Add the service if not found
            if (!found && (systemServicesIndex < MAX_SYS_SERVICES))
                {
                    // Names beyond MAX_SYS_SERVICES are dropped without notice.
                    systemServices[systemServicesIndex++] = services[j];
                }
            }
        }


    //=====================================
    // mdnsClient:  Override the Thread.run
    //  method
    //=====================================
    @Override
    public void run()
        {
        byte[] sendData = new byte[1024];

        eprUtils.log("mDNS: searching service "+ mService);
        //=====================================

        // Query the service
        dnsMessage qry = new dnsMessage(mService);
        // buildQuery writes into sendData and returns the number of bytes to send.
        int len = qry.buildQuery(sendData);
        JSONObject conAttr;
        eprNetUdp udpSession;

        // Answers to this DNS-SD name list service types rather than devices.
        if (mService.equals("_services._dns-sd._udp.local"))
            {
            //***** Special case:  Query for all services
            //=========================================
            conAttr = new JSONObject();

            mdnsClient[] mdnsThreads = new mdnsClient[MAX_SYS_SERVICES];
            int pServices = 0, cServices = 0;

            // Query options
            conAttr.put("retries", 2);
            conAttr.put("join_mcast_group", true);

            // Send query
            udpSession = new eprNetUdp(MDNS_ADDR, MDNS_PORT, conAttr);
            List<eprNetResponse> receiveData = udpSession.sendUdpQuery(sendData, len);

            // Process the UDP reply
            for (eprNetResponse resp : receiveData)
                {
                dnsMessage msg = new dnsMessage(resp.getBuffer());

                // Collect all service-parent services
                collectServices(msg.extractService());
                }


            // Children may add names while they run, so rounds repeat until a round adds none;
            // pServices counts names already given a thread, and cServices counts threads already
            // joined.
            while (pServices < systemServicesIndex)
                {
                // Holding the class lock keeps collectServices from changing the list while this
                // round reads it; children that call it wait until the lock is released.
                synchronized (mdnsClient.class)
                    {
                    for ( ; pServices < systemServicesIndex; pServices++)
                        {
                        mdnsThreads[pServices] = new mdnsClient(mDiscoveryCache, systemServices[pServices]);
                        mdnsThreads[pServices].start();
                        }
                    }

                // Wait for all of the started threads to end
                for ( ; cServices < pServices; cServices++)
                    {
                    try {
                        // An interrupt is ignored and the count still advances, so that child is
                        // no longer waited for.
                        mdnsThreads[cServices].join();
                        }
                    catch(InterruptedException e)
                        {
                        }
                    }
                }
            }
        else
            {
            //***** Query for all devices running a service
            //=========================================
            conAttr = new JSONObject();

            // Query options
            conAttr.put("retries", 1);
            conAttr.put("timeout", 1000);

            // Send query
            udpSession = new eprNetUdp(MDNS_ADDR, MDNS_PORT, conAttr);
            List<eprNetResponse> receiveSrv = udpSession.sendUdpQuery(sendData, len);

            // Process the UDP reply
            for (eprNetResponse resp : receiveSrv)
                {
                try
                    {
                    dnsMessage msg = new dnsMessage(resp.getBuffer());

                    // Look for service parents
                    String []moreServices = msg.extractService();

                    // A reply that names further services is not cached; its names only grow the
                    // shared list, which this thread does not query itself, and an all-services
                    // run picks them up.
                    if (moreServices.length > 0)
                        {
                        // Add to system service list and continue
                        collectServices(moreServices);
                        continue;
                        }

                    // Process the reply
                    JSONObject json = msg.dumpMessageToJSON(resp.getIP());

                    // dumpMessageToJSON may return null; such replies are skipped.
                    if (json != null)
                        {
                        // Add extra attributes to discovery object
                        json.put("lastUpdate", System.currentTimeMillis());
                        json.put("discovery", "Bonjour");

                        // Add the discovered device to the cache
                        mDiscoveryCache.add(resp.getIP() +";"+ mService, json);
                        }
                    }

                catch (Exception e)
                    {
                    // A failing reply is logged together with a hex dump of its buffer, and the
                    // loop goes on to the next reply.
                    eprUtils.log("****mDNS********** EXCEPTION ****************");
                    eprUtils.log(e.toString());
                    eprUtils.log("****mDNS********** EXCEPTION ****************");
                    eprUtils.dumpBytes(resp.getBuffer(), resp.getBuffer().length);
                    eprUtils.log("****mDNS********** EXCEPTION ****************");
                    }
                }
            }
        }
    }
