/*
 * Supplies the walkthrough pager with one page per OnboardingItem. instantiateItem inflates
 * onboarding_item, fills in the image, title and subtitle, adds the page to the container and
 * returns the view itself as the page's key. isViewFromObject relies on that key being the view,
 * and destroyItem removes the same view when the pager drops the page. When the language is
 * Arabic, each page is flipped on its Y axis.
 */
package onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.torlevia.pay.R;

import java.util.ArrayList;

import utils.LanguageHelper;

// Shows each OnboardingItem as a page of the walkthrough pager
public class OnboardingPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<OnboardingItem> items;

    public OnboardingPagerAdapter(Context context, ArrayList<OnboardingItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Matches only the page view itself, because instantiateItem returns the view as its key
        // object.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated with attachToRoot false and then added by hand below; instantiateItem must add
        // the page to the container itself.
        View page = LayoutInflater.from(context).inflate(R.layout.onboarding_item, container, false);
        OnboardingItem item = items.get(position);
        ((ImageView) page.findViewById(R.id.onboarding_image)).setImageResource(item.getImageId());
        ((TextView) page.findViewById(R.id.onboarding_title)).setText(item.getTitle());
        ((TextView) page.findViewById(R.id.onboarding_subtitle)).setText(item.getSubtitle());
        if (LanguageHelper.getLanguage().equals("ar")) {
            // the pager is mirrored for right-to-left paging; the page is mirrored back to read
            page.setRotationY(180);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
