package choices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// Lists saved inputs, each row its title over its value
public class ChoiceAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ChoiceItem> items;

    public ChoiceAdapter(Context context, ArrayList<ChoiceItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(items.get(position).title);
        ((TextView) row.findViewById(android.R.id.text2)).setText(items.get(position).value);
        return row;
    }
}
