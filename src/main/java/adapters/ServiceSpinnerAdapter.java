package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlevia.pay.R;
import com.torlevia.pay.TorleviaApp;

import java.util.ArrayList;

/** The services to filter by: each row a name with the service's image, in the closed spinner and in its list as the flags say. */
public class ServiceSpinnerAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList names;
    private final ArrayList imageUrls;
    private final boolean imageInView;
    private final boolean imageInDropDown;

    public ServiceSpinnerAdapter(Context context, ArrayList names, ArrayList imageUrls, boolean imageInView, boolean imageInDropDown) {
        this.context = context;
        this.names = names;
        this.imageUrls = imageUrls;
        this.imageInView = imageInView;
        this.imageInDropDown = imageInDropDown;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, parent, imageInView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, parent, imageInDropDown);
    }

    private View row(int position, View convertView, ViewGroup parent, boolean withImage) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.service_spinner_item, parent, false);
        ((TextView) row.findViewById(R.id.name)).setText(String.valueOf(names.get(position)));
        ImageView image = row.findViewById(R.id.image);
        image.setVisibility(withImage ? View.VISIBLE : View.GONE);
        if (withImage) {
            Glide.with(context).load(TorleviaApp.identity(String.valueOf(imageUrls.get(position)))).placeholder(R.drawable.ic_info_black_24dp).into(image);
        }
        return row;
    }
}
