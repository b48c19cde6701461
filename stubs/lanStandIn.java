// Stand-in for the LAN that eprServer discovers; not part of eprServer.
// It plays, on loopback, the devices that the discovery threads ask:
//   DNS server     127.0.0.1:53     knows 127.0.0.1
//   LLMNR          127.0.0.1:5355   knows 127.0.0.2
//   mDNS           127.0.0.1:5353   knows 127.0.0.3, its two services and the service enumeration
//   NetBIOS node   127.0.0.4:137    answers node status
//   DH camera      127.0.0.1:8600, MO camera 127.0.0.1:10000
//   UPnP device    127.0.0.1:1900   answers an SSDP M-SEARCH for ssdp:all or upnp:rootdevice
//                                   (the device of bindings/upnp.bind)
// Each query is parsed and answered from the small tables below.
// Run as root (ports 53 and 137):  java stubs/lanStandIn.java
// It prints "ready" once every port is open.

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class lanStandIn {

    static final int TYPE_A = 1, TYPE_PTR = 12, TYPE_TXT = 16, TYPE_SRV = 33, TYPE_NBSTAT = 0x21;

    // One resource record of a table
    static class dnsRecord {
	String name;
	int type;
	Object data; // String for A and PTR, String[] for TXT, Object[]{port, target} for SRV
	boolean additional;

	dnsRecord(String name, int type, Object data, boolean additional) {
	    this.name = name;
	    this.type = type;
	    this.data = data;
	    this.additional = additional;
	}
    }

    interface responder {
	byte[] answer(byte[] query, int len);
    }

    static Map<String, List<dnsRecord>> dnsTable = new HashMap<>();
    static Map<String, List<dnsRecord>> llmnrTable = new HashMap<>();
    static Map<String, List<dnsRecord>> mdnsTable = new HashMap<>();

    static void add(Map<String, List<dnsRecord>> table, String key, dnsRecord r) {
	table.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(r);
    }

    static void service(String type, String instance, int port, String txt) {
	add(mdnsTable, "_services._dns-sd._udp.local", new dnsRecord("_services._dns-sd._udp.local", TYPE_PTR, type, false));
	add(mdnsTable, type, new dnsRecord(type, TYPE_PTR, instance, false));
	add(mdnsTable, type, new dnsRecord(instance, TYPE_SRV, new Object[] { port, "standin-mdns.local" }, true));
	add(mdnsTable, type, new dnsRecord(instance, TYPE_TXT, new String[] { txt }, true));
	add(mdnsTable, type, new dnsRecord("standin-mdns.local", TYPE_A, "127.0.0.3", true));
    }

    public static void main(String[] args) throws Exception {
	add(dnsTable, "1.0.0.127.in-addr.arpa", new dnsRecord("1.0.0.127.in-addr.arpa", TYPE_PTR, "standin-dns.lan", false));
	add(llmnrTable, "2.0.0.127.in-addr.arpa", new dnsRecord("2.0.0.127.in-addr.arpa", TYPE_PTR, "standin-llmnr", false));
	add(mdnsTable, "3.0.0.127.in-addr.arpa", new dnsRecord("3.0.0.127.in-addr.arpa", TYPE_PTR, "standin-mdns.local", false));
	service("_http._tcp.local", "Stand-in Web._http._tcp.local", 8080, "path=/");
	service("_ipp._tcp.local", "Stand-in Printer._ipp._tcp.local", 631, "rp=ipp/print");

	serve("127.0.0.1", 53, (q, n) -> dnsAnswer(q, n, dnsTable));
	serve("127.0.0.1", 5355, (q, n) -> dnsAnswer(q, n, llmnrTable));
	serve("127.0.0.1", 5353, (q, n) -> dnsAnswer(q, n, mdnsTable));
	serve("127.0.0.4", 137, lanStandIn::netbiosAnswer);
	serve("127.0.0.1", 8600, lanStandIn::dhCamera);
	serve("127.0.0.1", 10000, lanStandIn::moCamera);
	serve("127.0.0.1", 1900, lanStandIn::upnpDevice);
	System.out.println("ready");
    }

    // Answers each datagram on ip:port with what the responder gives, if anything
    static void serve(String ip, int port, responder r) throws Exception {
	DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, port));
	new Thread(() -> {
	    byte[] buf = new byte[2048];
	    while (true) {
		try {
		    DatagramPacket p = new DatagramPacket(buf, buf.length);
		    socket.receive(p);
		    byte[] reply = r.answer(p.getData(), p.getLength());
		    if (reply != null)
			socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
		} catch (Exception e) {
		    System.err.println(ip + ":" + port + " " + e);
		}
	    }
	}).start();
    }

    // ---- DNS wire format

    // Reads the question name at offset 12 and returns {name, offset after type and class}
    static Object[] question(byte[] q) {
	StringBuilder sb = new StringBuilder();
	int i = 12;
	while (q[i] != 0) {
	    if (sb.length() > 0)
		sb.append('.');
	    sb.append(new String(q, i + 1, q[i], StandardCharsets.UTF_8));
	    i += q[i] + 1;
	}
	return new Object[] { sb.toString(), i + 5 };
    }

    static void write16(ByteArrayOutputStream out, int v) {
	out.write(v >> 8);
	out.write(v);
    }

    static void writeName(ByteArrayOutputStream out, String name, String question) {
	if (name.equalsIgnoreCase(question)) {
	    write16(out, 0xC00C); // pointer to the question's name
	    return;
	}
	for (String label : name.split("\\.")) {
	    byte[] b = label.getBytes(StandardCharsets.UTF_8);
	    out.write(b.length);
	    out.write(b, 0, b.length);
	}
	out.write(0);
    }

    static void writeRecord(ByteArrayOutputStream out, String name, int type, byte[] rdata, String question) {
	writeName(out, name, question);
	write16(out, type);
	write16(out, 1); // IN
	write16(out, 0);
	write16(out, 120); // TTL
	write16(out, rdata.length);
	out.write(rdata, 0, rdata.length);
    }

    static byte[] rdata(dnsRecord r) throws Exception {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	if (r.type == TYPE_A) {
	    out.write(InetAddress.getByName((String) r.data).getAddress());
	} else if (r.type == TYPE_PTR) {
	    writeName(out, (String) r.data, null);
	} else if (r.type == TYPE_SRV) {
	    Object[] srv = (Object[]) r.data;
	    write16(out, 0);
	    write16(out, 0);
	    write16(out, (Integer) srv[0]);
	    writeName(out, (String) srv[1], null);
	} else {
	    for (String s : (String[]) r.data) {
		out.write(s.length());
		out.write(s.getBytes(StandardCharsets.UTF_8));
	    }
	}
	return out.toByteArray();
    }

    // A reply with the question and the table's records of the type asked (all for ANY), with their
    // additional records; NXDOMAIN for a name it doesn't know
    static byte[] dnsAnswer(byte[] q, int len, Map<String, List<dnsRecord>> table) {
	try {
	    Object[] qn = question(q);
	    String name = (String) qn[0];
	    int type = ((q[(Integer) qn[1] - 4] & 0xFF) << 8) | (q[(Integer) qn[1] - 3] & 0xFF);
	    List<dnsRecord> known = table.getOrDefault(name.toLowerCase(), new ArrayList<>());
	    List<dnsRecord> records = new ArrayList<>();
	    for (dnsRecord r : known)
		if (!r.additional && (type == 255 || r.type == type))
		    records.add(r);
	    int answers = records.size();
	    for (dnsRecord r : known)
		if (answers > 0 && r.additional)
		    records.add(r);

	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    out.write(q, 0, 2); // id
	    write16(out, known.isEmpty() ? 0x8403 : 0x8400);
	    write16(out, 1);
	    write16(out, answers);
	    write16(out, 0);
	    write16(out, records.size() - answers);
	    out.write(q, 12, (Integer) qn[1] - 12);
	    for (dnsRecord r : records)
		writeRecord(out, r.name, r.type, rdata(r), name);
	    return out.toByteArray();
	} catch (Exception e) {
	    return null; // not a DNS query
	}
    }

    // ---- NetBIOS node status

    static byte[] netbiosAnswer(byte[] q, int len) {
	Object[] qn = question(q);
	String encoded = (String) qn[0];
	if (!encoded.equals("CK" + "A".repeat(30))) // "*" and 15 NULs, a nibble a letter
	    return null;

	ByteArrayOutputStream rdata = new ByteArrayOutputStream();
	String[] names = { "STANDIN-NB", "WORKGROUP" };
	rdata.write(names.length);
	for (String n : names) {
	    byte[] b = String.format("%-15s", n).getBytes(StandardCharsets.US_ASCII);
	    rdata.write(b, 0, 15);
	    rdata.write(0); // suffix: workstation
	    write16(rdata, 0x0400); // flags: active
	}
	rdata.write(new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x04 }, 0, 6); // MAC
	rdata.write(new byte[40], 0, 40); // statistics

	ByteArrayOutputStream out = new ByteArrayOutputStream();
	out.write(q, 0, 2);
	write16(out, 0x8400);
	write16(out, 0);
	write16(out, 1);
	write16(out, 0);
	write16(out, 0);
	byte[] b = rdata.toByteArray();
	writeRecord(out, encoded, TYPE_NBSTAT, b, null);
	return out.toByteArray();
    }

    // ---- IP cameras

    static void put(byte[] buf, int offset, String s) {
	byte[] b = s.getBytes(StandardCharsets.US_ASCII);
	System.arraycopy(b, 0, buf, offset, b.length);
    }

    // DH query "DH\1\1": reply with five addresses, MAC, port (low byte first), ID, name and versions
    static byte[] dhCamera(byte[] q, int len) {
	if (len < 4 || q[0] != 'D' || q[1] != 'H')
	    return null;
	byte[] r = new byte[236];
	put(r, 0, "DH");
	r[2] = 1;
	r[3] = 1;
	put(r, 4, "127.0.0.5");
	put(r, 20, "255.0.0.0");
	put(r, 36, "127.0.0.1");
	put(r, 52, "127.0.0.1");
	put(r, 68, "0.0.0.0");
	System.arraycopy(new byte[] { 0x02, 0x00, 0x00, (byte) 0xDC, 0x00, 0x05 }, 0, r, 84, 6);
	r[90] = (byte) 0x50; // port 80
	r[91] = 0;
	put(r, 92, "DH-STANDIN-0005");
	put(r, 124, "Stand-in DH camera");
	put(r, 204, "V2.4.1");
	put(r, 220, "V1.0.7");
	return r;
    }

    // MO_I query: reply with ID, name, four addresses, versions, port (high byte first) and DHCP flag
    static byte[] moCamera(byte[] q, int len) {
	if (len < 4 || !new String(q, 0, 4, StandardCharsets.US_ASCII).equals("MO_I"))
	    return null;
	byte[] r = new byte[88];
	put(r, 0, "MO_I");
	r[4] = 1;
	put(r, 23, "MO-STANDIN6");
	put(r, 36, "Stand-in MO camera");
	byte[][] ips = { { 127, 0, 0, 6 }, { (byte) 255, 0, 0, 0 }, { 127, 0, 0, 1 }, { 127, 0, 0, 1 } };
	for (int i = 0; i < ips.length; i++)
	    System.arraycopy(ips[i], 0, r, 57 + 4 * i, 4);
	System.arraycopy(new byte[] { 3, 2, 1, 0, 1, 0, 0, 9 }, 0, r, 77, 8);
	r[85] = (byte) 0x1F; // port 8080
	r[86] = (byte) 0x90;
	r[87] = 1; // DHCP
	return r;
    }

    // ---- UPnP root device

    static byte[] upnpDevice(byte[] q, int len) {
	String search = new String(q, 0, len, StandardCharsets.US_ASCII);
	Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(search);
	if (!search.startsWith("M-SEARCH * HTTP/1.1") || !st.find()
		|| !(st.group(1).equals("ssdp:all") || st.group(1).equals("upnp:rootdevice")))
	    return null; // it is a root device and nothing else
	return ("HTTP/1.1 200 OK\r\n"
		+ "CACHE-CONTROL: max-age=1800\r\n"
		+ "LOCATION: http://127.0.0.1:49152/description.xml\r\n"
		+ "SERVER: Linux/6.1 UPnP/1.0 standin/1.0\r\n"
		+ "ST: " + st.group(1) + "\r\n"
		+ "USN: uuid:2fac1234-31f8-11b4-a222-08002b34c003::upnp:rootdevice\r\n"
		+ "\r\n").getBytes(StandardCharsets.US_ASCII);
    }
}
