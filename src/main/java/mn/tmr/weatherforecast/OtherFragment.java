/*
 * Shows current weather for a fixed set of city ids as a list, and opens a popup with a multi-day
 * forecast when a row is tapped. onResume calls actionRefresh, which runs NowWeatherTask off the
 * UI thread. Its JSON goes to renderWeatherNow, which keeps only towns whose id is in cities,
 * records their ids in row order in city_ids and their names in child, and fills list_cities from
 * a MatrixCursor. A tap maps the row position to city_ids. WeekWeatherTask then shows the popup,
 * posts that id, and fills the popup's list with the matching town's forecast. setCities must run
 * before renderWeatherNow, and city_ids and child must be filled before a tap can be handled.
 */
package mn.tmr.weatherforecast;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.github.kevinsawicki.http.HttpRequest;
import mn.tmr.weatherforecast.lib.TmrFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherFragment extends Fragment {

    private static final String CITY_IDS = "292,282,214,287,239,277,298,244,358,354,259,341,272,296,248,292,236,240,305,370,290,212,218,304,231,288,373,385";
    private static final String URL_NOW = "http://tsag-agaar.gov.mn/3big/3json.php";
    private static final String URL_5_DAYS = "http://tsag-agaar.gov.mn/3big/5dayjson.php";

    /**
     * True once a current-weather fetch has started for this view; NowWeatherTask clears it on
     * failure so the next onResume retries.
     */
    boolean flag_refresh;
    /**
     * Ids of the rendered rows in list order, so row position pos maps to city_ids[pos]; null
     * until the first successful render.
     */
    String[] city_ids;
    ImageView loading;
    ImageView loading1;
    AnimationDrawable frameAnimation;
    AnimationDrawable frameAnimation1;
    Context context;
    View rootView;
    /**
     * City id to display name, rebuilt on every render and read for the popup title.
     */
    HashMap<Integer, String> child;
    SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd");
    /**
     * City id to the second value passed to CityPreference.setCity; get returns 0 for an id with
     * no entry.
     */
    SparseIntArray aimags;
    SimpleCursorAdapter adapter;
    Typeface weatherFont;
    View popUpView;
    Map<String, String> city_names;
    /**
     * Id of the last tapped row as a string, read both on the UI thread and in
     * WeekWeatherTask.doInBackground.
     */
    String selected_id;
    /**
     * Each tap creates a new popup into this field, so only the latest one is dismissed in
     * onDestroyView.
     */
    PopupWindow mpopup;
    ListView list_cities;
    private LayoutInflater inf;
    ArrayList<Integer> cities;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        inf = inflater;

        context = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_other, container, false);
        context = getActivity();
        // cities and aimags must exist before a NowWeatherTask result reaches renderWeatherNow,
        // which filters with cities.
        setCities();
        list_cities = (ListView) rootView.findViewById(R.id.list_cities);
        list_cities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Rows were added in the same order as city_ids, so tapping the third row sends
                // city_ids[2].
                selected_id = city_ids[pos];
                new WeekWeatherTask().execute(URL_5_DAYS);
            }
        });
        city_names = TmrFunctions.getCityNames();
        // Cleared for every new view, so a recreated view fetches again on its first resume.
        flag_refresh = false;
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per fragment instance and applied by MySimpleAdapter to each row_icon
        // TextView, so the icon strings show in this font.
        weatherFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/weather.ttf");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; flag_refresh keeps it from refetching once a fetch has succeeded.
        actionRefresh();
    }

    @Override
    public void onPause() {
        // Hides the spinner while paused; a task still in flight keeps running, and its
        // onPostExecute calls resetUpdating again.
        resetUpdating();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // A popup still open when the view goes would leak the activity's window.
        if ( mpopup != null ) mpopup.dismiss();
        super.onDestroyView();
    }

    public void actionRefresh() {
        // Fetches at most once per view; onCreateView clears the flag. Offline resumes and failed
        // fetches leave it false, so the next resume tries again.
        if ( !flag_refresh ) {
            if ( TmrFunctions.isConnectedToInternet(context) ) {
                startRefreshAnimation();
                new NowWeatherTask().execute(URL_NOW);
                // Set right after starting the task, so a quick second resume does not start
                // another request before the first finishes.
                flag_refresh = true;
            } else {
                TmrFunctions.toast(context, "Интернэтэд холбогдоогүй байна!", Toast.LENGTH_SHORT);
            }
        }
    }

    public void startRefreshAnimation() {
        // starting animation
        loading1 = (ImageView)rootView.findViewById(R.id.loading1);
        loading1.setVisibility(View.VISIBLE);
        frameAnimation1 = (AnimationDrawable) loading1.getDrawable();
        frameAnimation1.setCallback(loading1);
        // setCallback lets the drawable invalidate the view, and setVisible(true, true) restarts
        // the animation from its first frame.
        frameAnimation1.setVisible(true, true);
        frameAnimation1.start();
    }

    private void renderWeatherNow(JSONArray json) {
        child = new HashMap<Integer, String>();
        String[] columns = new String[]{"_id","city_name", "row_value", "row_temp", "row_icon"};
        MatrixCursor mc = new MatrixCursor(columns);
        try {
            // Sized to the number of allowed ids; k counts matched towns and is the next free
            // slot.
            city_ids = new String[cities.size()];
            int k = 0;
            // The response is an array of provinces, each holding a "sum" array of towns; only
            // towns whose "Sind" is in cities become rows.
            for (int i = 0; i < json.length(); i++ ) {
                JSONObject json_province = json.getJSONObject(i);
                JSONArray json_towns = json_province.getJSONArray("sum");
                for (int j = 0; j < json_towns.length(); j++ ) {
                    JSONObject json_town = json_towns.getJSONObject(j);
                    if ( cities.contains(json_town.getInt("Sind")) ) {
                        int city_id = json_town.getInt("Sind");
                        city_ids[k] = String.valueOf(city_id); k++;

                        String city_name = TmrFunctions.unescapeJavaString(json_town.getString("Sname"));
                        JSONArray values = json_town.getJSONArray("value");
                        // Only the first entry of "value", and the first entry of its "phen"
                        // array, feed the row.
                        JSONObject value = values.getJSONObject(0);
                        String desc = TmrFunctions.unescapeJavaString(value.getJSONArray("phen").getJSONObject(0).getString("pheno_content"));
                        String current_temp = "...";
                        double temp = value.getDouble("airT");
                        // Values outside the open range -50 to 50 show "..."; for example 12.4
                        // becomes "12 ℃" and 60 stays "...".
                        if ( temp < 50 && temp > -50) {
                            current_temp = String.format("%.0f", temp) + " ℃";
                        }
                        String weather_icon = TmrFunctions.setWeatherIcon(context,
                                value.getInt("pheno"), value.getInt("t_time"));

                        // The _id column carries the city id, since a CursorAdapter needs an "_id"
                        // column.
                        mc.addRow(new Object[] {city_id, city_name, desc, current_temp, weather_icon});
                        child.put(city_id, city_name);
                    }
                }
            }
            // With an empty response the adapter is not replaced, so the previous list stays on
            // screen.
            if ( json.length() > 0 ) {
                String[] from = new String[]{"city_name", "row_value", "row_temp", "row_icon"};
                adapter = new MySimpleAdapter(context,
                        R.layout.row_item_city, mc, from, new int[]{R.id.row_city_name, R.id.row_detail,
                        R.id.row_temp, R.id.row_icon});
                list_cities.setAdapter(adapter);
            }

        } catch (Exception e) {
            // Any exception aborts the whole render: the partly filled cursor is never shown, and
            // flag_refresh stays true because NowWeatherTask sees no error.
            Log.e("SimpleWeather", "One or more fields not found in the JSON data:");
            e.printStackTrace();
        }
    }

    public void resetUpdating() {
        // Both fields stay null until startRefreshAnimation has run, which can be later than
        // onPause.
        if ( frameAnimation1 != null && loading1 != null) {
            frameAnimation1.stop();
            loading1.setVisibility(View.GONE);
        }
    }

    /**
     * SimpleCursorAdapter copies each "from" column into the matching view id; this subclass then
     * sets the weather font on row_icon, which both row layouts must contain.
     */
    private class MySimpleAdapter extends SimpleCursorAdapter {

        public MySimpleAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        /**
         * Runs for every bound or recycled row, so the font is set again each time a view is
         * reused.
         */
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            TextView weatherIcon = (TextView) view.findViewById(R.id.row_icon);
            weatherIcon.setTypeface(weatherFont);
        }
    }

    /**
     * 5 хоногийн цаг агаарын мэдээлэл авчрах downloader
     */
    private class WeekWeatherTask extends AsyncTask<String, Long, String> {

        /**
         * Runs on the UI thread before the request, so the popup and its spinner appear at once
         * while the forecast downloads.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            popUpView = inf.inflate(R.layout.popup_other, null);
            // Passing true makes the popup focusable, so it takes the back key and touches outside
            // it.
            mpopup = new PopupWindow(popUpView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
            // Anchored to the activity's layout_main, centred horizontally and offset 300 pixels
            // from the top.
            mpopup.showAtLocation((View) getActivity().findViewById(R.id.layout_main), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
            mpopup.setOutsideTouchable(true);
            mpopup.setTouchable(true);
            mpopup.setFocusable(true);

            // Set image placeholder in this case

            loading = (ImageView)popUpView.findViewById(R.id.loading);
            frameAnimation = (AnimationDrawable) loading.getDrawable();
            frameAnimation.setCallback(loading);

            frameAnimation.setVisible(true, true);
            frameAnimation.start();

            // give it a popup name
            TextView popup_city_name = (TextView)popUpView.findViewById(R.id.popup_city_name);
            // selected_id always comes from city_ids, whose entries are all keys of child, so a
            // title is found.
            popup_city_name.setText(child.get(Integer.parseInt(selected_id)));

            Button btnClose = (Button) popUpView.findViewById(R.id.btn_close);
            btnClose.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mpopup.dismiss();
                }
            });
            // Хот засах тохиолдолд дарах товч
            Button btnChoose = (Button)popUpView.findViewById(R.id.btn_choose);
            btnChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // save city preference
                    CityPreference cityPreference = new CityPreference(getActivity());
                    // Stores the parsed id together with its aimags value.
                    cityPreference.setCity(Integer.parseInt(selected_id), aimags.get(Integer.parseInt(selected_id)));
                    TmrFunctions.toast(context, "Сонгосон хот хэсэгрүү орж сэргээх товчийг дарна уу.", Toast.LENGTH_SHORT);
                    mpopup.dismiss();
                }
            });
        }

        /**
         * The parameters are appended to the URL as encoded query values; a request failure is
         * swallowed and returns null, which onPostExecute logs as a failed download.
         */
        protected String doInBackground(String... urls) {

            String response = null;
            try {
                response =
                        HttpRequest.post(urls[0], true, "id", selected_id, "json", "xml", "units", "metric", "cnt", "7").body();
            } catch (HttpRequest.HttpRequestException exception) {
            }
            return response;
        }

        protected void onProgressUpdate(Long... progress) {
            Log.d("MyApp", "Downloaded bytes: " + progress[0]);
        }

        protected void onPostExecute(String res) {
            // The popup spinner stops first, whether or not the download succeeded.
            frameAnimation.stop();
            loading.setVisibility(View.GONE);
            if (res != null) {
                try {
                    JSONArray json = new JSONArray(res);
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject json_town = json.getJSONObject(i);
                        // Looks for the town whose "Sind" string equals selected_id and stops at
                        // the first match with the break below.
                        if ( json_town.getString("Sind").equals(selected_id) ) {
                            JSONArray temps = json_town.getJSONArray("temp");
                            String[] columns = new String[]{"_id", "week_date", "row_icon", "week_detail", "week_low", "week_high"};
                            MatrixCursor mc = new MatrixCursor(columns);
                            for ( int j = 0; j < temps.length(); j++ ) {
                                JSONObject temp = temps.getJSONObject(j);
                                String dt = temp.getString("t_date");
                                String date = "";
                                // Rows 0 and 1 get fixed labels, and later rows show the raw
                                // "t_date" string.
                                if ( j == 0 )
                                    date = "Маргааш";
                                if ( j == 1 )
                                    date = "Нөгөөдөр";
                                if ( j > 1 )
                                    date = dt;
                                String high = "...";
                                // The high comes from temp_after and the low from temp_before,
                                // using the same -50 to 50 window; for example -7.6 shows "-8º".
                                double t = temp.getDouble("temp_after");
                                if ( t < 50 && t > -50) {
                                    high = String.format("%.0f", temp.getDouble("temp_after")) + "º";
                                }
                                String low = "...";
                                t = temp.getDouble("temp_before");
                                if ( t < 50 && t > -50) {
                                    low = String.format("%.0f", temp.getDouble("temp_before")) + "º";
                                }
                                String desc = temp.getString("pheno_after_content");
                                // The time argument is fixed at 10 for forecast icons, while the
                                // current list passes the reported t_time.
                                String weather_icon = TmrFunctions.setWeatherIcon(context, temp.getInt("pheno_after"), 10);

                                // _id is the row index j, which is unique within this cursor.
                                mc.addRow(new Object[]{j, date, weather_icon, desc, low, high});
                            }
                            if ( temps.length() > 0 ) {
                                String[] from = new String[]{"week_date", "row_icon", "week_detail", "week_low", "week_high"};
                                adapter = new MySimpleAdapter(context,
                                        R.layout.row_item_week, mc, from, new int[]{R.id.week_date, R.id.row_icon,
                                        R.id.week_detail, R.id.week_low, R.id.week_high});

                                // popUpView is the field, so this fills the most recently inflated
                                // popup.
                                ListView list_week = (ListView)popUpView.findViewById(R.id.list_week);
                                list_week.setAdapter(adapter);
                            }
                            break;
                        }
                    }

                } catch (Exception e) {
                    Log.e("SimpleWeather", "One or more fields not found in the JSON data");
                    e.printStackTrace();
                }
            } else {
                Log.d("MyApp", "Download failed");
            }
            // Also hides the main list's spinner, which this task did not start.
            resetUpdating();
        }
    }

    /**
     * Цаг агаарын мэдээлэл авчрах
     */
    private class NowWeatherTask extends AsyncTask<String, Long, String> {
        protected String doInBackground(String... urls) {

            String response = null;
            try {
                response =
                        HttpRequest.post(urls[0], true).body();
            } catch (HttpRequest.HttpRequestException exception) {
            }
            return response;
        }

        protected void onProgressUpdate(Long... progress) {
            Log.d("MyApp", "Downloaded bytes: " + progress[0]);
        }

        protected void onPostExecute(String res) {
            if (res != null) {
                try {
                    JSONArray jsonArray = new JSONArray(res);
                    // renderWeatherNow catches its own exceptions, so only a failure to parse the
                    // top-level array reaches the catch below.
                    renderWeatherNow(jsonArray);
                } catch (JSONException e) {
                    // Clearing the flag lets the next onResume try again.
                    flag_refresh = false;
                    resetUpdating();
                    e.printStackTrace();
                }

            } else {
                flag_refresh = false;
                Log.d("MyApp", "Download failed");
            }
            // Runs in every case; after a JSONException it runs twice, which only stops and hides
            // the spinner again.
            resetUpdating();
        }
    }

    void setCities() {
        // Order here does not affect the list, since rows follow the order of the response.
        cities = new ArrayList<Integer>();
        cities.add(212); cities.add(214); cities.add(218); cities.add(231);
        cities.add(236); cities.add(239); cities.add(240); cities.add(244);
        cities.add(248); cities.add(259); cities.add(272); cities.add(277);
        cities.add(282); cities.add(287); cities.add(288); cities.add(290);
        cities.add(292); cities.add(296); cities.add(298); cities.add(304);
        cities.add(305); cities.add(341); cities.add(354); cities.add(358);
        cities.add(373); cities.add(385);

        // Every id in cities has an entry here, so the choose button never falls back to 0 for a
        // listed city.
        aimags = new SparseIntArray();
        aimags.append(282, 11); aimags.append(214, 1); aimags.append(287, 6); aimags.append(239, 13); aimags.append(277, 5);
        aimags.append(298, 18); aimags.append(244, 16); aimags.append(358, 21); aimags.append(354, 21); aimags.append(259, 8);
        aimags.append(341, 20); aimags.append(272, 4); aimags.append(296, 22); aimags.append(248, 22); aimags.append(292, 22);
        aimags.append(236, 14); aimags.append(240, 15); aimags.append(305, 9); aimags.append(290, 17); aimags.append(212, 2);
        aimags.append(218, 3); aimags.append(304,7); aimags.append(231,10); aimags.append(288, 12); aimags.append(373, 19);
        aimags.append(385, 19);
    }

}
