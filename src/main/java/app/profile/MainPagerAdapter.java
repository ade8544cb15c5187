package app.profile;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m_2;
import androidx.fragment.app.t_2;

public class MainPagerAdapter extends t_2 {
    int pageCount;
    public MainPagerAdapter(m_2 fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment s(int position) {
        switch (position) {
            case 0:
               return new PointsFragment();
            case 1:
               return new PersonalInfoFragment();
            case 2:
               return new ChangePasswordFragment();
        }
        return null;
    }

    @Override
    public int d() {
        return pageCount;
    }


}
