/*
 * Backs a list view with CurrencyRate entries: the row count and order are those of the list
 * passed in, and each row shows one rate's name, rate, and date and time, with its image loaded
 * through Glide. The adapter keeps the caller's list itself, so changes to that list appear after
 * the list view is told to refresh.
 */
package currency;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlevia.pay.R;

import java.util.ArrayList;

/** The currencies' rates: image, name, rate and when it was set. */
public class CurrencyAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<CurrencyRate> rates;

    public CurrencyAdapter(Context context, ArrayList<CurrencyRate> rates) {
        this.context = context;
        this.rates = rates;
    }

    @Override
    public int getCount() {
        return rates.size();
    }

    @Override
    public Object getItem(int position) {
        return rates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the order of the rates
        // list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one; otherwise it inflates currency_item
        // without attaching it, because the list view attaches the returned row itself.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.currency_item, parent, false);
        CurrencyRate rate = rates.get(position);
        ((TextView) row.findViewById(R.id.name)).setText(rate.name);
        ((TextView) row.findViewById(R.id.rate)).setText(rate.rate);
        ((TextView) row.findViewById(R.id.date)).setText(rate.date + " " + rate.time);
        // The placeholder icon shows until rate.image has loaded into the row's image view.
        Glide.with(context).load(rate.image).placeholder(R.drawable.ic_monetization_on_black_24dp).into((ImageView) row.findViewById(R.id.image));
        return row;
    }
}
