package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

/**
 * Stand-in for data binding's base adapters mapper (databinding-adapters is not served here): it
 * maps no layout of its own.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}
