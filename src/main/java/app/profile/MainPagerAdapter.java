/*
 * Pager adapter that creates a new profile fragment per position: points, personal info, then
 * password change.
 */
package app.profile;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {
    int pageCount;
    public MainPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
               return new PointsFragment();
            case 1:
               return new PersonalInfoFragment();
            case 2:
               return new ChangePasswordFragment();
        }
        // Any position outside 0 to 2 returns null while getCount returns pageCount as given, so
        // the caller's count has to be at most 3.
        return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }


}
