/*
 * Discovers IP cameras on the local network by broadcasting fixed UDP query payloads and
 * collecting the replies. run first calls discoverIpcams, which sends every entry of scanPorts
 * several times, then reads replies until one receive times out. Each reply is parsed into an
 * ipcamDiscovery record, which buildDiscoveryArray keeps unless a record with the same camera ID
 * is already held. Only after listening ends does run turn each kept record into JSON and add it
 * to the discoveryCache under the key "<ipAddress>;ipCam". The record array and its count belong
 * to one instance and are filled only by that instance's thread.
 */
package com.melrarix.eprServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ipcamDiscoveryClient extends Thread
    {
    /**
     * Read once at class load from the system property epr.broadcast; without it, queries go to
     * the limited broadcast address, which routers do not forward, so only the local subnet is
     * reached.
     */
    static final String BROADCAST_ADDR = System.getProperty("epr.broadcast", "255.255.255.255");

    /**
     * Milliseconds each receive waits; listening stops at the first 500 ms gap without a reply, so
     * a steady stream of replies keeps it going longer.
     */
    static final int UDP_SOCKET_TIMEOUT = 500;
    /**
     * Capacity of camsDiscovered; distinct cameras beyond this count are logged and dropped.
     */
    static final int MAX_IPCAM_DISCOVERY = 100;
    /**
     * Rounds of sending; with the ten scanPorts rows this makes 30 packets, all sent before any
     * reply is read.
     */
    static final int IPCAM_RETRY = 3;

    /**
     * Each row is {payload string, destination UDP port}; the same payload may appear with several
     * ports, and buildQuery adds extra bytes only for DH and MO_I.
     */
    static final Object[][] scanPorts = new Object[][]{
        //
        // Send specific IP Cameras discovery msg (payload, port)
        {"IMAGIAQUERY,0", 10000},   // IMAIGIA IP Cam
        {"VSTARQUERY,0", 10000},   // VSTAR IP Cam
        {"VSTARCAMQUERY,0", 10000},   // UNKNOWN!
        {"IPQUERY,0", 10000},   // UNKNOWN!
        {"AV_SEARCH", 7777},    // OBELISK(?) IP Cam
        {"MO_I", 10000},    // SANOVISION(500 type) sp2000 IP Cam
        {"DH", 8600},    // CW (?) IP Cam
        {"80503736", 2900},    // VIEW(?) IP Cam
        {"80503736", 6005},    // DIGOO(?) IP Cam
        {"80503736", 6006}    // DIGOO(?) IP Cam
    };


    /**
     * Number of filled slots at the front of camsDiscovered; slots at or past this index are null.
     */
    int noIpcamsDiscovered = 0;
    ipcamDiscovery[] camsDiscovered = new ipcamDiscovery[MAX_IPCAM_DISCOVERY];
    /**
     * Cache supplied by the caller; this class writes to it only from run, after discovery has
     * finished.
     */
    discoveryCache mDiscoveryCache;

    //=====================================
    // ipcamDiscovery:  Class used to record an ipCam
    //  encountered during discovery
    //=====================================
    private class ipcamDiscovery
        {
        String cameraID;
        String cameraName;
        String cameraClass;	            // Asterix, BCLASS, ...
        String ipAddress;
        String subnetMask;
        String gatewayIP;
        String dnsIP;
        String secondaryDnsIP;
        String sysSoftwareVersion;
        String appSoftwareVersion;
        String rawResponseMsg = null;
        byte[] macAddress;
        int cameraPort;
        int dhcpEnabled;

        /**
         * Picks the reply layout from the first two bytes: DH and MO replies are read at fixed
         * offsets, and anything else keeps only a hex dump. msg is the whole 1024-byte receive
         * buffer that discoverIpcams reuses for every reply.
         */
        ipcamDiscovery(byte[] msg)
            {
            if ((msg[0] == 'D') && (msg[1] == 'H'))
                {
                //*** [DH] response
                int offset = 4;
                // DH fields follow a 4-byte header: five 16-byte zero-padded text fields hold the
                // ip, mask, gateway and two DNS addresses, ending at offset 84.
                ipAddress = ipcamDiscoveryClient.extractString(msg, offset, 16);
                offset += 16;
                subnetMask = ipcamDiscoveryClient.extractString(msg, offset, 16);
                offset += 16;
                gatewayIP = ipcamDiscoveryClient.extractString(msg, offset, 16);
                offset += 16;
                dnsIP = ipcamDiscoveryClient.extractString(msg, offset, 16);
                offset += 16;
                secondaryDnsIP = ipcamDiscoveryClient.extractString(msg, offset, 16);
                offset += 16;
                // MAC bytes 84-89 are copied raw; toJSON prints them as hex.
                macAddress = new byte[6];
                for (int i = 0; i < 6; i++)
                    {
                    macAddress[i] = msg[offset++];
                    }
                // Port is little-endian at 90-91: bytes 0x50, 0x1F give pack16(0x1F, 0x50) =
                // 0x1F50 = 8016.
                cameraPort = eprUtils.pack16(msg[offset+1], msg[offset]);
                offset += 2;
                // ID and name take 32 bytes each (92-155); buildDiscoveryArray deduplicates on
                // this ID.
                cameraID = ipcamDiscoveryClient.extractString(msg, offset, 32);
                offset += 32;
                cameraName = ipcamDiscoveryClient.extractString(msg, offset, 32);
                offset += 32;
                // Bytes 156-203 are skipped; the two version strings occupy 204-235.
                offset += 48;
                sysSoftwareVersion = ipcamDiscoveryClient.extractString(msg, offset, 16);
                offset += 16;
                appSoftwareVersion = ipcamDiscoveryClient.extractString(msg, offset, 16);
                offset += 16;
                // The DH layout read here holds no DHCP flag, so 0 is reported.
                dhcpEnabled = 0;
                cameraClass = "Asterix";
                }
            else if ((msg[0] == 'M') && (msg[1] == 'O'))
                {
                //*** MO_I response
                int offset = 23;
                // MO fields start at offset 23 with a 13-byte ID and a 21-byte name as
                // zero-terminated text, followed by four raw 4-byte IPv4 addresses from offset 57.
                cameraID = ipcamDiscoveryClient.extractString(msg, offset, 13);
                offset += 13;
                cameraName = ipcamDiscoveryClient.extractString(msg, offset, 21);
                offset += 21;
                ipAddress = ipcamDiscoveryClient.extractIP(msg, offset);
                offset += 4;
                subnetMask = ipcamDiscoveryClient.extractIP(msg, offset);
                offset += 4;
                gatewayIP = ipcamDiscoveryClient.extractIP(msg, offset);
                offset += 4;
                dnsIP = ipcamDiscoveryClient.extractIP(msg, offset);
                offset += 4;
                // Bytes 73-76 are skipped.
                offset += 4;
                sysSoftwareVersion = ipcamDiscoveryClient.extractIP(msg, offset);
                offset += 4;
                appSoftwareVersion = ipcamDiscoveryClient.extractIP(msg, offset);
                offset += 4;
                // Unlike DH, the port here is big-endian at 85-86; the byte at 87 is the DHCP
                // flag, stored as a signed value.
                cameraPort = eprUtils.pack16(msg[offset], msg[offset+1]);
                offset += 2;
                dhcpEnabled = msg[offset];
                secondaryDnsIP = "";
                // This layout has no MAC, so six zero bytes are stored and show as
                // 00:00:00:00:00:00.
                macAddress = new byte[]{0, 0, 0, 0, 0, 0};
                cameraClass = "BCLASS";
                }
            else
                {
                // Unrecognized replies leave every text field and macAddress null and cameraPort
                // 0; only the hex dump of the whole buffer is kept.
                rawResponseMsg = eprUtils.dumpBytes(msg);
                }

            // pack16 returns a signed short, so ports of 32768 and above arrive negative: 40000 is
            // read as -25536 and restored by adding 65536.
            if (cameraPort < 0)
                {
                cameraPort = cameraPort + 65536;
                }
            }

        /**
         * org.json's put removes a key whose value is null, so fields an unrecognized reply lacks,
         * ipAddress among them, are left out of the object.
         */
        JSONObject toJSON()
            {
            JSONObject camObj = new JSONObject();

            try
                {
                camObj.put("CameraID", cameraID);
                camObj.put("CameraName", cameraName);
                camObj.put("CameraClass", cameraClass);
                camObj.put("ipAddress", ipAddress);
                camObj.put("subnetMask", subnetMask);
                camObj.put("gatewayIP", gatewayIP);
                camObj.put("dnsIP", dnsIP);
                camObj.put("secondaryDnsIP", secondaryDnsIP);
                camObj.put("sysSoftwareVersion", sysSoftwareVersion);
                camObj.put("appSoftwareVersion", appSoftwareVersion);
                // Unrecognized responses carry no MAC address
                if (macAddress != null)
                    {
                    // %02x formats a negative byte as unsigned, so 0xAB prints as "ab".
                    camObj.put("macAddress", String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                        macAddress[0], macAddress[1], macAddress[2], macAddress[3], macAddress[4], macAddress[5]));
                    }
                camObj.put("cameraPort", cameraPort);
                // The JSON key is dhcpEnable, not the field name dhcpEnabled.
                camObj.put("dhcpEnable", dhcpEnabled);
                if (rawResponseMsg != null)
                    {
                    camObj.put("rawResponseMsg", rawResponseMsg);
                    }
                }
            catch (JSONException e)
                {
                // A failed put is only logged; the partly filled object is still returned.
                eprUtils.log("JSONException in ipcam.toJSON");
                }

            return camObj;
            }
        }

    //=======================================
    // extractIP: extract IP addres, convert data into
    //  string in dot notation
    //=======================================
    static String extractIP(byte[] msg, int offset)
        {
        // Each byte is widened as unsigned first, so 0xC0 prints as 192 rather than -64.
        return (String.format("%d.%d.%d.%d",
            eprUtils.byteToUint(msg[offset]),
            eprUtils.byteToUint(msg[offset+1]),
            eprUtils.byteToUint(msg[offset+2]),
            eprUtils.byteToUint(msg[offset+3])
        ));
        }

    //=======================================
    // extractString:  Returns a string from a buffer
    //  limited by the specified length
    //=======================================
    static String extractString(byte[] msg, int offset, int len)
        {
        int i;
        // Counts bytes up to the first zero or up to len, whichever comes first; "cam1" followed
        // by zeros in a 32-byte slot yields 4.
        for (i = 0; (msg[offset + i] != 0) && (i < len); i++) ;

        // The bytes are decoded with the platform default charset.
        return (new String(msg, offset, i));
        }


    //=======================================
    // ipcamDiscoveryClient - Constructor
    //=======================================
    public ipcamDiscoveryClient(discoveryCache d)
        {
        mDiscoveryCache = d;

        noIpcamsDiscovered = 0;
        camsDiscovered = new ipcamDiscovery[MAX_IPCAM_DISCOVERY];
        }


    //=======================================
    // buildDiscoveryArray:  Record a camera unless
    //  its ID was already recorded
    //=======================================
    void buildDiscoveryArray(ipcamDiscovery ipcam)
        {
        int i;

        //** Check if ipcam already recorded, if not, add it
        for (i = 0; i < noIpcamsDiscovered; i++)
            {
            // A record with a null ID never matches, and a new record with a null ID matches
            // nothing, so each unrecognized reply is kept, repeats included.
            if (camsDiscovered[i].cameraID != null && camsDiscovered[i].cameraID.equals(ipcam.cameraID))
                {
                // Already discovered -- done
                return;
                }
            }

        // Once MAX_IPCAM_DISCOVERY distinct cameras are held, further ones are dropped.
        if (noIpcamsDiscovered < MAX_IPCAM_DISCOVERY)
            {
            camsDiscovered[noIpcamsDiscovered++] = ipcam;
            }
        else
            {
            eprUtils.log("Discovery array full");
            }
        }


    //=======================================
    // buildQuery:  Build a UDP query packet
    //=======================================
    DatagramPacket buildQuery(String header, InetAddress ipAddr, int port)
        {
        // Unused tail bytes stay zero; only the first len bytes are sent.
        byte[] sendData = new byte[64];
        byte[] headerBytes = header.getBytes();
        // Character count equals byte count for the ASCII payloads in scanPorts.
        int len = header.length();
        int i;

        // Copy header, filling out message buffer with nulls
        for (i = 0; i < sendData.length; i++)
            {
            sendData[i] = ((i < len) ? headerBytes[i] : ((byte) 0));
            }

        //**  Special case: DH needs 0x01 in bytes 2 and 3
        if (header.equals("DH"))
            {
            // DH goes out as four bytes: "DH" followed by two bytes of 1.
            sendData[2] = 1;
            sendData[3] = 1;
            len = 4;
            }
        else if (header.equals("MO_I"))
            {
            // MO_I goes out as 27 bytes: the header, then zeros except 4 at position 15 and 1 at
            // position 26.
            sendData[15] = 4;
            sendData[26] = 1;
            len = 27;
            }

        // Other payloads are sent without a trailing zero; "AV_SEARCH", for example, is sent as 9
        // bytes.
        return (new DatagramPacket(sendData, len, ipAddr, port));
        }


    //=======================================
    // discoverIpcams:  Discover all IP Cameras exposed
    //  UDP port
    //=======================================
    void discoverIpcams()
        {
        DatagramSocket clientSocket = null;
        DatagramPacket receivePacket;

        byte[] receiveData = new byte[1024];

        try
            {
            InetAddress IPAddress = InetAddress.getByName(BROADCAST_ADDR);

            clientSocket = new DatagramSocket();

            //** Send every query IPCAM_RETRY times
            for (int j = 0; j < IPCAM_RETRY; j++)
                {
                int len = scanPorts.length;

                // Send queries
                for (int i = 0; i < len; i++)
                    {
                    clientSocket.send(buildQuery((String) scanPorts[i][0], IPAddress, (int)scanPorts[i][1]));
                    }
                }

            //** Receive responses -- wait for UDP_SOCKET_TIMEOUT before exiting
            receivePacket = new DatagramPacket(receiveData, receiveData.length);
            // The timeout is set only after all sends, so it governs the receive loop alone.
            clientSocket.setSoTimeout(UDP_SOCKET_TIMEOUT);

            while (true)
                {
                try
                    {
                    // Replies that arrived while queries were still being sent are queued and are
                    // read here as well.
                    clientSocket.receive(receivePacket);
                    }

                // Catch timeout exception
                catch (SocketTimeoutException e)
                    {
                    // A timeout is the normal end of listening, not an error.
                    break;
                    }

                // Process the received message
                ipcamDiscovery ipcam = new ipcamDiscovery(receivePacket.getData());
                buildDiscoveryArray(ipcam);
                }
            }
        catch (SocketException e)
            {
            // Either exception ends discovery early; records gathered up to that point stay, and
            // run still reports them.
            eprUtils.log("Socket Exception");
            }
        catch (IOException e)
            {
            eprUtils.log("IO Exception");
            }
        finally
            {
            // Runs on every path, including after an exception.
            if (clientSocket != null)
                clientSocket.close();
            }
        }


    //=====================================
    // ipcamDiscoveryClient:  Override the Thread.run
    //  method
    //=====================================
    @Override
    public void run()
        {
        // Blocks until listening ends; the records are read only after that.
        discoverIpcams();

        JSONObject camsJSONObj;


        //*******************************
        //***** Build response ******
        //*******************************
        for (int i = 0; i < noIpcamsDiscovered; i++)
            {
            try
                {
                // Convert item into JSONObject
                camsJSONObj = camsDiscovered[i].toJSON();
                // getString throws when ipAddress is absent, as it is for unrecognized replies, so
                // those are logged here and never cached.
                String ipa = camsJSONObj.getString("ipAddress");

                // Add extra attributes to ipCam object
                camsJSONObj.put("discovery", "ipCam");
                // Milliseconds since the epoch at the time the record is reported.
                camsJSONObj.put("lastUpdate", System.currentTimeMillis());

                // Update the cache
                mDiscoveryCache.add(ipa + ";ipCam", camsJSONObj);
                }
            catch (JSONException je)
                {
                eprUtils.log(je.toString());
                }
            }
        }

    }
