/*
 * Binds a list of Transaction records into RecyclerView rows that show service name, number, date
 * and time, formatted amount, status text and a circular icon loaded with Glide. Tapping a row
 * packs the record into a JSON object and opens ResultActivity with it. Long-pressing a row shows
 * a popup menu whose report entry passes the row position to the ActionCallback. The caller owns
 * the list and changes it itself: addRange and removeRange only send notifications, while
 * removeItem both removes and notifies. The container of the first row ever bound is kept for
 * getFirstItemView.
 */
package history;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ActionCallback;

import com.torlevia.pay.TorleviaApp;
import com.torlevia.pay.R;
import com.torlevia.pay.ResultActivity;
import com.torlevia.pay.views.AppTextView;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import transform.CircleTransform;

public class HistoryAdapter extends RecyclerView.Adapter implements AdapterView.OnItemSelectedListener {

    /**
     * Asks the package manager for the package's info and returns true unless
     * NameNotFoundException is thrown. API 33 and newer must pass flags through PackageInfoFlags,
     * and older versions use the int overload. Only the not-found case is caught, so any other
     * exception reaches the caller.
     */
    public static boolean isPackageInstalled(Activity activity, String packageName) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Api 33 or Newer
                activity.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
            } else {
                activity.getPackageManager().getPackageInfo(packageName, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Shared with the caller and not copied. bindItem casts every element to Transaction, so an
     * element of any other type throws ClassCastException when its row is bound.
     */
    private final ArrayList items;
    /**
     * Set once, from the first holder that bindItem fills, and never cleared in this class.
     */
    private View firstItemView;
    private final Activity activity;
    private final ActionCallback actionCallback;

    public HistoryAdapter(ArrayList items, Activity activity, ActionCallback actionCallback) {
        super();
        this.items = items;
        this.activity = activity;
        this.actionCallback = actionCallback;
    }

    /**
     * The menu is anchored to the row container. Returning true marks the long press as consumed,
     * so no ordinary click follows it. The position is the one captured when the row was bound.
     */
    private boolean showPopupMenu(final HistoryViewHolder holder, final int position, final View view) {
        PopupMenu popup = new PopupMenu(activity, holder.container);
        popup.inflate(R.menu.history_popup_menu);

        popup.setOnMenuItemClickListener(item -> onPopupItemClicked(position, item));

        popup.show();
        return true;
    }

    /**
     * Each put is inside one try block. If item.infos is not valid JSON text, the Infos key is
     * missing, the error is printed, and the screen still opens with Message through Status
     * already filled.
     */
    private void openResultScreen(final Transaction item, final View view) {
        JSONObject response = new JSONObject();
        try {
            response.put("Message", item.message);
            response.put("Code", item.code);
            response.put("TransNum", item.transNum);
            response.put("ServiceID", item.serviceId);
            response.put("Date", item.date);
            response.put("Time", item.time);
            response.put("Status", item.status);
            response.put("Infos", new JSONObject(item.infos));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(activity, ResultActivity.class);
        intent.putExtra("GoNoInquery", true);
        intent.putExtra("BackToHome", false);
        intent.putExtra("response", response.toString());
        intent.putExtra("name", item.serviceName);
        intent.putExtra("code", item.serviceName);
        intent.putExtra("image", item.imageUrl);
        activity.startActivity(intent);
    }

    // Rows start to end (exclusive) were appended to the list
    public void addRange(int start, int end) {
        // The count is end minus start. For example, start 20 and end 30 announce 10 new rows at
        // positions 20 to 29.
        notifyItemRangeInserted(start, end - start);
    }

    // The first count rows are about to leave the list
    public void removeRange(int start, int count) {
        notifyItemRangeRemoved(start, count);
    }

    /**
     * The list is changed before RecyclerView is told, so getItemCount already matches when the
     * removal is handled.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public View getFirstItemView() {
        return firstItemView;
    }

    /**
     * The record is read at holder.getAdapterPosition() rather than the position argument, which
     * is kept only for the popup. Both listeners are set again on every bind, so a recycled holder
     * acts on the record it now shows.
     */
    public void bindItem(final HistoryViewHolder holder, final int position) {
        final Transaction item = (Transaction) items.get(holder.getAdapterPosition());
        holder.serviceText.setText(item.serviceName);
        holder.numText.setText(String.format("# %s", item.transNum));
        holder.dateText.setText(String.format("%s %s", item.date, item.time));
        holder.amountText.setText(TorleviaApp.formatAmount(item.amount));
        holder.statusText.setText(item.statusText);

        // The URL goes through TorleviaApp.identity before loading. The placeholder shows until
        // the load finishes, and CircleTransform crops the result to a circle.
        Glide.with(holder.iconImage.getContext())
                .load(TorleviaApp.identity(item.imageUrl))
                .placeholder(R.drawable.ic_info_black_24dp)
                .transform(new CircleTransform(holder.iconImage.getContext()))
                .into(holder.iconImage);

        holder.container.setOnClickListener((v) -> openResultScreen(item, v));

        holder.container.setOnLongClickListener((v) -> showPopupMenu(holder, position, v));
        // Only the first holder ever bound is remembered. Later binds leave it unchanged.
        if (firstItemView == null) {
            firstItemView = holder.container;
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.layout_history_item, viewGroup, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((HistoryViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Colours the selecting AdapterView's first child white. That child must be a TextView or the
     * cast throws.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Only the report item triggers the callback, but every item returns true, so the menu treats
     * every click as handled.
     */
    private boolean onPopupItemClicked(final int position, MenuItem item) {
        if (item.getItemId() == R.id.report) {
            actionCallback.onItemAction(position);
        }
        return true;
    }

    /**
     * Looks up the row's views once, when the holder is created, so bindItem does not search the
     * layout on each bind. An id missing from layout_history_item leaves its field null.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        final AppTextView dateText;
        final AppTextView numText;
        final AppTextView amountText;
        final AppTextView statusText;
        final AppTextView serviceText;
        ConstraintLayout container;
        final ImageView iconImage;

        public HistoryViewHolder(View rowView) {
            super(rowView);
            container = rowView.findViewById(R.id.holder);
            serviceText = rowView.findViewById(R.id.service);
            dateText = rowView.findViewById(R.id.date);
            numText = rowView.findViewById(R.id.num);
            amountText = rowView.findViewById(R.id.amount);
            statusText = rowView.findViewById(R.id.status);
            iconImage = rowView.findViewById(R.id.image);
        }
    }
}
