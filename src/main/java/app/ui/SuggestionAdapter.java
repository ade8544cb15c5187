/*
 * Shows the user's suggestions in a RecyclerView, each row with the suggestion text, date and
 * reply, and no click handling. The list is held by reference, so its owner must notify the
 * adapter after changing it. Rows reuse the layout and view ids that ProblemAdapter uses.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlevia.pay.R;

import model.SuggestionItem;

import java.util.ArrayList;

public class SuggestionAdapter extends RecyclerView.Adapter {

    private final ArrayList suggestions;

    public SuggestionAdapter(ArrayList suggestions) {
        this.suggestions = suggestions;
    }

    public void bindHolder(SuggestionViewHolder holder, int position) {
        // The row comes from suggestions at holder.getAdapterPosition(); the position argument is not used.
        int adapterPosition = holder.getAdapterPosition();
        SuggestionItem item = (SuggestionItem) this.suggestions.get(adapterPosition);
        holder.suggestionView.setText(item.getSuggestion());
        holder.dateView.setText(item.getDate());
        holder.replyView.setText(item.getReply());
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflate = LayoutInflater.from(parent.getContext());
        // Same layout as ProblemAdapter's rows, so the three view ids below must exist in it.
        View view = inflate.inflate(R.layout.layout_my_suggestion, parent, false);
        return new SuggestionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.suggestions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SuggestionViewHolder) holder, position);
    }



    /**
     * Looks each child view up once per inflated row, and bindHolder then only sets their texts.
     */
    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {

        final TextView suggestionView;
        final TextView dateView;
        final TextView replyView;

        public SuggestionViewHolder(View itemView) {
            super(itemView);
            suggestionView = (TextView) itemView.findViewById(R.id.my_suggestion);
            dateView = (TextView) itemView.findViewById(R.id.report_date);
            replyView = (TextView) itemView.findViewById(R.id.replay);
        }
    }
}
