// Stand-in for the support library's shrunk small map a_2 (not served by a reachable registry),
// made by com.google.android.gms.common.util.g: a map with the given starting capacity.
package android.support.v4.d;

import java.util.HashMap;

public class a_2<K, V> extends HashMap<K, V> {
    public a_2(int capacity) {
        super(capacity);
    }
}
