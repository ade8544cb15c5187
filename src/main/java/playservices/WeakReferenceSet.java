/*
 * Set of ListenerHolder objects backed by a WeakHashMap, so entries drop out once nothing else
 * refers to them. releaseAll clears each surviving holder and then empties the set.
 */
package playservices;

import com.google.android.gms.common.api.internal.ListenerHolder;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakReferenceSet {

    private final Set references = Collections.newSetFromMap(new WeakHashMap());

    public final void releaseAll() {
        Iterator iterator = references.iterator();
        while (iterator.hasNext()) {
            ((ListenerHolder) iterator.next()).clear();
        }
        references.clear();
    }
}
