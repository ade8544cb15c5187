/*
 * Registers data binding for one layout, mapping the service details layout to an internal
 * constant. It chains to the base adapters mapper through collectDependencies.
 */
package com.torlevia.pay;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYSERVICEDETAILS = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    // Layout resource ID to internal constant; the lookup holds this single entry.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torlevia.pay.R.layout.activity_service_details, LAYOUT_ACTIVITYSERVICEDETAILS);
  }

  @Override
  public List collectDependencies() {
    ArrayList result = new ArrayList(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

}
