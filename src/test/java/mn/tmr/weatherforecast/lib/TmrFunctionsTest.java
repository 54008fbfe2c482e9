package mn.tmr.weatherforecast.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmrFunctionsTest {

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unescapeJavaStringTurnsEscapesAndLeavesOtherText() {
        assertEquals("Улаан A\u0007\u00ff\n\t\"'\\", TmrFunctions.unescapeJavaString(
                "\\u0423\\u043b\\u0430\\u0430\\u043d \\101\\7\\377\\n\\t\\\"\\'\\\\"));
        assertEquals("Улаанбаатар, цэлмэг", TmrFunctions.unescapeJavaString("Улаанбаатар, цэлмэг"));
        assertEquals("a\\qb \\u12 \\\\u0041", TmrFunctions.unescapeJavaString("a\\qb \\u12 \\\\\\\\u0041"));
    }

    @Test
    public void setWeatherIconSplitsClearSkyByTheHourAndFallsBackForUnknownCodes() {
        assertEquals("☀", TmrFunctions.setWeatherIcon(context, 1, 10));
        assertEquals("☾", TmrFunctions.setWeatherIcon(context, 1, 22));
        assertEquals("☾", TmrFunctions.setWeatherIcon(context, 1, 5));
        assertEquals("?", TmrFunctions.setWeatherIcon(context, 99, 10));
    }

    @Test
    public void isConnectedToInternetIsFalseWithNoActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(TmrFunctions.isConnectedToInternet(context));
    }
}
