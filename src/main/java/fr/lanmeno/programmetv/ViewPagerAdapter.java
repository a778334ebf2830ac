/*
 * Hands MainActivity's pager four pages, building a new fragment each time a position is asked
 * for; getCount sets how many positions the pager uses.
 */
package fr.lanmeno.programmetv;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The four pages of MainActivity, in the order of the bottom navigation items.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new Fragment_now();
            case 1:
                return new Fragment_soir();
            case 2:
                return new Fragment_2soir();
            // Position 3, and any other outside 0 to 2, gets Fragment_chaines.
            default:
                return new Fragment_chaines();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
