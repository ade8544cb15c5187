/*
 * A template for tabs that list the user's own submissions: a subclass names the endpoint,
 * converts one JSON entry into an item and supplies the adapter. onCreateView inflates a
 * RecyclerView, binds the adapter to the items list and posts an authenticated request with the
 * current language. On success, each element of the Infos array becomes an item and the adapter is
 * refreshed. On failure, a connection error toast is shown if the fragment still has a context.
 */
package tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.torlevia.pay.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import helpers.ApiClient;
import toast.ToastHelper;
import utils.LanguageHelper;

/** A tab that lists what the user sent, as the server keeps it. */
abstract class ListTabFragment extends Fragment {
    /**
     * The adapter receives this same list, so adding to it and then notifying is how results reach
     * the screen.
     */
    private final ArrayList items = new ArrayList();

    abstract String endpoint();

    abstract Object item(JSONObject sent) throws Exception;

    abstract RecyclerView.Adapter adapter(ArrayList items);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.Adapter adapter = adapter(items);
        list.setAdapter(adapter);
        try {
            // JSONObject.put declares a JSONException, which is why the request is built inside
            // this outer try.
            ApiClient.request(true, endpoint(), new JSONObject().put("Lang", LanguageHelper.getLanguage()), requireContext(), new ApiClient.ApiCallback2() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONArray infos = response.getJSONArray("Infos");
                        for (int i = 0; i < infos.length(); i++) {
                            items.add(item(infos.getJSONObject(i)));
                        }
                        // Runs once, after the whole array has been added; an exception partway
                        // through the array skips this call.
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // The response can arrive after the fragment is detached, when getContext
                    // returns null; in that case no toast is shown.
                    if (getContext() != null) {
                        ToastHelper.makeToast(getContext(), getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
