/*
 * Plain holder with no logic: two ArrayMaps, a SparseArray keyed by int and a LongSparseArray
 * keyed by long, all created empty and package-visible.
 */
package transition;

import android.util.SparseArray;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;

class TransitionValuesStore {

    final ArrayMap startValues = new ArrayMap();
    final SparseArray idValues = new SparseArray();
    final LongSparseArray itemIdValues = new LongSparseArray();
    final ArrayMap endValues = new ArrayMap();
}
