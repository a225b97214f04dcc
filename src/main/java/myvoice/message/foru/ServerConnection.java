/*
 * Talks to a remote server over HTTP POST with form-encoded fields and turns its JSON replies into
 * local state. getlisting opens the app database into the shared myDatabase field. It then calls
 * connect, which posts the request, stores each returned channel in mystreamdb and saves credits
 * plus the current day and month into default shared preferences. schedule posts a message request
 * through connectSchedule and gets back a four-slot string array instead of an exception. Both
 * request paths read the reply with convertStreamToString and turn network or JSON errors into a
 * failure result.
 */
package myvoice.message.foru;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection{
	public String listingUrl="http://www.listing-server.example/get_listing";
	/**
	 * Set by getlisting and used by connect for its inserts, so connect must only run after
	 * getlisting has opened it.
	 */
	SQLiteDatabase myDatabase;
	/**
	 * Holds the credits from the last parsed listing; the preferences write in connect stores
	 * whatever value it holds at that point.
	 */
	int mycredits;
	public int getlisting(Context context,int credits,String first_time_user,String deviceId){
		Log.v("scn", "listin");
		DatabaseHelper  dbHelper = new DatabaseHelper(context);

		try{
		myDatabase = dbHelper.getWritableDatabase();
		Log.v("db", "writable");
	 	} catch(SQLiteException se) {
	 		// Falls back to a readable handle when opening for writing throws SQLiteException.
	 		myDatabase = dbHelper.getReadableDatabase();
	 		Log.v("db","readable");
	 	}
		String credits_req;
		if(9 < 0)
			credits_req="yes";
		else
			credits_req="no";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("auth_key", "YOUR_AUTH_KEY"));
		nameValuePairs.add(new BasicNameValuePair("device_id",deviceId));
		nameValuePairs.add(new BasicNameValuePair("first_time_user",first_time_user));
		nameValuePairs.add(new BasicNameValuePair("credits_req",credits_req));
		
		// Passes on connect's status: 0 for a 200 reply, and 1 for other status codes, IO errors
		// or malformed JSON.
		int result =connect(listingUrl,context,nameValuePairs);
		return result;
	}
	
	public String []schedule(Context context,String scheduleUrl,String device_id,String cname,String per_msg,String mid_str,int file_upload,String file_type,String theme){
		Log.v("scn", "listin");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		// The literal "no" means there is no message id, so the mid field is left out of the form.
		if(!(mid_str.equals("no"))){
				nameValuePairs.add(new BasicNameValuePair("mid",mid_str));
		}
		nameValuePairs.add(new BasicNameValuePair("device_id",device_id));
		nameValuePairs.add(new BasicNameValuePair("name_on_cake",cname));
		
		nameValuePairs.add(new BasicNameValuePair("per_msg", per_msg));
		nameValuePairs.add(new BasicNameValuePair("auth", "android"));
		nameValuePairs.add(new BasicNameValuePair("file_upload",Integer.toString(file_upload) ));
		nameValuePairs.add(new BasicNameValuePair("file_type",file_type));
		nameValuePairs.add(new BasicNameValuePair("theme",theme));
		String[] resp_str =connectSchedule(scheduleUrl,context,nameValuePairs);
		Log.v("resp msg server", "m: "+resp_str[0]);
		return resp_str;
	}
	private String[] connectSchedule(String url,Context context,List<? extends NameValuePair> nameValuePairs){
		Log.v("scn", "listin1");
		InputStream instream;
		// The slots are status, tiny_url, fail reason and mid. Every path below fills all four, so
		// callers can index the array without null checks.
		String[]resp_str= new String[4];
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			Log.v("scn", "listin2");
			if (response.getStatusLine().getStatusCode()== 200) {

				HttpEntity entity = response.getEntity();
				Log.v("scn", "listing4");
				if (entity != null) {
					Log.v("scn", "listing5");
					 instream = entity.getContent();
					Log.v("scn", "listing6");
					try {
						Log.v("scn", "try");
						
						JSONObject jRespone = new JSONObject(
								convertStreamToString(instream));
						String resp_msg = jRespone.getString("response_msg");
						String mid="";
						String turl = "";
						String fail_reason="";
						// A success reply yields {"success", url, "", mid}. Any response_msg other
						// than success or fail is passed through with the other three slots empty.
						if (resp_msg.equals("success")) {
							turl=jRespone.getString("tiny_url");
							 mid = jRespone.getString("mid");

						} else if(resp_msg.equals("fail")){
							fail_reason=jRespone.getString("reason_fail");
							
						}
						resp_str[0]=resp_msg;
						resp_str[1]=turl;
						resp_str[2]=fail_reason;
						resp_str[3]=mid;
						instream.close();
					} catch (JSONException e) {
						e.printStackTrace();
						resp_str[0]="fail";
						resp_str[1]="";
						resp_str[2]="Unable to process request \nPlease try again";
						resp_str[3]="";
						instream.close();
						
					}

				}
				else {
					resp_str[0]="fail";
					resp_str[1]="";
					resp_str[2]="Unable to process request \nPlease try again";
					resp_str[3]="";
				}
			} else {
				resp_str[0]="fail";
				resp_str[1]="";
				resp_str[2]="Unable to process request \nPlease try again";
				resp_str[3]="";
			}
		} catch (IOException e) {

			e.printStackTrace();
			resp_str[0]="fail";
			resp_str[1]="";
			resp_str[2]="Unable to process request \nPlease try again";
			resp_str[3]="";
		}
		return resp_str;
	}
	
	
	// Returns 0 when the server answered with 200 and a valid listing, 1 otherwise.
	private int connect(String url,Context context,List<? extends NameValuePair> nameValuePairs){
		Log.v("scn", "listin1");
		// Starts as failure so that the early return on a JSON error reports 1.
		int stat=1;
		InputStream instream;

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			Log.v("scn", "listin2");
			if (response.getStatusLine().getStatusCode()== 200) {

				HttpEntity entity = response.getEntity();
				Log.v("scn", "listing4");
				if (entity != null) {
					Log.v("scn", "listing5");
					 instream = entity.getContent();
					Log.v("scn", "listing6");
					try {
						JSONObject jRespone = new JSONObject(
								convertStreamToString(instream));
						mycredits = jRespone.getInt("credits");
						Log.v("scn", "hey: "+mycredits);
						// Each channel entry has the form "id:name"
						JSONArray channels = jRespone.getJSONArray("channels");
						for(int i=0;i<channels.length();i++){
						// An entry "7:News" gives ch_id 7 and ch_name News, and any text after a
						// second colon is dropped. An entry without a colon makes s[1] throw
						// ArrayIndexOutOfBoundsException, which is not caught here.
						String s[] = channels.getString(i).split(":");
						// OR IGNORE skips a row that would break a table constraint, so a repeated
						// listing does not abort on channels that are already stored.
						String query="INSERT OR IGNORE INTO mystreamdb (ch_id,ch_name) VALUES (?,?)";
						myDatabase.execSQL(query, new Object[]{s[0], s[1]});
						Log.v("scn", "query: "+query);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// convertStreamToString has already closed the stream, so returning here
						// leaves nothing open.
						return stat;
					}
					instream.close();

				}
				// Reached for any 200 reply whose JSON parsed, and also when the entity is null.
				// In that case the credits written below are whatever mycredits last held.
				stat=0;
				Calendar c=Calendar.getInstance();
				int date=c.get(Calendar.DATE);
				// Calendar.MONTH is zero-based, so January is stored as 0.
				int month=c.get(Calendar.MONTH);
				Log.v("date",month+" "+date);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor =prefs.edit();
				editor.putString("user", "no");
				editor.putInt("credits",mycredits);
				editor.putInt("date",date);
				editor.putInt("month", month);
				// commit writes synchronously, so the values are saved before connect returns its
				// status.
				editor.commit();

			} else {
				stat=1;
			}
		} catch (IOException e) {

			e.printStackTrace();
			stat=1;
		}
		return stat;
	}
	/**
	 * Reads the whole stream line by line, adds a newline after each line, and always closes the
	 * stream. A read error is logged and the text read so far is returned.
	 */
	private static String convertStreamToString(InputStream is) {
		Log.v("scn", "convert");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.v("scn", "listing7");
		return sb.toString();
	}

}
