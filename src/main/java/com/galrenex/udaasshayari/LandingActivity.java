/*
 * Runs the app's start screen. On creation it sets up shared helpers, a pulse animation for
 * pressed buttons, an ad banner when a network is up, an update prompt and a dialog for one unread
 * notification. 800 ms later it animates the menu buttons in and fetches a featured-app banner.
 * Category buttons open HomeActivity at once when their id is listed in the comma-separated
 * offlineCategories setting or is 0. Otherwise they ask DatabaseHandler for the listing and show a
 * spinner, and feedCallback later records the category, closes the spinner and opens HomeActivity,
 * with currentCategory and ringProgressDialog carrying state between those steps.
 */
package com.galrenex.udaasshayari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.firebase.client.Firebase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingActivity extends Activity {

	/**
	 * Package id from the notification row shown by showNewApp; the dialog's OK handler reads it
	 * later to build the store link.
	 */
	private String AppPackage = null;
	private String TAG;
	/**
	 * The _id of the notification row on screen; the OK handler marks that row showed=1.
	 */
	private int newAppNotificationId = 0;
    /**
     * Category id of the last pressed category button. It is set by activityActions or
     * latestAction and read by feedCallback, so a second press before the callback changes which
     * category gets recorded and opened.
     */
    private int currentCategory;
	private DatabaseHandler dbHandler;
	private DisplayMetrics metrics;
	private Config config;
	ProgressDialog ringProgressDialog;
	private String device_id;
	AQuery aq;
	AdView adView = null;
	private AlphaAnimation buttonAnimation;
	/**
	 * Played on every button passed to activityActions or latestAction.
	 */
	AnimationSet growAndShrink;
	private String pkgName;
	GoogleCloudMessaging gcm;
	/**
	 * Set in onCreate to the newest instance; the delayed runnable calls getFeaturedApp through
	 * it.
	 */
	static LandingActivity classRef = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);
		Firebase.setAndroidContext(this);
		dbHandler = new DatabaseHandler(this);
		config = new Config(this);

		aq = new AQuery(this);

		classRef = this;

		buttonAnimation = new AlphaAnimation(1f, .8f);

		// Grows to 105% around the view's centre over 200 ms; shrink starts at 200 ms and returns
		// to 100%, so one pulse lasts 400 ms.
		ScaleAnimation grow = new ScaleAnimation(1,1.05f,1,1.05f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		grow.setDuration(200);
		ScaleAnimation shrink =new ScaleAnimation(1.05f,1,1.05f,1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		shrink.setDuration(200);
		shrink.setStartOffset(200);
		// The true argument makes both scales share the set's linear interpolator.
		growAndShrink =new AnimationSet(true);
		growAndShrink.setInterpolator(new LinearInterpolator());
		growAndShrink.addAnimation(grow);
		growAndShrink.addAnimation(shrink);

		pkgName = getApplication().getPackageName();

		// Two-letter lower-case country code, or null when none can be read.
		final String userCountry = getUserCountry(LandingActivity.this);

		// Sent as utm_term in the store URL built by activityActions.
		device_id = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Ads are set up only when the network is available at creation time.
		if(dbHandler.isNetworkAvailable()){
			// The spinner is shown and dismissed at once; the field keeps this dialog until a
			// category fetch replaces it.
			ringProgressDialog = ProgressDialog.show(LandingActivity.this, null, "Please wait ...", true);
			ringProgressDialog.dismiss();

			initAds();

			if(config.getLocal("GCMProjectId") != null){
			}
		}

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		try{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
			// versionCode is compared as a float with the latestVersion setting; for example,
			// versionCode 7 against "8" shows the update dialog, and 8 against "8" does not.
			float curVer = pInfo.versionCode;
			if(config.getLocal("latestVersion") != null ){
				if(curVer < Float.valueOf(config.getLocal("latestVersion"))){
					Log.e(TAG, "Please, Update new version is available!");
					showUpdateApp();
				}
			}
		} catch( PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}

		Handler handler = new Handler();

		// Runs 800 ms after onCreate. It reads userCountry, which is why that variable is final,
		// and calls getFeaturedApp through classRef, the most recently created instance.
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				LinearLayout ll = (LinearLayout) findViewById(R.id.buttonLayout);
				int childcount = ll.getChildCount();
				// The loop stops before the last child, which keeps its layout visibility and gets
				// no animation; odd indexes bounce in from the left, even ones from the right.
				for(int i = 0 ; i < childcount - 1 ; i++){
					View v = ll.getChildAt(i);
					// the store button is only shown for users in Pakistan
					if(v.getId() == R.id.gotoStore && !"pk".equals(userCountry)){
						v.setVisibility(View.GONE);
					}else{
						v.setVisibility(View.VISIBLE);
					}

					if (i%2 == 1)
						YoYo.with(Techniques.BounceInLeft).duration(1000).playOn(v);
					else YoYo.with(Techniques.BounceInRight).duration(1000).playOn(v);
				}

				classRef.getFeaturedApp();
			}

		}, 800);
		// Sends one screen-view hit named Landing on the app tracker each time the activity is
		// created.
		Tracker t = ( (MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Landing");
		t.send(new HitBuilders.AppViewBuilder().build());

		showNewApp();
	}


	/**
	 * Reads one row with showed=0, using column 0 as the id, 1 as the title, 3 as the description
	 * and 4 as the package. The row is marked shown only when OK is pressed, so closing the dialog
	 * another way brings the same row back on the next onCreate.
	 */
	private void showNewApp(){
		final Cursor c = dbHandler.query("select * from notifications where showed=0 limit 1");
		Log.e(TAG, "Unread notifications:" + c.getCount());
		if( c == null || c.getCount() < 1) return;

		Log.e(TAG, "title:" + c.getString(1));
		Log.e(TAG, "Desc:" + c.getString(3));
		Log.e(TAG, "Link:" + c.getString(4));
		newAppNotificationId = c.getInt(0);
		String AppName = c.getString(1);
		String AppDetail = c.getString(3);
		AppPackage = c.getString(4);

		new AlertDialog.Builder(this)
				.setTitle(AppName)
				.setMessage(AppDetail)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Log.e(TAG, "got click on OK?");

						ContentValues insertmap = new ContentValues();
						insertmap.put("showed", 1);
						dbHandler.update("notifications", insertmap, "_id=" + newAppNotificationId);
						Uri uri = Uri.parse("market://details?id=" + AppPackage);
						Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(myAppLinkToMarket);
						} catch (ActivityNotFoundException e) {}

					}
				}).show();

	}

	String regid;

	public void getGCMRegId(String fcmToken){
	}


	/**
	 * Tries the SIM country first and uses the network country only when the SIM value isn't two
	 * characters and the phone isn't CDMA. For example, a SIM reporting "PK" gives "pk". Any
	 * exception, or no usable code, returns null.
	 */
	public static String getUserCountry(Context context) {
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
				return simCountry.toLowerCase(Locale.US);
			} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					return networkCountry.toLowerCase(Locale.US);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Quick Update opens this app's store page; if no app can handle the market link, the
	 * exception is swallowed and nothing opens. Later only closes the dialog.
	 */
	public void showUpdateApp(){
		  new AlertDialog.Builder( this)
         .setIcon( android.R.drawable.ic_dialog_alert)
         .setTitle(R.string.app_name)
         .setMessage(R.string.update_available)
         .setPositiveButton("Quick Update", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
            		Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
			    	Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
			    	try {
			    	    startActivity(myAppLinkToMarket);
			    	} catch (ActivityNotFoundException e) {
			    	}
             }

         })
         .setNegativeButton(R.string.later, null)
         .show();
	}


	/**
	 * Inflates the popup layout into a full-width, content-high PopupWindow centred over the
	 * landingPage view; any failure is only printed.
	 */
	public void showFullscreen() {
		
   	    try { 
   	        // We need to get the instance of the LayoutInflater 
   	        
   	        RelativeLayout sView = (RelativeLayout) findViewById(R.id.landingPage);
   	        LayoutInflater inflater = (LayoutInflater) getBaseContext()
   	                .getSystemService(LAYOUT_INFLATER_SERVICE); 
   	        View popupView = inflater.inflate(R.layout.popup, null);
   	        final PopupWindow pw = new PopupWindow(popupView, 
   	                       LayoutParams.MATCH_PARENT, 
   	                          LayoutParams.WRAP_CONTENT);
   	   
   	        pw.showAtLocation( sView, 
   	                         Gravity.CENTER, 
   	                0,0);
   	      
   	    } catch (Exception e) { 
   	        e.printStackTrace();
   	 
   	    } 
   }
 
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Prompts only when offline and offlinemode is exactly "false" (matches needs the whole
	    // string to match). Choosing Offline Mode sets it to "true", which stops the prompt until
	    // feedCallback resets it.
	    if(!dbHandler.isNetworkAvailable() && config.getLocal("offlinemode") != null && config.getLocal("offlinemode").matches("false")){
	    	showNoInternetDialog();
	    }
	  }
	
	/**
	 * Loads the featured-app banner asynchronously with AQuery; a null json means the request gave
	 * nothing and the callback returns without changing the view.
	 */
	private void getFeaturedApp(){
		String url = "http://api.promo-network.example/1.2/featuredbanner/YOUR_API_KEY/";
		Log.e(TAG, url);
		
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
	        public void callback(String url, JSONObject json, AjaxStatus status) {
	        	if (json == null) return;
	        	JSONArray appjsonData = null;
	        	// The promotion array is read only for its check; if it is missing, the exception
	        	// is caught after apps was already assigned, so the banner still loads.
	        	try {
					appjsonData = json.getJSONArray("apps");
					json.getJSONArray("promotion");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	        	if(appjsonData != null){
					try {
						// Only the first entry of apps is used.
						JSONObject jsonData = appjsonData.getJSONObject(0);
						
						Log.e(TAG, "DPI" + metrics.densityDpi); 
						
						// Picks the banner file by screen density. HIGH gets the 240dpi_ prefix,
						// XXHIGH 480dpi_, and XXXHIGH 640dpi_, while any other density, XHIGH
						// included, gets the unprefixed name. For example, densityDpi 480 loads
						// "480dpi_" plus the banner value.
						if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) aq.id(R.id.FeaturedApp).image("http://www.promo-network.example/app/240dpi_" + jsonData.getString("banner"), true, true);
						else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) aq.id(R.id.FeaturedApp).image("http://www.promo-network.example/app/480dpi_" + jsonData.getString("banner"), true, true);
						else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) aq.id(R.id.FeaturedApp).image("http://www.promo-network.example/app/640dpi_" + jsonData.getString("banner"), true, true);
						else aq.id(R.id.FeaturedApp).image("http://www.promo-network.example/app/" + jsonData.getString("banner"), true, true);
						
						ImageButton featuredLayout = (ImageButton) findViewById(R.id.FeaturedApp);
						// The package name is kept in the button's content description;
						// openAppFunc reads it back on click.
						featuredLayout.setContentDescription(jsonData.getString("package"));
						aq.id(R.id.FeaturedApp).visible();
						
						YoYo.with(Techniques.BounceInDown).duration(1000).playOn(findViewById(R.id.FeaturedApp));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}
	        }
		});
	}
	
	/**
	 * Close finishes the activity, and Setting opens wireless settings and then finishes. The
	 * Offline Mode button is added only while offlinemode is "false".
	 */
	public void showNoInternetDialog() {
	    AlertDialog.Builder alertD = new AlertDialog.Builder(this);
	    alertD.setIcon(android.R.drawable.ic_dialog_alert);
	    alertD.setTitle(R.string.app_name);
	    alertD.setMessage(R.string.no_internet_connection);
	    alertD.setPositiveButton("Close", new DialogInterface.OnClickListener() {

	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	        finish();
	      }
	    });
	    
	    Log.e(TAG, "Show offline " + config.getLocal("offlinemode"));
	   
	    if(config.getLocal("offlinemode") != null && config.getLocal("offlinemode").matches("false")){
	    	Log.e(TAG, "Got there!");
	    	alertD.setNegativeButton("Offline Mode", new DialogInterface.OnClickListener() {

		      public void onClick(DialogInterface dialog, int id) {
		    	  //Set flag
		    	  config.setLocal("offlinemode", "true");
		          dialog.dismiss();
		      }
		    });
	    }
	    
	    alertD.setNeutralButton("Setting", new DialogInterface.OnClickListener() {

		      public void onClick(DialogInterface dialog, int id) {
		          try { 
		        	  startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); 
		        	  finish();
		          } catch (ActivityNotFoundException e) {
		        	  
		          }
		      }
		    });

	    alertD.show();
	  }
	
	
	/**
	 * Expects the view's content description to hold a package name; passes it with "2" to
	 * gotClick before opening its store page.
	 */
	public void openAppFunc(View v){
		dbHandler.gotClick(v.getContentDescription().toString(), "2");
		Uri uri = Uri.parse("market://details?id=" + v.getContentDescription());
    	Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
    	try {
    	    startActivity(myAppLinkToMarket);
    	} catch (ActivityNotFoundException e) {
    	}
	}

	/**
	 * Dispatches on the view id. Any id not listed goes to the default branch, which expects the
	 * content description to be an integer category id; Integer.valueOf throws if it isn't.
	 */
	public void activityActions(View v) {

		v.startAnimation(growAndShrink);

		Intent navIntent;
		switch (v.getId()) {
			case R.id.gotoStore:
				if (dbHandler.isNetworkAvailable()) {
					navIntent = new Intent(getApplicationContext(), StoreSite.class);
					final String url = config.getLocal("shopurl")
							+ "?utm_source=partnernetwork&utm_medium=inapp&utm_campaign=" + pkgName + "&utm_term=" + device_id;
					Log.e("Landing", "STORE URL IS " + url);
					navIntent.putExtra("url", url);
					startActivity(navIntent);
				} else {
					Toast.makeText(getApplicationContext(), "Sorry, Internet is required.", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btnShare:
				// Passes this app's own package with "5" to gotClick before the share sheet opens.
				dbHandler.gotClick(getApplication().getPackageName(), "5");
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Download my recommended app of " + getString(R.string.app_name)+ " at http://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				break;
			case R.id.btnMore:
				if (dbHandler.isNetworkAvailable()) {
					navIntent = new Intent(getApplicationContext(), appsternetworkActivity.class);
					startActivity(navIntent);
				} else {
					Toast.makeText(getApplicationContext(), "Sorry, Internet is required.", Toast.LENGTH_SHORT).show();
				}
				break;
			default:

				Boolean OfflineAvailable = false;
				currentCategory = Integer.valueOf(v.getContentDescription().toString());

				// Each stored entry is compared with matches, a whole-string regex test. For
				// example, "3,7" and category 7 make it available offline, so HomeActivity opens
				// without a fetch.
				if(config.getLocal("offlineCategories") != null){
					String[] oldData = config.getLocal("offlineCategories").split(",");
					Log.e(TAG, "Offline Categories : " + oldData[0]);

					for(int b = 0 ; b < oldData.length ; b++){
						if(oldData[b].matches("" + currentCategory)){
							OfflineAvailable = true;
						}
					}
				}

				// Category 0 always opens HomeActivity directly. Others fetch first, and
				// feedCallback is left to open HomeActivity.
				if(!OfflineAvailable && currentCategory != 0){
					dbHandler.getListingFromService(String.valueOf(currentCategory));
					ringProgressDialog = ProgressDialog.show(LandingActivity.this, null, "Please wait ...", true);
				}else{
					navIntent = new Intent(getApplicationContext(), HomeActivity.class);
					navIntent.putExtra("catId", currentCategory);
					startActivity(navIntent);
				}
				break;
		}
	}

	/**
	 * Works like the default branch of activityActions for any view, but also passes ltFlag 1 to
	 * HomeActivity when it opens it directly.
	 */
	public void latestAction(View v) {

		v.startAnimation(growAndShrink);
		Intent navIntent;
		int id = v.getId();

		Boolean OfflineAvailable = false;
		currentCategory = Integer.valueOf(v.getContentDescription().toString());

		if(config.getLocal("offlineCategories") != null){
			String[] oldData = config.getLocal("offlineCategories").split(",");
			Log.e(TAG, "Offline Categories : " + oldData[0]);

			for(int b = 0 ; b < oldData.length ; b++){
				if(oldData[b].matches("" + currentCategory)){
					OfflineAvailable = true;
				}
			}
		}

		if(!OfflineAvailable && currentCategory != 0){
			dbHandler.getListingFromService(String.valueOf(currentCategory));
			ringProgressDialog = ProgressDialog.show(LandingActivity.this, null, "Please wait ...", true);
		}else{
			navIntent = new Intent(getApplicationContext(), HomeActivity.class);
			navIntent.putExtra("catId", currentCategory);
			navIntent.putExtra("ltFlag", 1);
			startActivity(navIntent);
		}

	}
	
	/**
	 * Adds currentCategory to offlineCategories if it isn't there, and writes the list back. For
	 * example, "3,7" with category 5 becomes "3,7,5", while "3,7" with 7 becomes "3,7,", and split
	 * drops that trailing empty entry on the next read. It then closes the spinner, sets
	 * offlinemode to "false" and opens HomeActivity for the category.
	 */
	public void feedCallback(){
		
		Log.e("CAl", "Received Callback");
		
		String[] oldData;
		String finalString;
		if(config.getLocal("offlineCategories") != null){
			oldData = config.getLocal("offlineCategories").split(",");
			Log.e(TAG, "Offline Categories : " + oldData[0]);
			
			 Boolean MatchFound = false;
			 StringBuilder sb = new StringBuilder();
			 for(int b = 0 ; b < oldData.length ; b++){
				 if(oldData[b].matches("" + currentCategory)){
					 MatchFound = true;
				 }
				 sb.append(oldData[b]).append(",");
			 }
			
			 if (MatchFound) finalString = sb.toString();
			 else finalString = sb.toString() + currentCategory;
		}else{
			finalString = "" + currentCategory;
		}
		
		config.setLocal("offlineCategories", finalString);
		
		// Dismisses whichever spinner is in the field, normally the one shown by the category
		// press that started the fetch.
		ringProgressDialog.dismiss();
		Intent navIntent = new Intent(getApplicationContext(), HomeActivity.class);
		navIntent.putExtra("catId", currentCategory);
		config.setLocal("offlinemode", "false");
		startActivity(navIntent);
	}
	
	/**
	 * Adds a smart banner to the ad layout using the admobFooter setting as the unit id; with no
	 * such setting, no ad view is made.
	 */
	private void initAds(){
		if( config.getLocal("admobFooter") != null ){
			LinearLayout ll = (LinearLayout) findViewById(R.id.ad);
			adView = new AdView(this);
			adView.setAdUnitId( config.getLocal("admobFooter") );
			adView.setAdSize( AdSize.SMART_BANNER);
			AdRequest adRequest = new AdRequest.Builder().build();
			if (adView.getAdSize() != null || adView.getAdUnitId() != null){
				adView.loadAd(adRequest);
			}
			ll.addView(adView);
		}
	}
	


	@Override
	public void onDestroy() {
		// The ad view is destroyed before super.onDestroy; adView is null when initAds added
		// nothing.
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}
		
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back opens a quit prompt, and returning true consumes the key so the default back
	    // handling doesn't finish the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	new AlertDialog.Builder( this)
            .setIcon( android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.app_name)
            .setMessage(R.string.really_quit)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	finish();
            		// When this is the task root and Config.CLEAR_CACHE is set, AQuery's cache is
            		// cleaned asynchronously: cleaning starts above 3,000,000 bytes and trims to
            		// 2,000,000.
            		if (isTaskRoot() && Config.CLEAR_CACHE) {
	    			    long triggerSize = 3000000L;
	    			    long targetSize = 2000000L;
	    			    AQUtility.cleanCacheAsync(getApplicationContext(), triggerSize, targetSize);
	    			}
                }

            })
            .setNeutralButton("Rate Us!", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                 	 Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
			    	Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
			    	try {
			    	    startActivity(myAppLinkToMarket);
			    	} catch (ActivityNotFoundException e) {
			    	}
                  }
              })
            .setNegativeButton(R.string.no, null)
	        .show();
	        
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

}
