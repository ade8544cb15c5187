package cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlevia.pay.R;

import java.util.ArrayList;

import model.CardData;

/** The saved cards in the checkout's slider; each item is a card view that reports clicks and long clicks. */
public class CardSliderAdapter extends RecyclerView.Adapter<CardSliderAdapter.CardHolder> {
    private final ArrayList cards = new ArrayList();
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;

    public CardSliderAdapter(ArrayList cards, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.cards.addAll(cards);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    public void reset() {
        cards.clear();
        notifyDataSetChanged();
    }

    public void updateCards(ArrayList newCards) {
        cards.clear();
        cards.addAll(newCards);
        notifyDataSetChanged();
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_slider_card, parent, false);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        CardData card = (CardData) cards.get(position);
        holder.image.setImageResource(card.imageResId);
        holder.pan.setText(card.maskedPan);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView pan;

        CardHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            pan = view.findViewById(R.id.pan);
        }
    }
}
