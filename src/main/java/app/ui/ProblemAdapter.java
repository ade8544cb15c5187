/*
 * Lists reported problems in a RecyclerView and opens a detail dialog when a row is tapped. Each
 * row shows the description, report date and status. The row's click listener captures the bound
 * ProblemItem and passes it to showProblemDetails. That method inflates a dialog layout, fills
 * seven text fields from the item and wires the OK button to dismiss the dialog. The list is held
 * by reference and nothing here calls notify, so whoever changes the list must tell the adapter.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.torlevia.pay.R;

import model.ProblemItem;

import java.util.ArrayList;

public class ProblemAdapter extends RecyclerView.Adapter {

    private final ArrayList problems;
    private final Activity activity;

    public ProblemAdapter(ArrayList problems, Activity activity) {
        this.problems = problems;
        this.activity = activity;
    }

    public void bindHolder(ProblemViewHolder holder, int position) {
        // The row comes from problems at holder.getAdapterPosition(); the position argument is not used.
        int adapterPosition = holder.getAdapterPosition();
        ProblemItem item = (ProblemItem) this.problems.get(adapterPosition);
        holder.suggestionView.setText(item.getDescription());
        holder.dateView.setText(item.getReportDate());
        holder.replyView.setText(item.getStatus());
        // The listener captures the item object rather than a position, so the dialog shows the
        // report the row displayed when it was bound.
        holder.itemView.setOnClickListener(view -> onDetailsClick(item, view));
    }

    @Override
    public ProblemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflate = LayoutInflater.from(parent.getContext());
        View view = inflate.inflate(R.layout.layout_my_suggestion, parent, false);
        return new ProblemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.problems.size();
    }


    private void onDetailsClick(ProblemItem problem, View v) {
        showProblemDetails(problem);
    }

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    public void showProblemDetails(ProblemItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // The dialog layout is inflated with no parent because the AlertDialog becomes its
        // container once setView is called.
        View dialogView = this.activity.getLayoutInflater().inflate(R.layout.probleam_status, null);
        builder.setView(dialogView);
        // The dialog is created before the fields are filled so that the OK listener below can
        // capture it. It is shown only after every text is set.
        final AlertDialog dialog = builder.create();
        TextView textView = dialogView.findViewById(R.id.description);
        textView.setText(item.getDescription());

        TextView pScreen = dialogView.findViewById(R.id.screen_problem);
        pScreen.setText(item.getScreen());

        TextView version = dialogView.findViewById(R.id.app_version);
        version.setText(item.getAppVersion());

        TextView osType = dialogView.findViewById(R.id.os_type);
        osType.setText(item.getOsType());

        TextView osVer = dialogView.findViewById(R.id.os_ver);
        osVer.setText(item.getOsVersion());

        TextView deviceType = dialogView.findViewById(R.id.device_type);
        deviceType.setText(item.getDeviceType());

        TextView status = dialogView.findViewById(R.id.problem_status);
        status.setText(item.getStatus());


        Button ok = dialogView.findViewById(R.id.okay);
        // The OK button is the only handler wired in the dialog, and it closes the dialog.
        ok.setOnClickListener(v -> ProblemAdapter.dismissDialog(dialog, v));
        dialog.show();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ProblemViewHolder) holder, position);
    }



    /**
     * Uses the same row layout and view ids as SuggestionAdapter. Here replyView shows the
     * problem's status.
     */
    public static class ProblemViewHolder extends RecyclerView.ViewHolder {

        final TextView suggestionView;
        final TextView dateView;
        final TextView replyView;

        public ProblemViewHolder(View itemView) {
            super(itemView);
            suggestionView = (TextView) itemView.findViewById(R.id.my_suggestion);
            dateView = (TextView) itemView.findViewById(R.id.report_date);
            replyView = (TextView) itemView.findViewById(R.id.replay);
        }
    }
}
