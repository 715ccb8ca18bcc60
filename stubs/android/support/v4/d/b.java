// Stand-in for the support library's shrunk small set b (not served by a reachable registry),
// made by com.google.android.gms.common.util.g: a set with the given starting capacity.
package android.support.v4.d;

import java.util.HashSet;

public class b<E> extends HashSet<E> {
    public b(int capacity) {
        super(capacity);
    }
}
