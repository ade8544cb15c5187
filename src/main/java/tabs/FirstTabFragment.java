/*
 * Fills a list tab with the user's problem reports: it names the GetProblems endpoint, turns each
 * response entry into a ProblemItem, and shows the items through a ProblemAdapter.
 */
package tabs;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;

import app.ui.ProblemAdapter;
import model.ProblemItem;

/** The problems the user reported. */
public class FirstTabFragment extends ListTabFragment {

    @Override
    String endpoint() {
        return "Disputes/do/GetProblems";
    }

    @Override
    Object item(JSONObject sent) throws Exception {
        // If any of the eight keys is missing, getString throws a JSONException, and
        // ListTabFragment's onSuccess catches it.
        return new ProblemItem(sent.getString("Description"), sent.getString("Screen"), sent.getString("AppVersion"), sent.getString("OsType"),
                sent.getString("OsVersion"), sent.getString("DeviceType"), sent.getString("Date"), sent.getString("State"));
    }

    @Override
    RecyclerView.Adapter adapter(ArrayList items) {
        return new ProblemAdapter(items, requireActivity());
    }
}
