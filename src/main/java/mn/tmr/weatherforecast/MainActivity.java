/*
 * Shows the main screen: a pager whose two pages and titles ViewPagerAdapter builds from the tab
 * title array.
 */
package mn.tmr.weatherforecast;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, or the pager lookup would find nothing.
        setContentView(R.layout.activity_main);

        // Tab 0: хотын цаг агаар, tab 1: бусад хотууд
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), getResources().getTextArray(R.array.tabs), 2));
    }
}
