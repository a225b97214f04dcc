/*
 * Collects a voice-message request on one screen: a recipient phone number or email address, an
 * audio source, the message texts and when to send. After the user confirms, onConfirmSending
 * validates the inputs and then works on a background thread. It optionally uploads the chosen
 * audio file, asks ServerConnection.schedule for a link and message id, and hands the reply back
 * to the UI thread. There it inserts a row into msgdb and then sends an SMS now, sets an alarm to
 * send it later, or opens an email client. A wake lock taken before sending is released by
 * whichever of sendSMS, sendMail, scheduleSMS or showServerResponse ends the path. Field text is
 * saved in onPause and restored by loadPrefernces.
 */
package myvoice.message.foru;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainActivity extends Activity {

	
	/**
	 * Created five seconds after onCreate by a one-shot timer; onBackPressed shows it only when it
	 * reports itself loaded.
	 */
	private InterstitialAd interstitial;
	/**
	 * Full path of the audio file to upload, set either by the mp3 picker or by the
	 * RecordingActivity result; null until one of them runs, which onConfirmSending reports as
	 * "Select File to upload".
	 */
	String selected_file_name = null;
	/**
	 * Request code for RecordingActivity; onActivityResult compares against it to recognise a
	 * recording result.
	 */
	int recording_data_file = 2;
	/**
	 * Request code for the contact list activity; its result fills the recipient field.
	 */
	int add_contacts_data = 4;
	/**
	 * Becomes true only after the time dialog accepts a valid date; onConfirmSending requires it
	 * when the specific-time option is checked, and scheduleSMS does nothing without it.
	 */
	boolean specific_time_set = false;
	String specific_time_string = null;
	/**
	 * Epoch milliseconds of the chosen send time, used as the RTC_WAKEUP trigger in scheduleSMS.
	 */
	long specific_time_set_val;
	
	SQLiteDatabase myDatabase;
	ScrollView myScrollView;
	int serverResponseCode = 0;
	ProgressDialog pdialog = null;
	static String previewServerUri = "http://voicenote.example/msg/msg.php";
	/**
	 * Target of the multipart upload of the selected audio file.
	 */
	static String upLoadServerUri = "http://www.voicenote.example/msg/upload_file.php";
	/**
	 * Endpoint passed to ServerConnection.schedule on both the upload and no-upload paths.
	 */
	static String postServerUri = "http://www.voicenote.example/msg/makemsg.php";
	/**
	 * One instance shared by both background send threads.
	 */
	ServerConnection scn = new ServerConnection();
	
	/**
	 * Limit in megabytes; onConfirmSending converts it to bytes as 5 * 1024 * 1024 = 5,242,880.
	 */
	int max_file_size = 5; //MB
	
	/**
	 * Sent as the theme argument on every schedule call, and also as the file type when the audio
	 * choice at index 0 is selected.
	 */
	String theme = "message";
	String theme_file = "No Background Music";
	
	/**
	 * Fallback for the email_subject_pref preference when the user has never set one.
	 */
	String subject_default = "My Voice Message";
	
	/**
	 * Builds the screen, creates the wake lock, restores saved text and wires every listener;
	 * nothing is sent from here, only from the confirm dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait is fixed, so the activity is not recreated by rotation while a send thread
		// still refers to its views.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", true);
		setContentView(R.layout.activity_main);
		
		// The wake lock is only created here; onConfirmSending acquires it just before a send
		// starts.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    this.wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		
		// Must follow setContentView because it looks up the three text fields by id.
		loadPrefernces();

		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
			// One-shot timer: after 5000 ms its thread passes the ad setup to the UI thread with
			// runOnUiThread, and then cancels itself so the timer thread ends after a single run.
			final Timer timer = new Timer();
	        timer.schedule(new TimerTask()
	        {
	          @Override
	          public void run()
	          {
	            runOnUiThread(new Runnable()
	            {
	              @Override
	            public void run()
	              {
	            	interstitial = new InterstitialAd(MainActivity.this);
	            	// Insert the Ad Unit ID
	            	interstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");

	 		        AdRequest adRequest = new AdRequest.Builder().build();
	 	            // Begin loading your interstitial.
	 	            interstitial.loadAd(adRequest);
	              }
	            });
	            timer.cancel();
	          }
	        }, 5000);
        // The subject row starts hidden and is shown only when email is chosen; the name row and
        // the no_file option stay hidden.
        final TableRow th = (TableRow)findViewById(R.id.enter_sub_row);
        th.setVisibility(View.GONE);
        final TableRow th3 = (TableRow)findViewById(R.id.enter_name_row);
        th3.setVisibility(View.GONE);
        final RadioButton no_file = (RadioButton)findViewById(R.id.no_file);
        no_file.setVisibility(View.GONE);
        
        final TableRow thp = (TableRow)findViewById(R.id.enter_per_msg_row);
        
        final CheckBox mycb = (CheckBox)findViewById(R.id.check_per_msg);
        // A checked box hides the personal-message row; onConfirmSending then skips that field's
        // check and sends an empty personal message.
        mycb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(mycb.isChecked())
				{
					thp.setVisibility(View.GONE);
				}
				else
				{
					thp.setVisibility(View.VISIBLE);
				}
				
			}
		});
        final RadioButton rbsms = (RadioButton)findViewById(R.id.rdsms);
        final RadioButton rbgmail = (RadioButton)findViewById(R.id.rdgmail);
        
        
        
        RadioGroup rdtype = (RadioGroup)findViewById(R.id.radiotype);
        // Switching between SMS and email clears the recipient, because a phone number and an
        // email address are not interchangeable, and it changes the keyboard and hint to match.
        rdtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
        	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				TableRow th = (TableRow)findViewById(R.id.enter_sub_row);
				
				final EditText rec = (EditText)findViewById(R.id.rec);
				rec.setText("");
				if(rbgmail.isChecked())
				{
					th.setVisibility(View.VISIBLE);
					rec.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					rec.setHint("Enter 1 Email address");
				}
				
				else if(rbsms.isChecked())
				{
					th.setVisibility(View.GONE);
					
					rec.setInputType(InputType.TYPE_CLASS_PHONE);
					rec.setHint("Enter 1 Phone No");
				}
			}
		});
        
        final RadioButton recorded_file = (RadioButton)findViewById(R.id.recorded_file);
        final RadioButton custom_file = (RadioButton)findViewById(R.id.custom_file);
        RadioGroup rdfile = (RadioGroup)findViewById(R.id.radiofile);
        // RadioGroup reports only changes, so picking the already checked option does not reopen
        // the recorder or the picker; the user has to switch away and back.
        rdfile.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				 if(recorded_file.isChecked())
				 {
					 // The recorded path comes back through onActivityResult under
					 // recording_data_file.
					 Intent intent = new Intent(MainActivity.this,RecordingActivity.class);
					 startActivityForResult(intent,recording_data_file);
				 }
				 else if(custom_file.isChecked())
				 {
					 select_file_to_upload();
				 }
				
				
				
			}
			// Opens a FileDialog under external storage that lists only .mp3 files and stores the
			// chosen path in selected_file_name.
			private void select_file_to_upload() {
				File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
				FileDialog fileDialog = new FileDialog(MainActivity.this, mPath);
				fileDialog.setFileEndsWith(".mp3");
				fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
					public void fileSelected(File file) {
						// The full path is kept for the upload, and only the label is shortened: a
						// 30-character path shows "..." followed by its last 20 characters.
						selected_file_name = file.toString();
						final RadioButton custom_file = (RadioButton)findViewById(R.id.custom_file);
						// show only the last 20 characters of long paths
						if(selected_file_name.length() > 20)
						{
							int length = selected_file_name.length();
							length = length - 20;
							String sfn = selected_file_name.substring(length);
							custom_file.setText("..."+sfn);
						}
						else
						{
							custom_file.setText(selected_file_name);
						}
					}
				});
				fileDialog.showDialog();
			}
		});
        
        final RadioButton rbimm = (RadioButton)findViewById(R.id.immediately);
        final RadioButton rbsp = (RadioButton)findViewById(R.id.specific_time);
        
        final Button set_time = (Button)findViewById(R.id.set_time);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // the specific-time option toggles it.
        set_time.setVisibility(View.INVISIBLE);
        RadioGroup rdsend = (RadioGroup)findViewById(R.id.radiosend);
        rdsend.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				 if(rbimm.isChecked())
				 {
					 set_time.setVisibility(View.INVISIBLE);
				 }
				 else if(rbsp.isChecked())
				 {
					 set_time.setVisibility(View.VISIBLE);
				 }
				
			}
		});
        
        Button settime = (Button)findViewById(R.id.set_time);
        settime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// Clearing the calendar zeroes the seconds and milliseconds, so a chosen 9:05
				// triggers at exactly 9:05:00.000 local time once the five fields are set below.
				final Calendar calendar = Calendar.getInstance();
				calendar.clear();
			
				final Dialog ad = new Dialog(MainActivity.this);
				ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ad.setContentView(R.layout.specific_time_dialog);
				// A separate calendar holding the current moment pre-fills the dialog fields.
				final Calendar c = Calendar.getInstance();
				final int mYear = c.get(Calendar.YEAR);
				final int mMonth = c.get(Calendar.MONTH);
				final int mDay = c.get(Calendar.DAY_OF_MONTH);
				final int mHour = c.get(Calendar.HOUR_OF_DAY);
				final int mMinute = c.get(Calendar.MINUTE);
				final EditText year = (EditText)ad.findViewById(R.id.year);
				year.setText(Integer.toString(mYear));
				final EditText month = (EditText)ad.findViewById(R.id.month);
				// Calendar.MONTH counts from 0, so January (0) is shown as 1.
				int month_number = mMonth + 1;
				month.setText(Integer.toString(month_number));
				final EditText day = (EditText)ad.findViewById(R.id.date);
				day.setText(Integer.toString(mDay));
				final EditText hour = (EditText)ad.findViewById(R.id.hour);
				hour.setText(Integer.toString(mHour));
				final EditText minute = (EditText)ad.findViewById(R.id.minute);
				// Pads single-digit minutes, so 5 is shown as "05".
				if(mMinute <10)
					minute.setText("0"+Integer.toString(mMinute));
				else
					minute.setText(Integer.toString(mMinute));
				
				Button spdone = (Button)ad.findViewById(R.id.specific_time_done);
				spdone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					
						// Any non-numeric field shows a toast and returns, leaving the dialog open
						// for correction.
						int iyear, imonth, iday, ihour, iminute;
						try
						{
						iyear = Integer.parseInt(year.getText().toString());
						imonth = Integer.parseInt(month.getText().toString());
						iday = Integer.parseInt(day.getText().toString());
						ihour = Integer.parseInt(hour.getText().toString());
						iminute = Integer.parseInt(minute.getText().toString());
						}
						catch(NumberFormatException e)
						{
							Toast.makeText(getApplicationContext(), "Invalid Date/Time", Toast.LENGTH_LONG).show();
							return;
						}
						String fminute;
						if(iminute < 10)
							fminute  = "0"+Integer.toString(iminute); 
						else
							fminute = Integer.toString(iminute);
						// Each part is checked against a fixed range; only when all pass is the
						// time stored and the dialog closed, and otherwise the dialog stays open
						// with a toast.
						if(iyear >= 2013 && iyear <=2070 && imonth >=1 && imonth<=12 && iday >=1 && iday<=31 && ihour>=0 && ihour<=23 && iminute>=0 && iminute<=59)
						{
							RadioButton rbt = (RadioButton)findViewById(R.id.specific_time);
							Button settime = (Button)findViewById(R.id.set_time);
							settime.setText("Change");
							// imonth is already limited to 1–12 by the check above, so getMonth
							// always returns a name here.
							String smonth = getMonth(imonth);
							
							if(smonth!=null)
							{	
								
							// The same "On Month d,yyyy at h:mm" text becomes the option's label
							// and is later stored as msg_time for scheduled messages.
							specific_time_string = "On "+smonth+" "+iday+","+iyear+" at "+ihour+":"+fminute;
							rbt.setText(specific_time_string);
							specific_time_set = true;
							// Subtracts one because Calendar months count from 0.
							calendar.set(iyear,imonth-1,iday,ihour,iminute);
							specific_time_set_val = calendar.getTimeInMillis();
							}
							ad.dismiss();
						}
						else
						{
							Toast.makeText(getApplicationContext(), "Invalid Date/Time", Toast.LENGTH_LONG).show();
						}
						
						
					}
					// Maps 1–12 to English month names and returns null for anything else.
					private String getMonth(int imonth)
					{
						String month = null;
						switch(imonth)
						{
						case 1:
							month = "January";
							break;
						case 2:
							month = "February";
							break;
						case 3:
							month = "March";
							break;
						case 4:
							month = "April";
							break;
						case 5:
							month = "May";
							break;
						case 6:
							month = "June";
							break;
						case 7:
							month = "July";
							break;
						case 8:
							month = "August";
							break;
						case 9:
							month = "September";
							break;
						case 10:
							 month = "October";
							break;
						case 11:
							month = "November";
							break;
						case 12:
							month = "December";
							break;
						}
						return month;
					}
				});
				Button cancel = (Button)ad.findViewById(R.id.specific_time_dialog_cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						//dismiss dialog box
						ad.dismiss();
					}
				});
				
				ad.setCancelable(true);
				ad.show();

				
				
				
			}
		});
        
        // Passes "sms" or "mail" according to the position of the checked type option (0 or 1);
        // the chosen recipient returns through onActivityResult under add_contacts_data.
        final ImageView add_rec_img = (ImageView)findViewById(R.id.add_rec);
        add_rec_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 			
						RadioGroup rdtype = (RadioGroup)findViewById(R.id.radiotype);
						int radioButtonID = rdtype.getCheckedRadioButtonId();
						View radioButton = rdtype.findViewById(radioButtonID);
						// With no option checked the id is -1, findViewById returns null and
						// indexOfChild gives -1, so no extra is added.
						int rdtype_val = rdtype.indexOfChild(radioButton);
						Intent cointent = new Intent(MainActivity.this,ListActivitySampleActivity.class);
						if(rdtype_val == 0)
							cointent.putExtra("rdtype", "sms");
						else if(rdtype_val == 1)
							cointent.putExtra("rdtype", "mail");
						startActivityForResult(cointent,add_contacts_data);
			}
		});
        
               
        // Opens the public demo page in whatever app handles ACTION_VIEW for the URL.
        Button preview = (Button)findViewById(R.id.preview);
        preview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String url = "http://voicenote.example/message";
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(url));
			    startActivity(i);
			}
		});
        
        // Edits the personal message in a larger dialog: the cursor is placed at the end of the
        // current text, Done copies the text back, and Cancel or back discards the edit.
        Button large = (Button)findViewById(R.id.large);
        large.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final EditText editmsg = (EditText)findViewById(R.id.pmessage);
				final String message = editmsg.getText().toString();
				final int position = message.length();
				final Dialog ad = new Dialog(MainActivity.this);
				ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ad.setContentView(R.layout.large_dialog);
				final EditText ed1 = (EditText)ad.findViewById(R.id.large_dialog_edittext);
				ed1.setText(message);
				ed1.setSelection(position);
				Button clear_dialog_bt = (Button)ad.findViewById(R.id.clear_large_dialog_text);
				clear_dialog_bt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						ed1.setText("");
					}
				});
				Button done = (Button)ad.findViewById(R.id.done);
				done.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						String inp1 = ed1.getText().toString();
						editmsg.setText(inp1);
						ad.dismiss();
					}
				});
				Button cancel = (Button)ad.findViewById(R.id.large_dialog_cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						ad.dismiss();
					}
				});
				
				ad.setCancelable(true);
				ad.show();
			}
		});
        
        Button help = (Button)findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Builds the help dialog by hand: HTML text rendered through Html.fromHtml in a
				// white TextView inside a ScrollView, so a long text can scroll within the dialog.
				final AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
				ad.setTitle("Help");
				
				
				LinearLayout layout = new LinearLayout(MainActivity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
			    layout.setGravity(Gravity.CENTER_HORIZONTAL);
			    layout.setOrientation(LinearLayout.VERTICAL);
			    layout.setPadding( 10, 0, 10, 0 );
		        myScrollView = new ScrollView(MainActivity.this);
		        
		        String hdata = "Thank you for downloading 'My Voice Message'. Please provide 5 star rating at app store if you like my app. " +
		        		"<br><br><b>About app:</b><br><br> " +
		        		"'My Voice Message' helps you send a text message (containing a tiny URL) to the recipient via SMS or Email. " +
		        		"When the recipient will open the link in any mobile device or computer, she will see a personalized page designed for her " +
		        		"<br><br><b>How to use:</b><br><br> " +
		        		"-\tEnter the recipient phone number or email (Only 1) " +
		        		"<br>-\tRecord your voice or upload mp3 file to be played on the page " +
		        		"<br>-   \tEnter the text message to be sent via SMS or Email, personal message to be displayed on the page " +
		        		"<br>-\t   Enter subject if you are sending email " +
		        		"<br>-\t   Schedule time for sending SMS message";
		        
		        	hdata = hdata +"<br>See demo page here: voicenote.example/message " +
		        			"<br><br><b>Author:</b> Alex Sample<b><br><br>Contact Email:</b> contact@voicenote.example ";
		        		
		        TextView tv2 = new TextView(MainActivity.this);
		        tv2.setTextColor(Color.WHITE);
		        tv2.setText(Html.fromHtml(hdata));
		        myScrollView.addView(tv2);
		        layout.addView(myScrollView);
		        ad.setView(layout);
		        ad.show();
			}
		});
        
        Button schedule = (Button)findViewById(R.id.schedule);
        // Sending always goes through a confirmation dialog; only the positive button reaches
        // onConfirmSending.
        schedule.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		
				AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
				dialog.setMessage("Confirm Sending?");
				dialog.setCancelable(true);
				dialog.setPositiveButton("Yes, Confirm!",
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            	onConfirmSending();
				            }
				        });
				dialog.setNegativeButton("Cancel",
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				            }
				        });
				
				dialog.show();
				
			}
		});
        Button exit = (Button)findViewById(R.id.exit);
        exit.setVisibility(View.GONE);
	}

	private void LoadAd() {}

	/**
	 * Sets an alarm that broadcasts to MyBroadcastReceiver with the message id at
	 * specific_time_set_val; RTC_WAKEUP fires even when the device is asleep.
	 */
	private void scheduleSMS(String mid)
	{
		if(specific_time_set)
		{
			// the message id in the intent's data keeps each scheduled message's alarm apart, even when
			// two random request codes are the same
			int request_code = new Random().nextInt(995) + 5;
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(this, MyBroadcastReceiver.class);
			intent.putExtra("mid", mid);
			intent.setData(Uri.fromParts("mid", mid, null));
			PendingIntent pi = PendingIntent.getBroadcast(this, request_code, intent, 0);
			am.set(AlarmManager.RTC_WAKEUP, specific_time_set_val, pi);
			// Scheduling ends the send path, so the wake lock taken in onConfirmSending is
			// released here, before the confirmation dialog.
			if(wl != null && wl.isHeld())
				wl.release();
			showServerResponse("Message scheduled! \nYou will be notified once it is sent");
		}
	}

	/**
	 * Formats epoch milliseconds with the given SimpleDateFormat pattern in the device's default
	 * time zone.
	 */
	public static String getDate(long milliSeconds, String dateFormat)
	{
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	/**
	 * The message reaches the default SMS service with no sent or delivery callbacks, so the
	 * confirmation dialog reports only that the send was handed off.
	 */
	private void sendSMS(String rec, String message)
	{
		SmsManager smsManager = SmsManager.getDefault();
		// The callers shown always append " \n" and a link, so their messages are never empty.
		if(message.length() < 1)
		{
			showError("Message Empty");
		}
		else if(message.length() <= 160)
		{
			smsManager.sendTextMessage(rec, null, message, null, null);
			showServerResponse("Message sent to: "+rec);
		}
		else
		{
			// long messages are split into several parts
			ArrayList<String> messageArray = smsManager.divideMessage(message);
			smsManager.sendMultipartTextMessage(rec, null, messageArray, null, null);
			showServerResponse("Message sent to: "+rec);
		}
		if(wl != null && wl.isHeld())
			wl.release();
	}

	/**
	 * Does not send anything itself: it opens a chooser of apps that accept message/rfc822, with
	 * the recipient, subject and text filled in.
	 */
	private void sendMail(String rec, String message, String subject)
	{
		Log.v("mail", " got here");
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{rec});
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, message);
		email.setType("message/rfc822");
		startActivity(Intent.createChooser(email, "Choose an Email client :"));
		// The wake lock is released as soon as the chooser launches, since the email app completes
		// the send.
		if(wl != null && wl.isHeld())
			wl.release();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
    }
	
	
	
	private PowerManager.WakeLock wl;
	/**
	 * Leaving the screen releases any held wake lock and saves the three text fields under the
	 * keys subject, message and personal_message, which loadPrefernces reads back; commit writes
	 * synchronously.
	 */
	@Override
	public void onPause() {
		 super.onPause();
		 if(wl != null && wl.isHeld())
			 wl.release();

		 SharedPreferences app_preferences =PreferenceManager.getDefaultSharedPreferences(this);
		 EditText sub = (EditText)findViewById(R.id.sub_message);
		 EditText msg = (EditText)findViewById(R.id.message);
		 EditText per_msg = (EditText)findViewById(R.id.pmessage);
		 SharedPreferences.Editor editor = app_preferences.edit();
		 if(!sub.equals(""))
			 editor.putString("subject", sub.getText().toString());
		 if(!msg.equals(""))
			 editor.putString("message", msg.getText().toString());
		 if(!per_msg.equals(""))
			 editor.putString("personal_message", per_msg.getText().toString());
		 editor.commit();
	}
	
	/**
	 * Opens the settings or the stored-messages screen; it returns false for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	    case R.id.menu_settings:
	        Intent intent = new Intent(this, MyPreferences.class);
            startActivity(intent);
			break;
	    case R.id.menu_messages:
	        Intent intent1 = new Intent(this, MyMessages.class);
	        startActivity(intent1);
	    	break;
	    		    	
		}
		return false;
	}
	
	/**
	 * Handles two results: a recording (recording_data_file) and a picked recipient
	 * (add_contacts_data).
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
	  if(requestCode == recording_data_file)
	  {
		if (resultCode == RESULT_OK)
		{
		  if (data != null)
		  {
		    String request = data.getStringExtra("recording");
		    String file_path = data.getStringExtra("file_path");
		    // Stores the path only when the recorder reports "success" and sends a path; the
		    // option label shows a fixed file name rather than the real path.
		    if(request.equals("success"))
		    {
		    	if(file_path != null)
		    	{
		    			selected_file_name = file_path;
		    			RadioButton record_file = (RadioButton)findViewById(R.id.recorded_file);
		    			record_file.setText("my_recorded_voice.mp3");
		    	}
		    }
		  }
		}
	  }
	  if(requestCode == add_contacts_data)
	  {
		if (resultCode == RESULT_OK)
		{
		  if (data != null)
		  {
		    // The picked recipient replaces the field's text only when the extra is present.
		    String rec = data.getStringExtra("recipient");
		    EditText rec_edit = (EditText) findViewById(R.id.rec);
		    if(rec != null)
		    	rec_edit.setText(rec);
		    if (requestCode == 10 && resultCode == RESULT_OK) 
		    {
	        	showError("fffffffff");
	       	    
	       	    Cursor cursor = null;
	       	    String email = "";
	       	    String name = "";
	       	    try {
	       	        //getData() method will have the Content Uri of the selected contact
	       	        Uri result = data.getData();
	       	        Log.v("DEBUG_TAG", "Got a contact result: " + result.toString());

	       	        //get the contact id from the Uri
	       	        
	       	        String id = result.getLastPathSegment();

	       	        //query for everything email
	       	        cursor = getContentResolver().query(Email.CONTENT_URI,null, Email.CONTACT_ID + "=?", new String[]{id}, null);

	       	        int nameId = cursor.getColumnIndex(Email.DISPLAY_NAME);
	       	        int emailIdx = cursor.getColumnIndex(Email.DATA);

	       	        //let's just get the first email
	       	        if (cursor.moveToFirst()) {
	       	            email = cursor.getString(emailIdx);
	       	            name = cursor.getString(nameId);                       
	       	            Log.v("DEBUG_TAG", "Got email: " + email);
	       	        } else {
	       	            Log.w("DEBUG_TAG", "No results");
	       	        }
	       	    } catch (Exception e) {
	       	        Log.e("DEBUG_TAG", "Failed to get email data", e);
	       	    } finally {
	       	        if (cursor != null) {
	       	            cursor.close();
	       	            
	       	        }
	           	    Toast.makeText(this, email+name, Toast.LENGTH_LONG).show();
	           	    if (email.length() == 0 && name.length() == 0) {
	       	            Toast.makeText(this, "No Email for Selected Contact", Toast.LENGTH_LONG).show();
	       	        }
	       	    }
		    }
		  }
		}
	  }
	  super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		 if (interstitial != null && interstitial.isLoaded()) {
		    interstitial.show();
	      }
		super.onBackPressed();
	}
	/**
	 * Validates the whole form, gathering every problem into one error dialog, and only starts a
	 * send thread when nothing is wrong.
	 */
	private void onConfirmSending() {
			EditText rec = (EditText)findViewById(R.id.rec);
			final String rec_str = rec.getText().toString();
			final RadioGroup rdtype = (RadioGroup)findViewById(R.id.radiotype);
			int radioButtonID = rdtype.getCheckedRadioButtonId();
			View radioButton = rdtype.findViewById(radioButtonID);
			// Each option is read by its position in its group: type 0 is SMS and 1 is email; send
			// timing 0 is immediate and 1 is specific time.
			final int rdtype_val = rdtype.indexOfChild(radioButton);
			final RadioGroup rdfile = (RadioGroup)findViewById(R.id.radiofile);
			int radiofilebtid = rdfile.getCheckedRadioButtonId();
			View radioButton1 = rdfile.findViewById(radiofilebtid);
			final int rdfile_val = rdfile.indexOfChild(radioButton1);
			final RadioGroup rdsend = (RadioGroup)findViewById(R.id.radiosend);
			int radioButtonID1 = rdsend.getCheckedRadioButtonId();
			View radioButton2 = rdsend.findViewById(radioButtonID1);
			final int rdsend_val = rdsend.indexOfChild(radioButton2);
			String err_msg = "";
			
			// Audio choices at positions 1 and 2 need an uploaded file; position 0 uses the theme
			// and position 3 sends "no" as the file type.
			if(rdfile_val == 1 || rdfile_val == 2)
			{
				if(selected_file_name == null)
					err_msg = err_msg +"\nSelect File to upload";
				else
				{
					File file = new File(selected_file_name);
					long flength = file.length();
					// For example, a 6 MB file is 6,291,456 bytes, which exceeds 5,242,880 and
					// adds an error. File.length() is 0 for a missing path, so such a file passes
					// here and is reported later by the FileNotFoundException handler.
					if(flength > max_file_size*1024L*1024)
					{
						err_msg = err_msg +"\nFile too large. (Max size:"+max_file_size+"MB)";
					}
				}
					
			}
			EditText mymsg = (EditText)findViewById(R.id.message);
			if(mymsg.getText().toString().equals(""))
				err_msg = err_msg+ "\nEnter message to be sent";
			
			final CheckBox mycb = (CheckBox)findViewById(R.id.check_per_msg);
	        if(!mycb.isChecked())
	        {
	        	EditText pmsg = (EditText)findViewById(R.id.pmessage);
				if(pmsg.getText().toString().equals(""))
					err_msg = err_msg+ "\nEnter personal message";
	        }
			if(rdtype_val == 1)
			{
				EditText submsg = (EditText)findViewById(R.id.sub_message);
				if(submsg.getText().toString().equals(""))
					err_msg = err_msg+ "\nEnter subject for email";
				// The email check only requires an "@" and a "." somewhere in the text.
				if(!rec_str.contains("@") || !rec_str.contains("."))
		        {
					err_msg = err_msg+ "\nInvalid email address";
		        	
		        }
				// Email goes through an external app chosen at send time, so it cannot be deferred
				// with an alarm.
				if(rdsend_val==1)
				{
					err_msg = err_msg+ "\nYou cannot schedule email message to be sent at specific time";
				}
			}
			if(rdsend_val==1 && specific_time_set==false)
			{
				err_msg = err_msg+ "\nSet time for sending message";
				
			}
			// Only one recipient is allowed, so commas and semicolons, the usual list separators,
			// are rejected.
			if(rec_str.equals("") || rec_str.contains(",") || rec_str.contains(";"))
			{
				err_msg = err_msg+ "\nInvalid recipient \nEnter valid and one recipient only";
			}
			
			
			if(!isallowed_upload_file())
				err_msg = err_msg+ "\nYou can upload file only once in a day";
			
			Log.v("upload", "up else block");
			if(!err_msg.equals(""))
		    	 showError(err_msg);
			  else
			  {
				  Log.v("upload", "else block");
				  // The device id and recipient name are read on the UI thread before either
				  // worker thread starts, and then captured as finals.
				  final String device_id = getUniqueDeviceId();
				  EditText submsg_rec = (EditText)findViewById(R.id.rec_name_on_cake);
				  final String cname = submsg_rec.getText().toString();
				  // Held until sendSMS, sendMail, scheduleSMS or showServerResponse releases it,
				  // which means every path inside the threads below must reach one of them.
				  wl.acquire();
				  if(rdfile_val == 1 || rdfile_val == 2)
					{
						// An indeterminate progress dialog that cannot be cancelled covers the
						// upload and the server call, and is closed after the thread's work.
						final ProgressDialog progress = ProgressDialog.show(this, "Processing","Please wait...", true,false);
						new Thread(new Runnable() { 
						    public void run() { 
						    	try
								{
									int file_upload = 1;
									CheckBox mycb = (CheckBox)findViewById(R.id.check_per_msg);
									String per_msg;
									if(!mycb.isChecked())
								    {
										EditText pmsg = (EditText)findViewById(R.id.pmessage);
										per_msg = pmsg.getText().toString();
								    }
									else
										per_msg = "";
									// doStart uploads the file and returns a message id; only a
									// reply starting with "and" counts as an upload id, and any
									// other reply, including null, ends with the retry message.
									FileInputStream fis = new FileInputStream(selected_file_name);
									uploadToServer htfu = new uploadToServer(upLoadServerUri,"noparamshere",selected_file_name);
									String mid_str = htfu.doStart(fis);
									if(mid_str==null || !mid_str.startsWith("and"))
									{
										runOnUiThread(new Runnable() {
									    	@SuppressWarnings("deprecation")
											public void run() {
									    		Log.v("errrrrrrrrr", "m null");
									    		showServerResponse("Unable to process request \nPlease try again");
									    	}
									    });
							     	}
									
									if(mid_str != null && mid_str.startsWith("and"))
									{
										EditText submsg_rec = (EditText)findViewById(R.id.rec_name_on_cake);
										String rec_name = submsg_rec.getText().toString();
										EditText sub_msg = (EditText)findViewById(R.id.sub_message);
										String sub_email = sub_msg.getText().toString();
										EditText msg_send = (EditText)findViewById(R.id.message);
										String msg_tosend = msg_send.getText().toString();
										// The reply array holds [0] "success" or "fail", [1] the
										// link, [2] the failure reason and [3] the message id used
										// for the database row and the alarm.
										final String[] resp_str = scn.schedule(MainActivity.this,postServerUri,device_id,cname,per_msg,mid_str,file_upload,"custom",theme);
										Log.v("resp msg", "m: "+resp_str[0]);
										final String rec_name_final = rec_name;
										final String sub_email_final = sub_email;
										final String msg_tosend_final = msg_tosend;
										final String pmsg_tosend_final = per_msg;
										final String response_msg = resp_str[0];
										final String turl = resp_str[1];
										final String reason_fail = resp_str[2];
										final String mid = resp_str[3];
										runOnUiThread(new Runnable() {
									    	@SuppressWarnings("deprecation")
											public void run() {
									    		Log.v("gt", "hre"+response_msg);	    
									    		// Falls back to a readable database if the writable
									    		// one cannot be opened.
									    		DatabaseHelper helper = new DatabaseHelper(MainActivity.this);
									    		try
											    {
									    		myDatabase = helper.getWritableDatabase();
											    }catch(SQLiteException e)
											    {
											    	myDatabase = helper.getReadableDatabase();
											    }						
									    		// The outgoing text is the user's message, a space,
									    		// a newline and the link, for example "Hi \n"
									    		// followed by the link.
									    		String final_msgsend = msg_tosend_final+" \n"+turl;
									    		if(response_msg.equals("fail"))
												{
									    			showServerResponse(reason_fail);
												}
												else if(response_msg.equals("success"))
												{
													String date_time = null;
													if(rdsend_val==0)
													{
														date_time = getCurrentTime();
													}
													else if(rdsend_val==1)
													{
														RadioButton rbt = (RadioButton)findViewById(R.id.specific_time);
														date_time = rbt.getText().toString();
													}
													
													// Status 1 marks a message sent at once, and 0 one
													// still waiting for its alarm.
													int status = 0;
													if(rdsend_val==0)
													{
														status = 1;
													}
													
													// Parameters bind every value, so quotes in user
													// text cannot break the statement.
													String sql = "INSERT INTO msgdb (mid,status,msgtype,rec,file_type,rec_name,subject,message,personal_message,msg_time)"+" VALUES (?,?,?,?,?,?,?,?,?,?)";
							                        myDatabase.execSQL(sql, new Object[]{String.valueOf(mid), status, rdtype_val, rec_str, "custom", rec_name_final, sub_email_final, final_msgsend, pmsg_tosend_final, String.valueOf(date_time)});
							                        myDatabase.close();
							                        // Type 0 sends an SMS now or sets its alarm, and
							                        // type 1 opens an email client; either way the
							                        // fields are then reset to the preference defaults.
							                        switch(rdtype_val)
							                		{
							                		case 0:
							                			if(rdsend_val==0)
							                			{
							                				sendSMS(rec_str,final_msgsend);
							                			}
							                			else
							                			{
							                				scheduleSMS(mid);
							                			}
							                			setDefaults();
							                			break;
							                		case 1:
							                			sendMail(rec_str,final_msgsend,sub_email_final);
							                			setDefaults();
							                			break;
							                		}
												}
												else
													showServerResponse("Unable to process request \nPlease try again");
												}
										     });
										 
									}
								}		
							catch(FileNotFoundException e)
							{
								runOnUiThread(new Runnable() {
									public void run() {
										showServerResponse("Unable to process request \nPlease try again");
									}
								});
								e.printStackTrace();
							}
						
						    	// Runs after the reply has been posted to the UI thread, whether
						    	// or not the upload succeeded, so the progress dialog closes on
						    	// every path that reaches it.
						    	progress.cancel();
						    
						    } 
						  }).start();
					
						

					}
					else if(rdfile_val==0 || rdfile_val==3)
						{
							//do in thread calling schedule
							final ProgressDialog progress = ProgressDialog.show(this, "Processing","Please wait...", true,false);
							new Thread(new Runnable() { 
							    public void run() {
						        String per_msg;
						        
								if(!mycb.isChecked())
							    {
						        	EditText pmsg = (EditText)findViewById(R.id.pmessage);
									per_msg = pmsg.getText().toString();
							    }
								else
									per_msg = "";
								String file_type = null;
								int file_upload = 0;
								if(rdfile_val==0)
									file_type = theme;
								else if(rdfile_val==3)
									file_type="no";
								//calling schedule server method
								final String[] resp_str = scn.schedule(MainActivity.this,postServerUri,device_id,cname,per_msg,"no",file_upload,file_type,theme);
								final String response_msg = resp_str[0];
								final String turl = resp_str[1];
								final String reason_fail = resp_str[2];
								final String mid = resp_str[3];
								String rec_name;
								String sub_email;
								String msg_tosend;
							    EditText submsg_rec = (EditText)findViewById(R.id.rec_name_on_cake);
							    rec_name = submsg_rec.getText().toString();
							    EditText sub_msg = (EditText)findViewById(R.id.sub_message);
							    sub_email = sub_msg.getText().toString();
							    EditText msg_send = (EditText)findViewById(R.id.message);
							    msg_tosend = msg_send.getText().toString();
							    final String ftype_final = file_type;
							    final String rec_name_final = rec_name;
							    final String sub_email_final = sub_email;
							    final String msg_tosend_final = msg_tosend;
							    final String pmsg_tosend_final = per_msg;
								 runOnUiThread(new Runnable() {
								    	public void run() {
								    	
							    
							    DatabaseHelper helper = new DatabaseHelper(MainActivity.this);
							    try
							    {
							    myDatabase = helper.getWritableDatabase();
							    }catch(SQLiteException e)
							    {
							    	myDatabase = helper.getReadableDatabase();
							    }
							    // Same handling as the upload path, except that the stored file
							    // type is ftype_final rather than "custom".
							    String final_msgsend = msg_tosend_final+" \n"+turl;
									if(response_msg.equals("fail"))
									{
										showServerResponse(reason_fail);
									}
									else if(response_msg.equals("success"))
									{
										String date_time = null;
										if(rdsend_val==0)
										{
											date_time = getCurrentTime();
										}
										else if(rdsend_val==1)
										{
											RadioButton rbt = (RadioButton)findViewById(R.id.specific_time);
											date_time = rbt.getText().toString();
										}
										
										int status = 0;
										if(rdsend_val==0)
										{
											status = 1;
										}
										
										String sql = "INSERT INTO msgdb (mid,status,msgtype,rec,file_type,rec_name,subject,message,personal_message,msg_time)"+" VALUES (?,?,?,?,?,?,?,?,?,?)";
				                        myDatabase.execSQL(sql, new Object[]{String.valueOf(mid), status, rdtype_val, rec_str, ftype_final, rec_name_final, sub_email_final, final_msgsend, pmsg_tosend_final, String.valueOf(date_time)});
				                        myDatabase.close();
				                        switch(rdtype_val)
				                		{
				                		case 0:
				                			if(rdsend_val==0)
				                			{
				                				sendSMS(rec_str,final_msgsend);
				                			}
				                			else
				                			{
				                				scheduleSMS(mid);
				                			}
				                			setDefaults();
				                			break;
				                		case 1:
				                			sendMail(rec_str,final_msgsend,sub_email_final);
				                			setDefaults();
				                			break;
				                		}
									}	
									else
										{
										showServerResponse("Unable to process request \nPlease try again");
										}
								    	}
								     });
								
								progress.cancel();
							    	
							    } 
							  }).start();
						}
				  
			  }
		
	}
	// builds a device id from the phone, SIM and Android ids
	private String getUniqueDeviceId() {
		// Combines the telephony device id, the SIM serial and ANDROID_ID into one UUID string
		// that is sent to the server.
		TelephonyManager tm = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text "null", so hashCode below never
		// sees null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
		                      android.provider.Settings.Secure.ANDROID_ID);

		
		// The high 64 bits come from the ANDROID_ID hash; the low 64 bits take the device-id hash
		// shifted into the top 32 bits, OR-ed with the serial hash, which is widened to long
		// first, so a negative serial hash sets all of the upper 32 bits.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		return deviceId;
		
		
	}
	private boolean isallowed_upload_file()
	{
		return true;
	}
	/**
	 * Shows a server result or status in a dialog that can only be closed with Ok, and releases
	 * the wake lock because each path that cannot send ends here.
	 */
	private void showServerResponse(String string) {
                        	AlertDialog.Builder dialog1 = new AlertDialog.Builder(MainActivity.this);
                        	dialog1.setMessage(string);
                        	dialog1.setCancelable(false);
                        	dialog1.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int id) {
						            dialog.dismiss();
						        }
						    });
                        	dialog1.show();
		if(wl != null && wl.isHeld())
			 wl.release();
		}
	
	/**
	 * Formats the current local time like the specific-time label, for example minute 5 gives
	 * ":05", so msg_time has the same format for immediate and scheduled messages.
	 */
	private String getCurrentTime() 
	{
		final Calendar c = Calendar.getInstance();
		final int mYear = c.get(Calendar.YEAR);
		final int mMonth = c.get(Calendar.MONTH);
		final int mDay = c.get(Calendar.DAY_OF_MONTH);
		final int mHour = c.get(Calendar.HOUR_OF_DAY);
		final int mMinute = c.get(Calendar.MINUTE);
		// Calendar.MONTH counts from 0 while getMonth expects 1–12.
		String smonth = getMonth(mMonth + 1);
		String c_time = "On "+smonth+" "+mDay+","+mYear+" at "+mHour+":"+(mMinute < 10 ? "0" : "")+mMinute;
		
		return c_time;
	}
	/**
	 * Maps 1–12 to English month names and returns null for any other value.
	 */
	private String getMonth(int mMonth)
	{
		String month = null;
		switch(mMonth)
		{
		case 1:
			month = "January";
			break;
		case 2:
			month = "February";
			break;
		case 3:
			month = "March";
			break;
		case 4:
			month = "April";
			break;
		case 5:
			month = "May";
			break;
		case 6:
			month = "June";
			break;
		case 7:
			month = "July";
			break;
		case 8:
			month = "August";
			break;
		case 9:
			month = "September";
			break;
		case 10:
			 month = "October";
			break;
		case 11:
			month = "November";
			break;
		case 12:
			month = "December";
			break;
		}
		return month;
	}
	/**
	 * Prefixes "Error: " and does not touch the wake lock; validation errors appear before
	 * onConfirmSending acquires it.
	 */
	private void showError(String string) {
		AlertDialog.Builder dialog1 = new AlertDialog.Builder(MainActivity.this);
    	
    	dialog1.setMessage("Error: "+string);
    	dialog1.setCancelable(false);
    	dialog1.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.dismiss();
	        }
	    });
    	dialog1.show();
		
	}
	/**
	 * For each field the text saved in onPause comes first, then the user's preference default,
	 * then the built-in default; a saved empty string also falls back, so a blank saved "message"
	 * shows message_pref.
	 */
	private void loadPrefernces()
	{
		//get existing settings
        SharedPreferences app_preferences =PreferenceManager.getDefaultSharedPreferences(this);
        String email_subject_pref = app_preferences.getString("email_subject_pref",subject_default);
        String message_pref = app_preferences.getString("message_pref","Open following link to view my message");
        String per_message_pref = app_preferences.getString("per_message_pref","");
        String email_subject = app_preferences.getString("subject",email_subject_pref);
        String message = app_preferences.getString("message",message_pref);
        String per_message = app_preferences.getString("personal_message",per_message_pref);
        if(email_subject.equals(""))
        	email_subject = email_subject_pref;
		if(message.equals(""))
			message = message_pref;
		if(per_message.equals(""))
			per_message = per_message_pref;
        EditText sub = (EditText)findViewById(R.id.sub_message);
        EditText msg = (EditText)findViewById(R.id.message);
        EditText per_msg = (EditText)findViewById(R.id.pmessage);
        sub.setText(email_subject);
        msg.setText(message);
        per_msg.setText(per_message);
        
	}
	/**
	 * Called after each send so the next message starts from the preference defaults rather than
	 * the text just sent.
	 */
	private void setDefaults()
	{
		SharedPreferences app_preferences =PreferenceManager.getDefaultSharedPreferences(this);
		String email_subject_pref = app_preferences.getString("email_subject_pref",subject_default);
        String message_pref = app_preferences.getString("message_pref","Open following link to view my message");
        String per_message_pref = app_preferences.getString("per_message_pref","");
        
        EditText sub = (EditText)findViewById(R.id.sub_message);
        EditText msg = (EditText)findViewById(R.id.message);
        EditText per_msg = (EditText)findViewById(R.id.pmessage);
        sub.setText(email_subject_pref);
        msg.setText(message_pref);
        per_msg.setText(per_message_pref);
	}
}
