package com.melrarix.eprServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds DNS, mDNS, LLMNR and NetBIOS node status queries, and parses their
 * replies.
 * 
 * 
 */
public class dnsMessage {

    static final int TYPE_A = 1;
    static final int TYPE_CNAME = 5;
    static final int TYPE_PTR = 12;
    static final int TYPE_TXT = 16;
    static final int TYPE_SRV = 33;
    static final int TYPE_NBSTAT = 0x21; // same number as SRV; told apart by
					 // the NetBIOS encoded owner name
    static final int CLASS_IN = 1;
    static final int FLAG_RESPONSE = 0x8000;
    static final int FLAG_RECURSION_DESIRED = 0x0100;
    static final int HEADER_LEN = 12;
    static final int NETBIOS_NAME_LEN = 16;
    static final int MAX_POINTER_JUMPS = 64;
    static final String SERVICES_NAME = "_services._dns-sd._udp.local";

    /**
     * One resource record of a reply
     */
    class dnsRecord {
	String name;
	int type;
	long ttl;
	Object data;
    }

    String mName = null; // name of a query
    int mFlags;
    int mAnswers; // number of records in the answer section
    boolean mParsed = false; // the whole buffer was read
    List<dnsRecord> mRecords = new ArrayList<dnsRecord>(); // every section

    /**
     * Query for a name: a reverse lookup or service name, or "*" for a
     * NetBIOS node status query.
     * 
     * @param name
     *            name to look up
     */
    public dnsMessage(String name) {
	mName = name;
    }

    /**
     * Parses a message received from the network. A short or garbled buffer
     * gives an invalid message.
     * 
     * @param buf
     *            message data
     */
    public dnsMessage(byte[] buf) {
	try {
	    int[] pos = { HEADER_LEN };
	    mFlags = read16(buf, 2);
	    int questions = read16(buf, 4);
	    mAnswers = read16(buf, 6);
	    int records = mAnswers + read16(buf, 8) + read16(buf, 10);

	    for (int i = 0; i < questions; i++) {
		readName(buf, pos);
		pos[0] += 4; // type and class
	    }
	    for (int i = 0; i < records; i++) {
		mRecords.add(readRecord(buf, pos));
	    }
	    mParsed = true;
	} catch (IndexOutOfBoundsException | IllegalArgumentException e) {
	    eprUtils.debug(1, "DNS: bad message " + e.toString());
	}
    }

    private static int read16(byte[] buf, int offset) {
	if (offset + 2 > buf.length)
	    throw new ArrayIndexOutOfBoundsException(offset);
	return eprUtils.pack16(buf[offset], buf[offset + 1]) & 0xFFFF;
    }

    /**
     * Reads a name at pos[0], following compression pointers, and moves pos[0]
     * past it.
     */
    private static String readName(byte[] buf, int[] pos) {
	StringBuilder sb = new StringBuilder();
	int offset = pos[0];
	int jumps = 0;

	while (true) {
	    int len = eprUtils.byteToUint(buf[offset]);
	    if ((len & 0xC0) == 0xC0) {
		if (jumps == 0)
		    pos[0] = offset + 2;
		if (++jumps > MAX_POINTER_JUMPS)
		    throw new IllegalArgumentException("name pointer loop");
		offset = read16(buf, offset) & 0x3FFF;
		continue;
	    }
	    if (len == 0) {
		if (jumps == 0)
		    pos[0] = offset + 1;
		return sb.toString();
	    }
	    if (offset + 1 + len > buf.length)
		throw new ArrayIndexOutOfBoundsException(offset);
	    if (sb.length() > 0)
		sb.append('.');
	    sb.append(new String(buf, offset + 1, len, StandardCharsets.UTF_8));
	    offset += len + 1;
	}
    }

    /**
     * A NetBIOS name is one label of 32 characters 'A'..'P', a nibble each.
     */
    private static boolean isNetBiosName(String name) {
	return name.matches("[A-P]{32}");
    }

    private dnsRecord readRecord(byte[] buf, int[] pos) {
	dnsRecord rec = new dnsRecord();
	rec.name = readName(buf, pos);
	rec.type = read16(buf, pos[0]);
	rec.ttl = ((long) read16(buf, pos[0] + 4) << 16) | read16(buf, pos[0] + 6);
	int len = read16(buf, pos[0] + 8);
	int start = pos[0] + 10;
	int end = start + len;

	if (end > buf.length)
	    throw new ArrayIndexOutOfBoundsException(end);

	if (rec.type == TYPE_A && len == 4) {
	    rec.data = ipcamDiscoveryClient.extractIP(buf, start);
	} else if (rec.type == TYPE_PTR || rec.type == TYPE_CNAME) {
	    rec.data = readName(buf, new int[] { start });
	} else if (rec.type == TYPE_NBSTAT && isNetBiosName(rec.name)) {
	    JSONArray names = new JSONArray();
	    int count = eprUtils.byteToUint(buf[start]);
	    for (int i = 0; i < count; i++) {
		int offset = start + 1 + i * (NETBIOS_NAME_LEN + 2);
		if (offset + NETBIOS_NAME_LEN > end)
		    throw new ArrayIndexOutOfBoundsException(offset);
		names.put(new String(buf, offset, NETBIOS_NAME_LEN - 1, StandardCharsets.US_ASCII).trim());
	    }
	    rec.data = names;
	} else if (rec.type == TYPE_SRV) {
	    JSONObject srv = new JSONObject();
	    srv.put("priority", read16(buf, start));
	    srv.put("weight", read16(buf, start + 2));
	    srv.put("port", read16(buf, start + 4));
	    srv.put("target", readName(buf, new int[] { start + 6 }));
	    rec.data = srv;
	} else if (rec.type == TYPE_TXT) {
	    JSONArray texts = new JSONArray();
	    for (int offset = start; offset < end; offset += eprUtils.byteToUint(buf[offset]) + 1) {
		int n = eprUtils.byteToUint(buf[offset]);
		if (offset + 1 + n > end)
		    throw new ArrayIndexOutOfBoundsException(offset);
		texts.put(new String(buf, offset + 1, n, StandardCharsets.UTF_8));
	    }
	    rec.data = texts;
	} else {
	    byte[] raw = new byte[len];
	    System.arraycopy(buf, start, raw, 0, len);
	    rec.data = eprUtils.dumpBytes(raw);
	}
	pos[0] = end;
	return rec;
    }

    private static int writeName(byte[] buf, int offset, String name) {
	for (String label : name.split("\\.")) {
	    byte[] b = label.getBytes(StandardCharsets.UTF_8);
	    if (b.length == 0)
		continue;
	    buf[offset++] = (byte) b.length;
	    System.arraycopy(b, 0, buf, offset, b.length);
	    offset += b.length;
	}
	buf[offset++] = 0;
	return offset;
    }

    /**
     * Writes the query into buf.
     * 
     * @param buf
     *            buffer for the message
     * @return length of the message
     */
    public int buildQuery(byte[] buf) {
	int type = TYPE_PTR;
	int flags = FLAG_RECURSION_DESIRED;
	String name = mName;

	if (mName.equals("*")) {
	    // NetBIOS node status: "*" padded with NULs, each nibble as 'A'+n
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < NETBIOS_NAME_LEN; i++) {
		int c = (i < mName.length()) ? mName.charAt(i) : 0;
		sb.append((char) ('A' + (c >> 4))).append((char) ('A' + (c & 0x0F)));
	    }
	    name = sb.toString();
	    type = TYPE_NBSTAT;
	    flags = 0;
	}

	int id = new Random().nextInt(0x10000);
	buf[0] = eprUtils.msb((short) id);
	buf[1] = eprUtils.lsb((short) id);
	buf[2] = eprUtils.msb((short) flags);
	buf[3] = eprUtils.lsb((short) flags);
	for (int i = 4; i < HEADER_LEN; i++)
	    buf[i] = 0;
	buf[5] = 1; // one question

	int len = writeName(buf, HEADER_LEN, name);
	buf[len++] = 0;
	buf[len++] = (byte) type;
	buf[len++] = 0;
	buf[len++] = CLASS_IN;
	return len;
    }

    /**
     * A response without error that answers something
     */
    public boolean validMessage() {
	return mParsed && (mFlags & FLAG_RESPONSE) != 0 && (mFlags & 0x0F) == 0 && mAnswers > 0;
    }

    /**
     * Service types listed by a service enumeration reply
     * 
     * @return the targets of PTR answers for _services._dns-sd._udp.local,
     *         none when this is no such reply
     */
    public String[] extractService() {
	List<String> services = new ArrayList<String>();
	for (int i = 0; i < mAnswers && i < mRecords.size(); i++) {
	    dnsRecord rec = mRecords.get(i);
	    if (rec.type == TYPE_PTR && rec.name.equalsIgnoreCase(SERVICES_NAME))
		services.add((String) rec.data);
	}
	return services.toArray(new String[0]);
    }

    /**
     * Describes the device that sent this reply
     * 
     * @param ip
     *            address the reply came from
     * @return the device's name and every record, null when the message is
     *         not valid
     */
    public JSONObject dumpMessageToJSON(String ip) {
	if (!validMessage())
	    return null;

	JSONObject json = new JSONObject();
	JSONArray records = new JSONArray();
	json.put("ipAddress", ip);
	for (dnsRecord rec : mRecords) {
	    if (!json.has("name")) {
		if (rec.type == TYPE_PTR)
		    json.put("name", rec.data);
		else if (rec.data instanceof JSONArray && isNetBiosName(rec.name) && ((JSONArray) rec.data).length() > 0)
		    json.put("name", ((JSONArray) rec.data).get(0));
	    }
	    JSONObject r = new JSONObject();
	    r.put("name", rec.name);
	    r.put("type", rec.type);
	    r.put("ttl", rec.ttl);
	    r.put("data", rec.data);
	    records.put(r);
	}
	json.put("records", records);
	return json;
    }
}
