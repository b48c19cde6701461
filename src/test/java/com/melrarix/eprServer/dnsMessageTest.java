/*
 * Checks the DNS message class on hand-built bytes: the two kinds of query it builds, decoding of
 * a compressed reply and of a service enumeration, and rejection of truncated, query-flagged or
 * self-pointing input.
 */
package com.melrarix.eprServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class dnsMessageTest {

    static final String NBSTAR = "CK" + "A".repeat(30); // "*" NetBIOS encoded

    // ints are single bytes, strings their ASCII bytes
    static byte[] msg(Object... parts) {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	for (Object p : parts) {
	    // write(int) keeps only the low eight bits, so each int from 0 to 255 becomes exactly one
	    // byte.
	    if (p instanceof Integer)
		out.write((Integer) p);
	    else
		out.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
	}
	return out.toByteArray();
    }

    // Answer dev._http._tcp.local, its address in the additional section; names compressed
    static final byte[] DEVICE_REPLY = msg(0, 0, 0x84, 0, 0, 1, 0, 1, 0, 0, 0, 1,
	    5, "_http", 4, "_tcp", 5, "local", 0, 0, 12, 0, 1,
	    0xC0, 12, 0, 12, 0, 1, 0, 0, 0, 120, 0, 6, 3, "dev", 0xC0, 12,
	    0xC0, 46, 0, 1, 0, 1, 0, 0, 0, 120, 0, 4, 127, 0, 0, 3);

    @Test
    public void queriesAreStandardPtrOrNetBiosNodeStatus() {
	byte[] buf = new byte[1024];
	int len = new dnsMessage("3.0.0.127.in-addr.arpa").buildQuery(buf);
	// Bytes from index 2 on are compared, skipping the message ID; flags 0x01 0 set only recursion
	// desired, then one question of type 12, class 1.
	assertArrayEquals(msg(0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, "3", 1, "0", 1, "0", 3, "127", 7, "in-addr", 4, "arpa", 0, 0, 12, 0, 1),
		Arrays.copyOfRange(buf, 2, len));

	len = new dnsMessage("*").buildQuery(buf);
	// Flags 0 and type 0x21 (node status) instead of PTR; NBSTAR is 32 characters, hence the label
	// length 32.
	assertArrayEquals(msg(0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 32, NBSTAR, 0, 0, 0x21, 0, 1), Arrays.copyOfRange(buf, 2, len));
    }

    @Test
    public void replyWithCompressedNamesIsDecoded() {
	dnsMessage reply = new dnsMessage(DEVICE_REPLY);
	assertTrue(reply.validMessage());
	assertEquals(0, reply.extractService().length);

	JSONObject json = reply.dumpMessageToJSON("127.0.0.1");
	assertEquals("dev._http._tcp.local", json.getString("name"));
	JSONObject address = json.getJSONArray("records").getJSONObject(1);
	assertEquals("dev._http._tcp.local", address.getString("name"));
	assertEquals("127.0.0.3", address.getString("data"));
    }

    @Test
    public void serviceEnumerationListsTheServiceTypes() {
	byte[] buf = msg(0, 0, 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0,
		9, "_services", 7, "_dns-sd", 4, "_udp", 5, "local", 0, 0, 12, 0, 1, 0, 0, 0, 120, 0, 12, 4, "_ipp", 4, "_tcp", 0xC0, 35);
	// Pointer 0xC0 35 names offset 35, the "local" label of the answer name, which completes
	// _ipp._tcp.local.
	assertArrayEquals(new String[] { "_ipp._tcp.local" }, new dnsMessage(buf).extractService());
    }

    @Test(timeout = 5000) // a pointer loop must not hang the parser
    public void errorsTruncationAndLoopsAreNotValid() {
	for (int len = 0; len < DEVICE_REPLY.length; len++)
	    assertFalse(new dnsMessage(Arrays.copyOf(DEVICE_REPLY, len)).validMessage());

	byte[] query = DEVICE_REPLY.clone();
	// Clearing the flag byte drops the response bit.
	query[2] = 0;
	assertFalse(new dnsMessage(query).validMessage());

	// The answer name at offset 12 is a pointer to offset 12 itself.
	byte[] loop = msg(0, 0, 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0xC0, 12, 0, 12, 0, 1, 0, 0, 0, 0, 0, 0);
	assertFalse(new dnsMessage(loop).validMessage());
    }
}
