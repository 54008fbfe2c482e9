/*
 * Keeps the chosen city and province codes as ints in the activity's private preferences,
 * returning 292 for the city and 22 for the province when nothing is saved or the read throws;
 * setCity writes both keys in one commit.
 */
package mn.tmr.weatherforecast;

import android.app.Activity;
import android.content.SharedPreferences;

public class CityPreference {
	 SharedPreferences prefs;

	 public CityPreference(Activity activity){
	  prefs = activity.getPreferences(Activity.MODE_PRIVATE);
	 }

	 int getProvince(){
         int province = 22;
         try{
	         province = prefs.getInt("province", 22);
         }catch(Exception e){
         }
         return province;
	 }
 
	 int getCity(){
         int city = 292;
         try{
	         city = prefs.getInt("city", 292);
         }catch(Exception e){
         }
         return city;
	 }

     void setCity(int s, int p){
	  SharedPreferences.Editor e = prefs.edit().putInt("city", s);
	  e.putInt("province", p);
	  e.commit();
	 }
     
	 void setProvince(int p){
		  prefs.edit().putInt("province", p).commit();
		 }
}
