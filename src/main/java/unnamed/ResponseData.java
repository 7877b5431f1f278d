/*
 * Read-only view of name-to-value strings from a server reply, stored in the Hashtable passed in
 * without copying; get returns null for an absent name.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResponseData {

    private Hashtable values;

    public ResponseData() {
        this(new Hashtable());
    }

    public ResponseData(Hashtable hash) {
        values = hash;
    }

    public final String get(String name) {
        return (String)values.get(name);
    }

    public final String[] keys() {
        String[]         keys;
        String           key;
        int             offset;
        Enumeration       vals;

        // Keys come out in the Hashtable's enumeration order, which is not sorted.
        keys  = new String[values.size()];
        vals  = values.keys();
        offset = 0;
        while (vals.hasMoreElements()) {
            key = (String)vals.nextElement();
            keys[offset++] = key;
        }
        return keys;
    }
}
