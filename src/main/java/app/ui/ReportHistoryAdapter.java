/*
 * Shows a history of service reports, each with service name, number, date, amount, status and a
 * service image, and opens a detail dialog on tap. Colour and status text come from the status
 * string. The literal "null" means pending (orange), "false" means not resolved (red), and
 * anything else means resolved (green). When the static HistoryReportsActivity.reportNumber
 * matches a bound row, that row blinks for five seconds under a CountDownTimer kept in the
 * container's tag, which the next bind of the same holder cancels. insertRange and removeRange let
 * the list's owner announce bulk changes.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torlevia.pay.TorleviaApp;
import com.torlevia.pay.HistoryReportsActivity;
import com.torlevia.pay.R;
import com.torlevia.pay.views.AppTextView;

import com.bumptech.glide.Glide;
import model.ReportItem;
import transform.CircleTransform;

import java.util.ArrayList;

public class ReportHistoryAdapter extends RecyclerView.Adapter implements AdapterView.OnItemSelectedListener {

    private final ArrayList reports;
    private final Activity activity;


    public ReportHistoryAdapter(ArrayList reports, Activity activity) {
        this.reports = reports;
        this.activity = activity;
    }

    public void bindHolder(ReportViewHolder holder, int position) {
        // The row is taken from reports at the holder's adapter position; the position argument is not used.
        int adapterPosition = holder.getAdapterPosition();
        ReportItem item = (ReportItem) this.reports.get(adapterPosition);
        // a blink started for the report this holder showed before stops here
        if (holder.container.getTag() instanceof CountDownTimer)
            ((CountDownTimer) holder.container.getTag()).cancel();
        // The status is compared with the text "null", not with a null reference. equals is called
        // on the status itself, so getStatus must return a non-null string.
        if (item.getStatus().equals("null")) {
            holder.container.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.open_orange));

        } else if (java.util.Objects.equals(item.getStatus(), "false")) {
            holder.container.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.open_red));
        } else {
            holder.container.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.open_green));
        }

        Log.e("report_number", item.getReportNumber());
        // The static field is cleared before the timer starts, so only the first bind that matches
        // blinks. Scrolling the same report back into view later does not restart the blink.
        if (HistoryReportsActivity.reportNumber != null && HistoryReportsActivity.reportNumber.equalsIgnoreCase(item.getReportNumber())) {
            HistoryReportsActivity.reportNumber = null;
            // Blink the row of the highlighted report for a few seconds
            CountDownTimer cTimer = new CountDownTimer(5000, 700) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // No background means the previous tick turned the row off, so this tick turns
                    // the status colour back on.
                    if (holder.container.getBackground() == null) {
                        if (item.getStatus().equals("null")) {
                            holder.container.setBackgroundColor(ContextCompat.getColor(ReportHistoryAdapter.this.activity, R.color.open_orange));
                        } else if (java.util.Objects.equals(item.getStatus(), "false")) {
                            holder.container.setBackgroundColor(ContextCompat.getColor(ReportHistoryAdapter.this.activity, R.color.open_red));
                        } else {
                            holder.container.setBackgroundColor(ContextCompat.getColor(ReportHistoryAdapter.this.activity, R.color.open_green));
                        }
                    } else {
                        if (item.getStatus().equals("null")) {

                        } else if (java.util.Objects.equals(item.getStatus(), "false")) {

                        } else {
                        }
                        // Removing the background is the off phase of the blink, for every status.
                        holder.container.setBackground(null);
                    }
                }

                @Override
                public void onFinish() {
                    if (item.getStatus().equals("null")) {
                        holder.container.setBackgroundColor(ContextCompat.getColor(ReportHistoryAdapter.this.activity, R.color.open_orange));
                    } else if (java.util.Objects.equals(item.getStatus(), "false")) {
                        holder.container.setBackgroundColor(ContextCompat.getColor(ReportHistoryAdapter.this.activity, R.color.open_red));
                    } else {
                        holder.container.setBackgroundColor(ContextCompat.getColor(ReportHistoryAdapter.this.activity, R.color.open_green));
                    }
                }
            };
            // The tag lets bindHolder cancel this timer. Without that, a recycled holder would
            // keep being repainted with the old report's colour, because the timer captured both
            // the holder and the item.
            holder.container.setTag(cTimer);
            cTimer.start();
        }
        holder.serviceView.setText(item.getServiceName());
        holder.numberView.setText(String.format("# %s", item.getReportNumber()));
        holder.dateView.setText(String.format("%s %s", item.getDate(), item.getTime()));
        holder.amountView.setText(TorleviaApp.formatAmount(item.getAmount()));

        if (item.getStatus().equals("null")) {
            holder.statusView.setText(this.activity.getString(R.string.pending));
        } else if (java.util.Objects.equals(item.getStatus(), "false")) {
            holder.statusView.setText(this.activity.getString(R.string.not_resolved));
        } else {
            holder.statusView.setText(this.activity.getString(R.string.resolved));
        }

        {
            // Glide loads the service image from an address built from the service id and passed
            // through identity. It shows the info placeholder until the image arrives and crops it
            // to a circle with CircleTransform.
            Glide.with(holder.imageView.getContext()).load(TorleviaApp.identity(  "https://app.wallet.example/API/do/Image?Type=service&ID=" + item.getServiceId()   ))
                    .placeholder(R.drawable.ic_info_black_24dp)
                    .transform(new CircleTransform(holder.imageView.getContext()))
                    .into(holder.imageView);

        }

        // The listener goes on the container rather than itemView and captures the item, so the
        // dialog shows the report that was bound here.
        holder.container.setOnClickListener(view -> onDetailsClick(item, view));
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflate = LayoutInflater.from(parent.getContext());
        View view = inflate.inflate(R.layout.layout_history_item, parent, false);
        return new ReportViewHolder(view);
    }


    public void showReportDetails(ReportItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Inflated with no parent, since the AlertDialog hosts the view once setView is called.
        View dialogView = this.activity.getLayoutInflater().inflate(R.layout.report_tranaction_status, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        TextView textView = dialogView.findViewById(R.id.description);
        textView.setText(item.getDescription());

        TextView date = dialogView.findViewById(R.id.report_date);
        date.setText(String.format("%s %s", item.getReportDate(), item.getReportTime()));

        TextView rNo = dialogView.findViewById(R.id.report_number);
        rNo.setText(item.getReportNumber());


        TextView status = dialogView.findViewById(R.id.report_status);
        if (item.getStatus().equals("null")) {
            status.setText(this.activity.getString(R.string.pending));
        } else if (java.util.Objects.equals(item.getStatus(), "false")) {
            status.setText(this.activity.getString(R.string.not_resolved));
        } else {
            status.setText(this.activity.getString(R.string.resolved));
        }


        TextView response = dialogView.findViewById(R.id.report_response);

        // When the response is the text "null", the field keeps whatever the layout defines.
        // getResponse must be non-null for the equals call to work.
        if (!item.getResponse().equals("null")) {
            response.setText(item.getResponse());
        }


        Button button = dialogView.findViewById(R.id.ok);
        button.setOnClickListener(v -> ReportHistoryAdapter.dismissDialog(dialog, v));

        dialog.show();
    }

    // Rows start to end (exclusive) were appended to the list
    public void insertRange(int start, int end) {
        // Example: after rows 20 to 29 are appended, insertRange(20, 30) reports 10 insertions
        // starting at 20.
        notifyItemRangeInserted(start, end - start);
    }

    // The first count rows are about to leave the list
    public void removeRange(int start, int count) {
        // Example: removeRange(0, 10) reports that rows 0 to 9 were removed.
        notifyItemRangeRemoved(start, count);
    }

    @Override
    public int getItemCount() {
        return this.reports.size();
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        // Assumes the first child of the AdapterView is a TextView.
        TextView selectedText = (TextView) parent.getChildAt(0);
        // Paints the shown selection text white each time a selection is made.
        selectedText.setTextColor(Color.WHITE);
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {
    }

    private void onDetailsClick(ReportItem report, View v) {
        showReportDetails(report);
    }

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ReportViewHolder) holder, position);
    }


    /**
     * The container carries the status background, the click listener and, while a blink runs, the
     * CountDownTimer in its tag.
     */
    public static class ReportViewHolder extends RecyclerView.ViewHolder {

        final AppTextView serviceView;
        final AppTextView dateView;
        final AppTextView numberView;
        final AppTextView amountView;
        final AppTextView statusView;
        final ImageView imageView;
        ConstraintLayout container;
        public ReportViewHolder(View itemView) {
            super(itemView);

            this.container = (ConstraintLayout) itemView.findViewById(R.id.holder);

            serviceView = (AppTextView) itemView.findViewById(R.id.service);

            dateView = (AppTextView) itemView.findViewById(R.id.date);

            numberView = (AppTextView) itemView.findViewById(R.id.num);
            amountView = (AppTextView) itemView.findViewById(R.id.amount);
            statusView = (AppTextView) itemView.findViewById(R.id.status);
            imageView = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
