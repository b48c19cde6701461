/*
 * Exercises the template expressions that an iotService session evaluates. Before each test the
 * binding fetcher returns one action with a #{ip} URL, and the session opened on it supplies ip,
 * auth_token, the label and any assigned names. eval parses with lexParser_2gen and evaluates in
 * that session, so assignments persist across eval calls within a test.
 */
package com.melrarix.frankie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrarix.eprServer.standIns;
import com.melrarix.sdk.WeaverSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class iotServiceTest {

    iotService session;

    @Before
    public void open() {
        WeaverSdk.mSdkFetchBindings = device -> "{\"discovery\": {\"url\": \"udp://#{ip}:9\"}}";
        session = new iotService("lamp", "discovery");
        assertTrue(session.openSession("10.1.2.3", "kitchen", "token"));
    }

    Object eval(String template) {
        return session.evaluate(new lexParser_2gen().parseString(template));
    }

    @Test
    public void arithmeticFollowsPrecedence() {
        assertEquals(7, eval("#{1 + 2 * 3}"));
        assertEquals(9, eval("#{(1 + 2) * 3}"));
        // 17 % 5 is 2 and 7 / 2 truncates to 3, giving -1.
        assertEquals(-1, eval("#{17 % 5 - 7 / 2}"));
        // Shift binds tighter than &, & than ^, ^ than |: 16 | ((3 & 5) ^ 4) = 16 | 5 = 21.
        assertEquals(21, eval("#{1 << 4 | 3 & 5 ^ 4}"));
        assertEquals(4, eval("#{0x10 >> 2}"));
        // ~0 is -1, so -3 + -1 = -4.
        assertEquals(-4, eval("#{-3 + ~0}"));
        assertEquals(3, eval("#{+3}"));
    }

    @Test
    public void operatorsOfOneLevelGroupToTheLeft() {
        assertEquals(5, eval("#{10 - 3 - 2}"));
        assertEquals(1, eval("#{8 / 4 / 2}"));
        assertEquals(32, eval("#{1 << 2 << 3}"));
        // (1 < 2) is 1 and 1 < 3 is 1; the next line likewise reduces to 1 == 1.
        assertEquals(1, eval("#{1 < 2 < 3}"));
        assertEquals(1, eval("#{2 == 2 == 1}"));
    }

    @Test
    public void comparisonAndLogicGiveOneOrZero() {
        assertEquals(1, eval("#{3 > 2 && 2 >= 2}"));
        assertEquals(0, eval("#{1 < 0 || 2 <= 1}"));
        assertEquals(1, eval("#{!0}"));
        assertEquals(1, eval("#{\"a\" == \"a\"}"));
        assertEquals(0, eval("#{2 != 2}"));
    }

    @Test
    public void conditionalPicksOnePart() {
        assertEquals(5, eval("#{1 ? 5 : 6}"));
        // The conditional groups to the right: 0 ? 5 : (0 ? 6 : 7).
        assertEquals(7, eval("#{0 ? 5 : 0 ? 6 : 7}"));
    }

    @Test
    public void assignmentSetsSessionVariables() {
        // Assignment groups to the right and stores both names, so the next eval reads a and b as
        // 2.
        assertEquals(2, eval("#{a = b = 2}"));
        assertEquals(4, eval("#{a + b}"));
        assertEquals("10.1.2.3 token", eval("#{ip} #{auth_token}"));
        assertNull(eval("#{unknown}"));
    }

    @Test
    public void selfIsTheVariablesAndOwnLabelTheLabel() {
        assertEquals("10.1.2.3", eval("#{$.ip}"));
        assertEquals("kitchen", eval("#{$$}"));
    }

    @Test
    public void indexAndDotReadStringsArraysAndObjects() {
        session.variables.put("reply", new JSONObject("{\"data\": \"AB\u00e9\", \"list\": [5, 6], \"o\": {\"k\": \"v\"}}"));
        // Indexing a string gives the char code: 'B' is 66, é is 0xE9, and past the end gives
        // null.
        assertEquals(66, eval("#{reply.data[1]}"));
        assertEquals(0xe9, eval("#{reply.data[2]}"));
        assertNull(eval("#{reply.data[3]}"));
        assertEquals(6, eval("#{reply.list[1]}"));
        assertEquals("v", eval("#{reply.o.k}"));
        assertEquals("AB\u00e9", eval("#{reply[\"data\"]}"));
        assertEquals(49, eval("#{ip[0]}"));
    }

    @Test
    public void plusWithAStringSideConcatenates() {
        assertEquals("n1", eval("#{\"n\" + 1}"));
        assertEquals("id-2!", eval("id-#{1 + 1}!"));
    }

    @Test
    public void functionCallGivesNull() {
        assertNull(eval("#{f(1)}"));
        // A null result adds nothing to the surrounding text.
        assertEquals("ab", eval("a#{f()}b"));
    }

    @Test
    public void brokenTemplateLeavesTheOtherFieldsOfTheItem() throws Exception {
        standIns.udpPeer peer = new standIns.udpPeer(0);
        WeaverSdk.mSdkFetchBindings = device -> "{\"discovery\": {\"url\": \"" + peer.url()
            + "\", \"payload\": \"hi\", \"broken\": \"a#{*2}b\", \"good\": \"#{reply.data}\"}}";
        session = new iotService("echo", "discovery");
        assertTrue(session.openSession("127.0.0.1", "", ""));
        // a#{*2}b has no valid expression, so the expected "ab" keeps only the text around it,
        // while "good" still reads the peer's reply to the payload "hi".
        JSONObject item = session.serviceDiscover("127.0.0.1", null).getJSONObject(0);
        assertEquals("ab", item.getString("broken"));
        assertEquals("pong:hi", item.getString("good"));
    }

    @Test
    public void commentsOutsideStringsAreRemoved() {
        assertEquals("\"url\": \"udp://#{ip}:1\"  ", bindingRepo.removeComments("\"url\": \"udp://#{ip}:1\"  // port"));
        assertEquals("", bindingRepo.removeComments("// whole line"));
        // The escaped quote does not end the string, so the // inside it stays.
        assertEquals("\"a\\\"//b\" ", bindingRepo.removeComments("\"a\\\"//b\" // c"));
    }

    @Test
    public void openSessionNeedsAValidBindingWithTheAction() {
        WeaverSdk.mSdkFetchBindings = device -> "{\"discovery\": ";
        // First a truncated binding, then one without the discovery action.
        assertFalse(new iotService("lamp", "discovery").openSession("10.1.2.3", "", ""));
        WeaverSdk.mSdkFetchBindings = device -> "{\"other\": {\"url\": \"udp://x:1\"}}";
        assertFalse(new iotService("lamp", "discovery").openSession("10.1.2.3", "", ""));
    }
}
