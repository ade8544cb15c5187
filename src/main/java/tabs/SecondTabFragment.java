/*
 * Fills a list tab with the user's suggestions: it names the GetSuggestions endpoint, maps each
 * entry's Suggestion, Date and Reply fields into a SuggestionItem in that order, and shows the
 * items through a SuggestionAdapter.
 */
package tabs;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;

import app.ui.SuggestionAdapter;
import model.SuggestionItem;

/** The suggestions the user sent. */
public class SecondTabFragment extends ListTabFragment {

    @Override
    String endpoint() {
        return "Disputes/do/GetSuggestions";
    }

    @Override
    Object item(JSONObject sent) throws Exception {
        return new SuggestionItem(sent.getString("Suggestion"), sent.getString("Date"), sent.getString("Reply"));
    }

    @Override
    RecyclerView.Adapter adapter(ArrayList items) {
        return new SuggestionAdapter(items);
    }
}
