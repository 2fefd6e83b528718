package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.IntroPageFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm, 1);
    }

    @Override
    public Fragment getItem(int position) {
        return IntroPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return 4;
    }

}
