/*
 * Shows FAQ entries in a RecyclerView as numbered questions whose answers can be opened and
 * closed. onCreateViewHolder inflates a row and FaqViewHolder looks up its views once.
 * onBindViewHolder passes the holder to bindHolder, which fills the texts, resets the row to
 * closed and wires the click listeners. Whether a row is open is not stored per item. It lives
 * only in the answer view's visibility, which the click handlers read and setExpanded rewrites, so
 * a rebound or recycled row always comes back closed.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torlevia.pay.R;

import model.FaqItem;

import java.text.MessageFormat;
import java.util.ArrayList;

public class FaqAdapter extends RecyclerView.Adapter {
    private ArrayList faqs;
    private final Activity activity;

    public FaqAdapter(ArrayList faqs, Activity mActivity) {
        this.faqs = faqs;
        activity = mActivity;

    }

    /**
     * Swaps the list reference and redraws every row without diffing, so every row that is shown
     * is rebound and any open answer closes.
     */
    public void setFaqs(ArrayList list) {
        faqs = list;
        notifyDataSetChanged();
    }

    public void bindHolder(final FaqViewHolder holder, int position) {
        // The row is taken from faqs at holder.getAdapterPosition(); the position argument is not used.
        int adapterPosition = holder.getAdapterPosition();
        FaqItem item = (FaqItem) faqs.get(adapterPosition);

        holder.questionView.setText(MessageFormat.format("{0}- {1}", item.getIndex(), item.getQuestion()));
        holder.answerView.setText(item.getAnswer());
        // a holder that showed another question's answer starts collapsed
        setExpanded(false, holder);

        // A tap on the answer text only ever closes the row, while the question text and the icon
        // both toggle it.
        holder.answerView.setOnClickListener(view -> onAnswerClick(holder, view));
        holder.questionView.setOnClickListener(view -> onQuestionClick(holder, view));
        holder.toggleIcon.setOnClickListener(view -> onToggleClick(holder, view));
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflate = LayoutInflater.from(parent.getContext());
        View view = inflate.inflate(R.layout.layout_faq, parent, false);
        return new FaqViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return faqs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FaqViewHolder) holder, position);
    }

    private void onAnswerClick(FaqViewHolder holder, View view) {
        setExpanded(false, holder);
    }

    private void onQuestionClick(FaqViewHolder holder, View view) {
        // The target state is the opposite of the current one: GONE means closed, so the tap opens
        // the row, and any other visibility closes it.
        boolean isExpanded = holder.answerView.getVisibility() == View.GONE;
        setExpanded(isExpanded, holder);
    }

    private void onToggleClick(FaqViewHolder holder, View view) {
        // Same toggle rule as onQuestionClick, so tapping the icon and tapping the question text
        // behave the same.
        boolean isExpanded = holder.answerView.getVisibility() == View.GONE;
        setExpanded(isExpanded, holder);
    }

    /**
     * Opening shows the answer and both dividers and sets the remove icon tinted white. Closing
     * hides all three and sets the add icon.
     */
    private void setExpanded(boolean isExpanded, FaqViewHolder holder) {
        if (isExpanded) {
            holder.toggleIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.remove_24));
            holder.toggleIcon.setColorFilter(ContextCompat.getColor(activity, R.color.colorWhite));
            holder.answerView.setVisibility(View.VISIBLE);
            holder.firstDivider.setVisibility(View.VISIBLE);
            holder.secondDivider.setVisibility(View.VISIBLE);
        } else {
            holder.toggleIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.add_24));
            holder.answerView.setVisibility(View.GONE);
            holder.firstDivider.setVisibility(View.GONE);
            holder.secondDivider.setVisibility(View.GONE);
        }
    }


    /**
     * Caches the row's child views so that binding and the click handlers never search the view
     * tree again.
     */
    public static class FaqViewHolder extends RecyclerView.ViewHolder {

        final TextView questionView;
        final TextView answerView;
        final ImageView toggleIcon;
        final View firstDivider;
        final View secondDivider;
        ConstraintLayout container;

        public FaqViewHolder(View itemView) {
            super(itemView);

            this.container = (ConstraintLayout) itemView.findViewById(R.id.holder);

            questionView = (TextView) itemView.findViewById(R.id.question);
            answerView = (TextView) itemView.findViewById(R.id.answer);

            firstDivider = itemView.findViewById(R.id.view2);
            secondDivider = itemView.findViewById(R.id.view3);

            toggleIcon = (ImageView) itemView.findViewById(R.id.toggle);

        }
    }
}
