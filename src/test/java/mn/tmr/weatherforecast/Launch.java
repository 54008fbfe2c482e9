package mn.tmr.weatherforecast;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (see README), not a test: it starts MainActivity under Robolectric,
 * waits until both tabs have their data from the weather service's stand-in and prints them.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        ListView week = (ListView) activity.findViewById(R.id.list_current_week);
        ListView cities = (ListView) activity.findViewById(R.id.list_cities);
        waitFor(() -> week.getAdapter() != null && cities.getAdapter() != null);

        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("== " + pager.getAdapter().getPageTitle(i));
            if (i == 0) {
                System.out.println(line(activity.getWindow().getDecorView(), R.id.city_field,
                        R.id.details_field, R.id.current_temperature_field, R.id.weather_icon));
                rows(week, R.id.week_date, R.id.row_icon, R.id.week_detail, R.id.week_low, R.id.week_high)
                        .forEach(System.out::println);
            } else {
                rows(cities, R.id.row_city_name, R.id.row_detail, R.id.row_temp, R.id.row_icon)
                        .forEach(System.out::println);
            }
        }
    }

    /** Each row of the list as its line(). */
    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(line(list.getAdapter().getView(i, null, list), ids));
        }
        return rows;
    }

    /** The texts of the views with these ids, joined by " | ". */
    static String line(View view, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view.findViewById(id)).getText());
        }
        return sb.toString();
    }

    /** Lets the app's background requests finish and their results reach the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }
}
