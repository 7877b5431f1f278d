/*
 * Unit tests of three text readers that need no running phone: the server answer parser, the
 * string table's format method and the config file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The text formats under the jobs: the server's answers, the string table's format and config.ini. */
public class TextFormatsTest {

    @Test
    public void propertyParserStoresAValueOnlyWhereCrLfEndsIt() throws Exception {
        // The last pair has no CR LF after it, so only STATUS and First are stored and ann gives
        // null.
        ResponseData data = PropertyParser.parse("STATUS=OK\r\nFirst=2\r\nann=40".getBytes("UTF-8"), "UTF-8");
        assertEquals("OK", data.get("STATUS"));
        assertEquals("2", data.get("First"));
        assertNull(data.get("ann"));
        assertEquals(2, data.keys().length);
        assertEquals(0, PropertyParser.parse(null, "UTF-8").keys().length);
        assertEquals("2", PropertyParser.parse("Club=\r\nFirst=2\r\n".getBytes("UTF-8"), "UTF-8").get("First"));
    }

    @Test
    public void formatFillsEachPercentAndKeepsADoubledOne() {
        StringTable table = new StringTable("/res/StrConst.str");
        assertEquals("a7b", table.format("a%b", new Object[] {7}));
        // A doubled percent gives one literal percent and uses no argument, so an empty argument
        // array is enough here.
        assertEquals("100% x", table.format("100%% x", new Object[] {}));
        assertEquals("end: 5", table.format("end: %", new Object[] {5}));
        assertEquals("1 and 2", table.format("% and %", new Object[] {1, 2}));
    }

    @Test
    public void configFileFallsBackForMissingKeysAndSplitsAtTheLastEquals() {
        ConfigFile config = new ConfigFile("test.ini");
        assertEquals(-6, config.getInt("softkey_1", 0));
        assertEquals(176, config.getInt("width", 176));
        assertEquals(9, config.getInt("missing", 9));
        // For a missing key, getString gives back the key itself.
        assertEquals("missing", config.getString("missing"));
        assertEquals("oequals", config.getString(""));
        // This key itself contains an equals sign and still finds b, which works only because each
        // line is split at its last equals.
        assertEquals("b", config.getString("url=http://x/?a"));
    }
}
