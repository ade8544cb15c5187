package cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlevia.pay.R;

import java.util.ArrayList;

/** The saved cards as rows of the cards screen: image, name, number and expiry. */
public class CardAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList cards;

    public CardAdapter(Context context, ArrayList cards) {
        this.context = context;
        this.cards = cards;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.saved_card_item, parent, false);
        CardData card = (CardData) cards.get(position);
        ((ImageView) row.findViewById(R.id.image)).setImageResource(card.imageId);
        ((TextView) row.findViewById(R.id.name)).setText(card.name);
        ((TextView) row.findViewById(R.id.pan)).setText(card.pan);
        ((TextView) row.findViewById(R.id.ex)).setText(card.expiry);
        return row;
    }
}
