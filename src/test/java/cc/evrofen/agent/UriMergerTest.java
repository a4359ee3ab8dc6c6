/*
 * Tests UriMerger.mergeUri, which lays an addition URI over a base that must have a scheme, host
 * and port. The addition's user info, path and fragment win, queries are joined with "&", and each
 * mismatch throws with its own fixed message.
 */
package cc.evrofen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UriMergerTest {
    @Test
    public void mergesAdditionAndJoinsQueries() {
        // The base query a=1 comes first and the addition's b=2 after it; the addition's path /p
        // replaces /x.
        assertEquals("ss://u@h:1/p?a=1&b=2#f",
                UriMerger.mergeUri("ss://h:1/x?a=1", "ss://u@h:1/p?b=2#f").toString());
        assertEquals("ss://h:1?b=2", UriMerger.mergeUri("ss://h:1", "?b=2").toString());
        // A query-only addition keeps the base path; encoded separators stay encoded.
        assertEquals("ss://h:1/p?a=1%262&b=%3D", UriMerger.mergeUri("ss://h:1/p?a=1%262", "?b=%3D").toString());
        // A null addition returns the base as it is, without checking its scheme, host or port.
        assertEquals("h", UriMerger.mergeUri("h", null).toString());
    }

    @Test
    public void refusesEachMismatch() {
        // Each row is a base, an addition and the expected message; the first three rows show that
        // the base is checked before the addition.
        String[][] cases = {
                {"//h:1", "?a", "url scheme not configured"},
                {"ss:/p", "?a", "url host not configured"},
                {"ss://h", "?a", "url port not configured"},
                {"ss://h:1", "vless://h:1", "addition schema mismatch"},
                {"ss://h:1", "ss://g:1", "addition host mismatch"},
                {"ss://h:1", "ss://h:2", "addition port mismatch"},
        };
        for (String[] c : cases) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> UriMerger.mergeUri(c[0], c[1]));
            assertEquals(c[2], e.getMessage());
        }
        // An addition containing a space is also refused; its message is not checked.
        assertThrows(RuntimeException.class, () -> UriMerger.mergeUri("ss://h:1", "a b"));
    }
}
