/*
 * Backs a dropdown of contacts that narrows as the user types digits of a phone number. The
 * Filter's performFiltering matches against the fixed allItems list, and publishResults rewrites
 * visibleItems. getCount, getItem and getView then read visibleItems. convertResultToString
 * decides the text that goes into the input when a suggestion is picked, splitting the number into
 * groups of four.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlevia.pay.R;

import model.ContactEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterable adapter over ContactEntry items, matched on getPhone(). allItems is the fixed source
 * for filtering; visibleItems is what getCount and getItem expose.
 */
public class NumberSearchAdapter extends ArrayAdapter {
    private final Context context;
    private final int layoutResource;
    private final List visibleItems;
    private final List allItems;

    /**
     * Both lists are new copies of objects, so later changes to the caller's list never reach
     * filtering or display.
     */
    public NumberSearchAdapter(Context context, int layoutResource, List objects) {
        super(context, layoutResource, objects);
        this.context = context;
        this.layoutResource = layoutResource;
        this.visibleItems = new ArrayList(objects);
        this.allItems = new ArrayList(objects);
    }

    @Override
    public ContactEntry getItem(int position) {
        return (ContactEntry) this.visibleItems.get(position);
    }

    @Override
    public int getCount() {
        return this.visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                // Example: "0123456789" gives "0123 4567 89" and "012345" gives "0123 45". Fewer
                // than four characters come back unchanged. With exactly eight characters the
                // third part is empty, so the result ends in a space. If anything in the block
                // throws, the raw number is returned.
                String num = ((ContactEntry) resultValue).getPhone();
                // Group the number in blocks of four digits
                try {
                    String firstPart;
                    if (num.length() >= 8) {
                        firstPart = num.substring(0, 4);
                        String secondPart = num.substring(4, 8);
                        String thirdPart = num.substring(8);
                        return firstPart + " " + secondPart + " " + thirdPart;
                    } else if (num.length() >= 4) {
                        firstPart = num.substring(0, 4);
                        String secondPart = num.substring(4);
                        return firstPart + " " + secondPart;
                    } else {
                        return num;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return num;
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                List results = new ArrayList();
                // A null constraint leaves values null and count 0, which publishResults treats as
                // a request to show the whole list. Spaces are stripped from the constraint only,
                // so typing "0123 45" matches a stored "012345".
                if (constraint != null) {

                    for (Object num : allItems) {
                        if (((ContactEntry) num).getPhone().contains(constraint.toString().replaceAll(" ", ""))) {
                            results.add(num);
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // visibleItems is always cleared first, giving three outcomes. With matches it
                // holds only those matches. With a null constraint it gets the full list back.
                // With a non-null constraint and no match it stays empty.
                visibleItems.clear();
                if (results != null && results.count > 0) {
                    List<?> result = (List<?>) results.values;
                    for (Object object : result) {
                        if (object instanceof ContactEntry) {
                            visibleItems.add((ContactEntry) object);
                        }
                    }
                    notifyDataSetChanged();
                } else if (constraint == null) {
                    // no filter, add entire original list back in
                    visibleItems.addAll(allItems);
                    // The reset path uses notifyDataSetInvalidated, which makes the dropdown
                    // rebuild its views. The other two paths only notify a change.
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id points to a different contact after each filter
        // pass.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                // The cast needs the constructor's context to be an Activity. Any exception in
                // this block is printed, and convertView is returned as it stands.
                LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                convertView = inflater.inflate(this.layoutResource, parent, false);
            }
            ContactEntry p = this.getItem(position);
            TextView textView = convertView.findViewById(android.R.id.text1);
            // Each row reads name, a dash, then the phone number as stored, e.g. "Home -
            // 0123456789". It is shown as white text on the white_corners colour.
            textView.setText(p.getName() + " - " + p.getPhone());
            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.white_corners));
            textView.setTextColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
