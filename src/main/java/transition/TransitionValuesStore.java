package transition;

import android.util.SparseArray;

/**
 * Groups the start and end value collections with the lookups keyed by id. Each one starts empty
 * and is never reassigned.
 */
class TransitionValuesStore {

    final m0.a_2 startValues = new m0.a_2();
    final SparseArray idValues = new SparseArray();
    final m0.d_2 itemIdValues = new m0.d_2();
    final m0.a_2 endValues = new m0.a_2();
}
