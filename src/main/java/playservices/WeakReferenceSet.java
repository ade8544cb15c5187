package playservices;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set whose elements are held weakly, so an entry can drop out once nothing else refers to it.
 */
public class WeakReferenceSet {

    private final Set references = Collections.newSetFromMap(new WeakHashMap());

    public final void releaseAll() {
        Iterator iterator = references.iterator();
        if (iterator.hasNext()) {
            // A stored element is not expected here; reaching one ends in a failure.
            android.support.v4.media.session.b_2.a(iterator.next());
            throw null;
        }
        references.clear();
    }
}
