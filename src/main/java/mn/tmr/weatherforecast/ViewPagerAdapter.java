package mn.tmr.weatherforecast;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Titles must hold at least NumbOfTabs entries, or getPageTitle fails.
     */
    CharSequence Titles[];
    int NumbOfTabs;

    public ViewPagerAdapter(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabs) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;
    }

    //getItem is to ТабСвайп үед хэрхэн харагдахыг үүстэхэйе гэж байгаа
    @Override
    public Fragment getItem(int position) {
        // Position 0 is CurrentFragment, and every other position gets a fresh OtherFragment, as
        // FragmentStatePagerAdapter expects new instances.
        if (position == 0) {
            // хотын цаг агаар
            return new CurrentFragment();
        } else {
            // Бусад хотууд жагсаалт
            return new OtherFragment();
        }
    }

    //This method return the titles for the Tabs in the Tab Strip

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
