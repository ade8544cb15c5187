package fields;

import android.content.Context;

import java.util.ArrayList;

import adapters.InfoListAdapter;

/** The fields of a payment, name and value, as the checkout lists them. */
public class CheckOutFieldAdapter extends InfoListAdapter {

    public CheckOutFieldAdapter(Context context, ArrayList names, ArrayList values) {
        super(context, names, values);
    }
}
