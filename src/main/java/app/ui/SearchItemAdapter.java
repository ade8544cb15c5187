/*
 * Suggests saved cards in a dropdown, filtered by the digits of the card number typed so far. It
 * uses the same two-list scheme as NumberSearchAdapter. allItems is a fixed copy that filtering
 * searches, and visibleItems is rewritten by publishResults and read by getCount, getItem and
 * getView. Picking a suggestion puts the card number into the input with its spaces removed.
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

import cards.CardData;

import java.util.ArrayList;
import java.util.List;

public class SearchItemAdapter extends ArrayAdapter {
    private final Context context;
    private final int layoutResource;
    private final List visibleItems;
    private final List allItems;


    /**
     * Both lists are new copies of objects, so later edits to the caller's list are not seen.
     */
    public SearchItemAdapter(Context context, int layoutResource, ArrayList objects) {
        super(context, layoutResource, objects);
        this.context = context;
        this.layoutResource = layoutResource;
        this.visibleItems = new ArrayList(objects);
        this.allItems = new ArrayList(objects);
    }

    @Override
    public CardData getItem(int position) {
        return (CardData) visibleItems.get(position);
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                // Example: a stored number "1234 5678 9012 3456" fills the input with
                // "1234567890123456".
                return ((CardData) resultValue).pan.replace(" ", "");
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults oReturn = new FilterResults();
                final List results = new ArrayList();
                if (constraint != null) {
                    for (Object object : allItems) {
                        // Spaces are stripped from both the stored number and the typed text, so
                        // "5678 90" matches "1234 5678 9012 3456".
                        if (((CardData) object).pan.replace(" ", "").contains(constraint.toString().replaceAll(" ", ""))) {
                            results.add(object);
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Cleared first, then filled with the matches, refilled with the whole list when
                // the constraint is null, or left empty when nothing matches.
                visibleItems.clear();

                if (results != null && results.count > 0) {
                    List<?> result = (List<?>) results.values;
                    for (Object object : result) {
                        if (object instanceof CardData) {
                            visibleItems.add((CardData) object);
                        }
                    }
                    notifyDataSetChanged();
                } else if (constraint == null) {
                    visibleItems.addAll(allItems);
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they follow the filtered order rather than the card.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                // The cast needs the context to be an Activity. Any exception here is printed, and
                // convertView is returned as it stands.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(this.layoutResource, parent, false);
            }

            CardData p = getItem(position);

            // Looks up R.id.text, so the layout passed to the constructor must contain a view with
            // that id.
            TextView textView = convertView.findViewById(R.id.text);
            // Two lines per row: the card number as stored, then the name and expiry separated by
            // a space.
            textView.setText(p.pan + "\n" + p.name + " " + p.expiry);
            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.white_corners));
            textView.setTextColor(Color.WHITE);
        } catch (Exception e) { e.printStackTrace(); }

        return convertView;
    }
}
