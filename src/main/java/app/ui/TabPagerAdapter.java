/*
 * Supplies the two pages of a ViewPager2: position 0 gets a new FirstTabFragment and every other
 * position a new SecondTabFragment.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import tabs.FirstTabFragment;
import tabs.SecondTabFragment;

public class TabPagerAdapter extends FragmentStateAdapter {

    private static final int PAGE_COUNT = 2;


    public TabPagerAdapter(FragmentActivity fa) {
        super(fa);
    }

    @Override
    public Fragment createFragment(int position) {
        // Each call returns a fresh fragment, and FragmentStateAdapter keeps and restores the
        // instances it creates.
        return position == 0 ? new FirstTabFragment() : new SecondTabFragment();
    }

    @Override
    public int getItemCount() {
        return PAGE_COUNT;
    }


}
