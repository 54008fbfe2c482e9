package mn.tmr.weatherforecast.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mn.tmr.weatherforecast.R;

public class TmrFunctions {

    // a u and four hex digits, octal 0 to 377, or one of b f n r t " ' and the backslash itself
    private static final Pattern JAVA_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|[0-3][0-7]{2}|[0-7]{1,2}|[bfnrt\"'\\\\])");

    public static Map<String, String> getCityNames() {
        return new HashMap<String, String>();
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void toast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Turns the Java escapes in the feed's text into the characters they stand for; a backslash
     * before anything else stays as it is.
     */
    public static String unescapeJavaString(String st) {
        Matcher m = JAVA_ESCAPE.matcher(st);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String esc = m.group(1);
            char ch;
            if (esc.charAt(0) == 'u') {
                ch = (char) Integer.parseInt(esc.substring(1), 16);
            } else if (Character.isDigit(esc.charAt(0))) {
                ch = (char) Integer.parseInt(esc, 8);
            } else {
                ch = "\b\f\n\r\t\"'\\".charAt("bfnrt\"'\\".indexOf(esc.charAt(0)));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(ch)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The weather font's glyph for the feed's phenomenon code; clear sky is a sun from 6 to 19
     * o'clock and a moon at other hours.
     */
    public static String setWeatherIcon(Context context, int pheno, int hour) {
        switch (pheno) {
            case 1:
                return context.getString(hour >= 6 && hour < 20 ? R.string.weather_sunny : R.string.weather_clear_night);
            case 2:
                return context.getString(R.string.weather_cloudy);
            case 3:
                return context.getString(R.string.weather_rainy);
            case 4:
                return context.getString(R.string.weather_snowy);
            default:
                return context.getString(R.string.weather_unknown);
        }
    }
}
