package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlevia.pay.R;

import java.util.ArrayList;

/** Label and value rows, from two parallel lists. */
public class InfoListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList labels;
    private final ArrayList values;

    public InfoListAdapter(Context context, ArrayList labels, ArrayList values) {
        this.context = context;
        this.labels = labels;
        this.values = values;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.info_item, parent, false);
        ((TextView) row.findViewById(R.id.label)).setText(String.valueOf(labels.get(position)));
        ((TextView) row.findViewById(R.id.value)).setText(String.valueOf(values.get(position)));
        return row;
    }
}
