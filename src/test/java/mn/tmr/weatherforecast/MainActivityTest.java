/*
 * Drives the whole app through its UI under Robolectric. Each test builds MainActivity afresh with
 * start(), lets background work settle through Launch's waitFor, then reads views, list rows, the
 * popup and toasts and compares them with the text the feed should yield. start() sets the fields
 * that list(), text() and the assertions read, so every test must call it first. waitFor returns
 * quietly when its time runs out, so the assertions after it are what report a fetch that never
 * finished.
 */
package mn.tmr.weatherforecast;

import static mn.tmr.weatherforecast.Launch.line;
import static mn.tmr.weatherforecast.Launch.rows;
import static mn.tmr.weatherforecast.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app's features, each run from MainActivity's start, against the stand-in's stubs/weather.json. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Null until start() runs, so list() and text() only work after it.
     */
    MainActivity activity;
    ViewPager pager;

    ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // pager and its pages' views exist when it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pager = (ViewPager) activity.findViewById(R.id.pager);
        // The controller is returned so a test can drive later lifecycle steps, as the
        // failed-fetch test does with pause and resume.
        return controller;
    }

    ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    String text(int id) {
        // Throws if the id is missing from the current layout or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the first refresh of tab 0 has filled its week list. */
    void waitForCurrentWeek() throws InterruptedException {
        // Only the adapter's presence is checked; callers count or read the rows themselves.
        waitFor(() -> list(R.id.list_current_week).getAdapter() != null);
    }

    @Test
    public void startShowsTheCityTabAndTheOtherCitiesTab() {
        start();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Хотын цаг агаар", pager.getAdapter().getPageTitle(0));
        assertEquals("Бусад хотууд", pager.getAdapter().getPageTitle(1));
        // instantiateItem returns the fragment for that position, so these checks confirm that
        // page 0 and page 1 hold different fragment types.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof CurrentFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof OtherFragment);
    }

    @Test
    public void savedCityTabShowsTheDefaultCityAndItsWeek() throws InterruptedException {
        start();
        // Only the week list is waited for, so the header fields asserted next must already be
        // filled when the list gets its adapter.
        waitForCurrentWeek();
        assertEquals("Улаанбаатар | Цэлмэг, 2026-12-17 14:00 | -18 ℃ | ☀", line(activity.getWindow().getDecorView(),
                R.id.city_field, R.id.details_field, R.id.current_temperature_field, R.id.weather_icon));
        List<String> week = rows(list(R.id.list_current_week),
                R.id.week_date, R.id.row_icon, R.id.week_detail, R.id.week_low, R.id.week_high);
        // Only the first three rows are checked: the first two carry day words and the third shows
        // its date.
        assertEquals(5, week.size());
        assertEquals("Маргааш | ☀ | Цэлмэг | -27º | -16º", week.get(0));
        assertEquals("Нөгөөдөр | ☁ | Үүлэрхэг | -25º | -14º", week.get(1));
        assertEquals("2026-12-20 | ❄ | Цас | -24º | -12º", week.get(2));
    }

    @Test
    public void refreshReadsTheSavedCityAgainAndHidesTheButtonMeanwhile() throws InterruptedException {
        start();
        waitForCurrentWeek();
        // Saving a different city and province before the tap makes the refresh visible, because
        // the header changes only if the saved choice is read again.
        new CityPreference(activity).setCity(358, 21);
        activity.findViewById(R.id.btn_refresh).performClick();
        // Checked right after the click with no looper idle, so the button must hide and the
        // spinner show inside the click itself.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_refresh).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());

        // Waits on the new town name; the button's return to visible is asserted only after that.
        waitFor(() -> text(R.id.city_field).equals("Даланзадгад"));
        assertEquals("Даланзадгад", text(R.id.city_field));
        assertEquals("Цэлмэг, 2026-12-17 02:00", text(R.id.details_field));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_refresh).getVisibility());
    }

    @Test
    public void aFailedFetchDoesNotBlockTheNextRefresh() throws InterruptedException {
        // The old port is kept so the finally block can restore it before the next fetch is
        // expected to work.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // nothing listens there, so both feeds fail
        ActivityController<MainActivity> controller;
        try {
            controller = start();
            // Waits until the failed attempt is over: the refresh button is back and the second
            // loading view is hidden.
            waitFor(() -> activity.findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE
                    && activity.findViewById(R.id.loading1).getVisibility() == View.GONE);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // With the proxy restored, this pause and resume must lead to new fetches; the checks then
        // need both lists filled, the default city and four town rows.
        controller.pause().resume();
        waitFor(() -> list(R.id.list_current_week).getAdapter() != null && list(R.id.list_cities).getAdapter() != null);
        assertEquals("Улаанбаатар", text(R.id.city_field));
        assertEquals(4, list(R.id.list_cities).getCount());
    }

    @Test
    public void offlineEachTabShowsTheToastAndFetchesNothing() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network info, TmrFunctions.isConnectedToInternet returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        // No waitFor is needed here, because the toasts and button state are expected straight
        // from setup().
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Интернэтэд холбогдоогүй байна!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_refresh).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading1).getVisibility());
        // Neither fragment may be left marked as refreshing, and the town list must never get an
        // adapter.
        assertFalse(((CurrentFragment) pager.getAdapter().instantiateItem(pager, 0)).flag_refresh);
        assertFalse(((OtherFragment) pager.getAdapter().instantiateItem(pager, 1)).flag_refresh);
        assertNull(list(R.id.list_cities).getAdapter());
    }

    @Test
    public void otherCitiesTabListsTheChosenTownsOfTheFeed() throws InterruptedException {
        start();
        waitFor(() -> list(R.id.list_cities).getAdapter() != null);
        // Station 301 is in the feed but not in setCities(); 214's reading 999 is out of range.
        assertEquals(Arrays.asList(
                "Улаанбаатар | Цэлмэг | -18 ℃ | ☀",
                "Даланзадгад | Цэлмэг | -11 ℃ | ☾",
                "Ханбогд | Бороо | -8 ℃ | ☂",
                "Өлгий | Манан | ... | ?"),
                rows(list(R.id.list_cities), R.id.row_city_name, R.id.row_detail, R.id.row_temp, R.id.row_icon));
    }

    /** Taps row pos of tab 1 and waits until the popup has its five days. */
    OtherFragment openForecast(int pos) throws InterruptedException {
        waitFor(() -> list(R.id.list_cities).getAdapter() != null);
        ListView cities = list(R.id.list_cities);
        // The row view comes from the adapter, and the click passes it with its position and row
        // id to the list's item click handling.
        cities.performItemClick(cities.getAdapter().getView(pos, null, cities), pos, cities.getItemIdAtPosition(pos));
        // Returns the fragment already at page 1, which is the one whose popup the tap opened.
        OtherFragment other = (OtherFragment) pager.getAdapter().instantiateItem(pager, 1);
        waitFor(() -> ((ListView) other.popUpView.findViewById(R.id.list_week)).getAdapter() != null);
        return other;
    }

    @Test
    public void tappingATownShowsItsForecastInAPopupThatCloses() throws InterruptedException {
        start();
        OtherFragment other = openForecast(1);
        // Row 1 is the second town of the list, so the popup must name that town.
        assertTrue(other.mpopup.isShowing());
        assertEquals("Даланзадгад", ((TextView) other.popUpView.findViewById(R.id.popup_city_name)).getText().toString());
        List<String> week = rows((ListView) other.popUpView.findViewById(R.id.list_week),
                R.id.week_date, R.id.row_icon, R.id.week_detail, R.id.week_low, R.id.week_high);
        assertEquals(Arrays.asList(
                "Маргааш | ☀ | Цэлмэг | -19º | -6º",
                "Нөгөөдөр | ☀ | Цэлмэг | -18º | -5º",
                "2026-12-20 | ☁ | Үүлэрхэг | -20º | -8º",
                "2026-12-21 | ? | Манан | -21º | -9º",
                "2026-12-22 | ☀ | Цэлмэг | -17º | -4º"), week);

        other.popUpView.findViewById(R.id.btn_close).performClick();
        // The close button must dismiss the popup, not just hide its content.
        assertFalse(other.mpopup.isShowing());
    }

    @Test
    public void choosingATownSavesItForTheSavedCityTab() throws InterruptedException {
        start();
        waitForCurrentWeek();
        OtherFragment other = openForecast(2);
        // Choosing must save the town's city and province codes, show the hint toast and close the
        // popup, all before any wait.
        other.popUpView.findViewById(R.id.btn_choose).performClick();
        CityPreference saved = new CityPreference(activity);
        assertEquals(354, saved.getCity());
        assertEquals(21, saved.getProvince());
        assertEquals("Сонгосон хот хэсэгрүү орж сэргээх товчийг дарна уу.", ShadowToast.getTextOfLatestToast());
        assertFalse(other.mpopup.isShowing());

        // Refreshing tab 0 then shows that town, which proves tab 0 reads the codes just saved.
        activity.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> text(R.id.city_field).equals("Ханбогд"));
        assertEquals("Бороо, 2026-12-17 14:00", text(R.id.details_field));
    }
}
