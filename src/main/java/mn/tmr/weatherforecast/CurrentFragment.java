/*
 * Shows the current weather and a five-day list for one saved city, fetched as JSON from two
 * endpoints. onResume or the refresh button calls actionRefresh, which rereads the city and
 * province from CityPreference, starts a loading animation and runs NowWeatherTask. Its response
 * goes through renderWeatherNow, and a WeekWeatherTask then fills the list through
 * renderWeatherWeek. flag_refresh blocks overlapping refreshes until the current-weather step
 * fails or a five-day task finishes. resetUpdating stops the animation and brings back the button
 * after each step.
 */
package mn.tmr.weatherforecast;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Map;

import com.github.kevinsawicki.http.HttpRequest;
import mn.tmr.weatherforecast.lib.TmrFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentFragment extends Fragment {
	Typeface weatherFont;
	SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd");
    SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");

    SimpleCursorAdapter adapter;

    TextView cityField;
    TextView detailsField;
    TextView currentTemperatureField;
    TextView weatherIcon;

    ImageButton btn_refresh;
    ImageView loading;
    AnimationDrawable frameAnimation;

    /**
     * True from the moment a current-weather request starts until a failure path or
     * WeekWeatherTask clears it; while true, actionRefresh does nothing.
     */
    boolean flag_refresh;
	
    Context context;
    Handler handler = new Handler();

    private Menu optionsMenu;
    
    private static final String URL_NOW = "http://tsag-agaar.gov.mn/3big/3json.php";
    private static final String URL_5_DAYS = "http://tsag-agaar.gov.mn/3big/5dayjson.php";

	private LayoutInflater inf;
	View rootView;
	
	Map<String, String> city_names;

	/**
	 * Matched against the feed's Sind and AimagID fields; reread from CityPreference each time a
	 * refresh actually starts.
	 */
	int city, province;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
	    inf = inflater;
	    // The application context serves the connectivity check, toasts, icon lookup and the list
	    // adapter.
	    context = getActivity().getApplicationContext();

	    city = new CityPreference(getActivity()).getCity();
	    province = new CityPreference(getActivity()).getProvince();
	    
	    rootView = inflater.inflate(R.layout.fragment_current, container, false);
	    
	    btn_refresh = (ImageButton)rootView.findViewById(R.id.btn_refresh);
	    btn_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("REF", "onclick");
				actionRefresh();
			}
		});
	    
	    cityField = (TextView)rootView.findViewById(R.id.city_field);
	    detailsField = (TextView)rootView.findViewById(R.id.details_field);
	    currentTemperatureField = (TextView)rootView.findViewById(R.id.current_temperature_field);
	    weatherIcon = (TextView)rootView.findViewById(R.id.weather_icon);
        // weatherFont was loaded in onCreate, which runs before onCreateView, so it is ready here.
        weatherIcon.setTypeface(weatherFont);
        
        flag_refresh = false;
        city_names = TmrFunctions.getCityNames();

	  return rootView;
	}

	@Override
	public void onPause() {
		// Only hides the loading animation; a running task is not cancelled, still renders when it
		// completes, and flag_refresh keeps its value.
		resetUpdating();
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		weatherFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/weather.ttf");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume tries a refresh, which is ignored while one is still running.
		actionRefresh();
	}
	
	public void actionRefresh(){
		if(!flag_refresh){
			city = new CityPreference(getActivity()).getCity();
		    province = new CityPreference(getActivity()).getProvince();

	        // When offline only a toast is shown and flag_refresh stays false, so the next tap or
	        // resume can try again.
	        if(TmrFunctions.isConnectedToInternet(context)){
				startRefreshAnimation();
				new NowWeatherTask().execute(URL_NOW);
				// The flag is set only once the request has actually been started.
				flag_refresh = true;
			}else{
				TmrFunctions.toast(context, "Интернэтэд холбогдоогүй байна!", Toast.LENGTH_SHORT);
			}
		}	    
	}
	
	public void resetUpdating(){
		// Both stay null until startRefreshAnimation has run once, so a call before any refresh
		// changes nothing.
		if(frameAnimation!=null && loading!=null){
			frameAnimation.stop();
			loading.setVisibility(View.GONE);
	
			btn_refresh.setVisibility(View.VISIBLE);
		}
	}
	
	public void startRefreshAnimation(){
		btn_refresh.setVisibility(View.GONE);

        loading = (ImageView)rootView.findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);

		// The cast requires the loading view's drawable to be an AnimationDrawable;
		// setVisible(true, true) restarts it from its first frame.
		frameAnimation = (AnimationDrawable)loading.getDrawable();
		frameAnimation.setCallback(loading);
		frameAnimation.setVisible(true, true);
		frameAnimation.start();
	}
	
	/**
	 * Scans the province array for AimagID equal to province, then its sum array for Sind equal to
	 * city, and fills the header from that town's first value entry. If either match is missing it
	 * returns with the views unchanged; a missing field or wrong type lands in the catch, possibly
	 * after some views were already set.
	 */
	private void renderWeatherNow(JSONArray json){
        try {
        	for(int i=0;i < json.length();i++){
        		JSONObject json_province = json.getJSONObject(i);
        		if(json_province.getInt("AimagID") == province){
        			JSONArray json_towns = json_province.getJSONArray("sum");
        			for(int j=0;j < json_towns.length();j++){
        				JSONObject json_town = json_towns.getJSONObject(j);
        	        	if (json_town.getInt("Sind") == city) {
        	        		cityField.setText(TmrFunctions.unescapeJavaString(json_town.getString("Sname")));
        	        		JSONObject value = json_town.getJSONArray("value").getJSONObject(0);
        	        		String updatedOn = value.getString("insertdate");
        	        		String description = TmrFunctions.unescapeJavaString( value.getJSONArray("phen").getJSONObject(0).getString("pheno_content") );
        	        		detailsField.setText(description+", "+updatedOn);
        	                
        	                String current_temp = "...";
        	                double temp = value.getDouble("airT");
        	                // Readings outside the open range -50 to 50 show as "..."; otherwise
        	                // %.0f rounds, so 12.6 becomes "13 ℃".
        	                if( temp < 50 && temp > -50){
        	                	current_temp = String.format("%.0f", temp ) + " \u2103";
        	                }
        	                currentTemperatureField.setText(current_temp);
        	                // The icon glyph depends on both the phenomenon code and the t_time
        	                // value of the reading.
        	                weatherIcon.setText(TmrFunctions.setWeatherIcon(context, value.getInt("pheno"), value.getInt("t_time") ) );
        	                
        	                // The five-day request starts only once the matching town has been
        	                // found here.
        	                new WeekWeatherTask().execute(URL_5_DAYS);
        	                
        	    	        return;
        	        	}
        			}
        			// The province matched but no town did, so other provinces are not scanned.
        			return;
        		}        		
        	}
        } catch (Exception e) {
            Log.e("SimpleWeather", "One or more fields not found in the JSON data");
            e.printStackTrace();
        }
	}
	
	/**
	 * Finds the town whose Sind equals city, with no province check, turns each entry of its temp
	 * array into a MatrixCursor row and binds the rows to the week list. Stops at the first
	 * matching town.
	 */
	private void renderWeatherWeek(JSONArray json){
        try {
        	for(int i=0;i < json.length();i++){
        		JSONObject json_town = json.getJSONObject(i);

	        	if (json_town.getInt("Sind") == city) {
	        		JSONArray temps = json_town.getJSONArray("temp");
	        		
	        		String date, high, low, desc;
	        		// Cursor adapters need an "_id" column; the entry index j fills it.
	        		String[] columns = { "_id", "week_date", "row_icon", "week_detail", "week_low", "week_high" };  
	        		MatrixCursor mc = new MatrixCursor(columns);

	        		JSONObject temp;
	        		String dt;
	        		for(int j=0;j < temps.length();j++){
	        			temp = temps.getJSONObject(j);
	        			dt = temp.getString("t_date");
	        			date = "";
        				// The first two rows get fixed text labels; rows from the third on show
        				// the raw t_date string.
        				if(j==0) date = "Маргааш";
        				if(j==1) date = "Нөгөөдөр";
        				if(j>1) date = dt;
        				
        				high = "...";
        				// temp_after feeds the high column and temp_before the low, with the same
        				// -50 to 50 filter and a degree sign, so -3.4 gives "-3º".
        				double t = temp.getDouble("temp_after");
        				if( t < 50 && t > -50){
		                	high = String.format("%.0f", temp.getDouble("temp_after") ) + "\u00BA";
		                }
		                
        				low = "...";
		                t = temp.getDouble("temp_before");
		                if( t < 50 && t > -50){
		                	low = String.format("%.0f", temp.getDouble("temp_before") ) + "\u00BA";
		                }
		                
	        			desc = temp.getString("pheno_after_content");

	        			String weather_icon  = TmrFunctions.setWeatherIcon(context, temp.getInt("pheno_after"), 10);
		                
	        			mc.addRow(new Object[] { j, date, weather_icon, desc, low, high });
	        		}
	        		
	        		// An empty temp array leaves any previously bound adapter on the list.
	        		if(temps.length()>0){
			        	String[] from = { "week_date", "row_icon", "week_detail", "week_low", "week_high" };  
			        	int[] to = { R.id.week_date, R.id.row_icon, R.id.week_detail, R.id.week_low, R.id.week_high };  
		        	
			        	adapter = new MySimpleAdapter(context, R.layout.row_item_week, mc, from, to);
			        	ListView list_week = (ListView) rootView.findViewById(R.id.list_current_week);
			        	list_week.setAdapter(adapter);
	        		}
	        		break;
	        	}
        	}
        } catch (Exception e) {
            Log.e("SimpleWeather", "One or more fields not found in the JSON data");
            e.printStackTrace();
        }     
        // Runs on success and after a caught parse error alike; WeekWeatherTask calls it again,
        // which only repeats the stop and hide.
        resetUpdating();
	}
	
	/**
	 * Binds the five named columns to the row views; the icon column holds glyph text that renders
	 * as an icon only with weatherFont.
	 */
	private class MySimpleAdapter extends SimpleCursorAdapter{

		public MySimpleAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}
		
		// Applies the weather icon font to each row
		@Override
		public void bindView(View view, Context context, Cursor cursor){
		    super.bindView(view, context, cursor);

		    TextView weatherIcon = (TextView)view.findViewById(R.id.row_icon);
		    weatherIcon.setTypeface(weatherFont); 
		}
	}
	
	private class WeekWeatherTask extends AsyncTask<String, Long, String> {

		  /**
		   * HttpRequest.post with true encodes the URL first; an HttpRequestException leaves null,
		   * which onPostExecute treats as a failed download.
		   */
		  protected String doInBackground(String... urls) {
			  String response = null;
			  try {
				  response = HttpRequest.post(urls[0], true).body();
			  } catch (HttpRequest.HttpRequestException exception) {
			  }
		      return response;
		  }

	  @Override
	  protected void onProgressUpdate(Long... progress) {
	    Log.d("MyApp", "Downloaded bytes: " + progress[0]);
	  }

	  @Override
	  protected void onPostExecute(String res) {  
	    // A body that is not a JSON array is only logged, and the cleanup below still runs.
	    if (res != null) {
	      try { 
	    	  JSONArray jsonArray = new JSONArray(res);
		        
		        renderWeatherWeek(jsonArray);
	      } catch (JSONException e) {
	        e.printStackTrace();
	      }
	    }
	    else { 
	      Log.d("MyApp", "Download failed");
	    }
	    // Cleared whether or not the five-day request worked, so a failed one doesn't block refresh.
	    flag_refresh = false;
	    resetUpdating();
	  }

	}
	
	private class NowWeatherTask extends AsyncTask<String, Long, String> {

		  /**
		   * Same request pattern as WeekWeatherTask: a failed POST returns null instead of
		   * throwing.
		   */
		  protected String doInBackground(String... urls) {
			  String response = null;
			  try {
				  response = HttpRequest.post(urls[0], true).body();
			  } catch (HttpRequest.HttpRequestException exception) {
			  }
		      return response;
		  }

	  @Override
	  protected void onProgressUpdate(Long... progress) {
	    Log.d("MyApp", "Downloaded bytes: " + progress[0]);
	  }

	  @Override
	  protected void onPostExecute(String res) {  
	    if (res != null) {
	      try { 
	    	  JSONArray jsonArray = new JSONArray(res);

		        renderWeatherNow(jsonArray);
		        // On this path flag_refresh stays true until a WeekWeatherTask finishes.
		        new WeekWeatherTask().execute(URL_5_DAYS);
		        
		    } catch (JSONException e) {
		        // A response that is not a JSON array clears the flag so the next refresh can run.
		        flag_refresh = false;
		        e.printStackTrace();
		    }
	    }
	    else { 
	      // A failed download clears the flag too; nothing is rendered.
	      flag_refresh = false;
	      Log.d("MyApp", "Download failed");
	    }     
	    // Hides the animation once the current-weather step ends, even while the five-day request
	    // may still be running.
	    resetUpdating();
	  }

	}

}
