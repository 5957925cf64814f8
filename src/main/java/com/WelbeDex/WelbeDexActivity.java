/*
 * Hosts a single HTML5WebView and decides which site page it shows. onCreate registers for push
 * notifications, builds and configures the view, and mirrors the activity lifecycle into a
 * LifecycleRegistry. Then, if the device is online, it picks a page from the launch intent:
 * browser-call extras first, a push payload second, and the mobile start page otherwise. Later
 * pages arrive through onNewIntent, or through myLiveData, which neuepush fills from push messages
 * and onCreate observes. JavaScript alert and confirm calls from the view are shown here as native
 * dialogs.
 */
package com.WelbeDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.pushwoosh.Pushwoosh;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WelbeDexActivity extends Activity implements LifecycleOwner{
	
	//webview variables
	HTML5WebView webView;
	final Activity activity = this;
	/**
	 * The last URL built from intent or push data. It is compared with the current URL so the same
	 * page is not loaded twice.
	 */
	String appWebViewTempUrl = null;
	/**
	 * Updated in every lifecycle callback, so the LiveData observer is active only while the
	 * activity is at least STARTED.
	 */
	private LifecycleRegistry lifecycleRegistry;
	private MutableLiveData<String> myLiveData = new MutableLiveData<>();
	/**
	 * Constructing this stores myLiveData in neuepush's static field, which links push handling to
	 * this activity. A newer activity instance replaces that link.
	 */
	private neuepush Vneuepush = new neuepush(myLiveData);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		register_push();
		  
		super.onCreate(savedInstanceState);
		// Needs this activity as context, because the view casts it to Activity and to
		// WelbeDexActivity.
		webView = new HTML5WebView(this);
		setContentView(webView.getLayout());
		
		webView.progressloading_show(this);

		// Pads the decor view by the system-bar insets and consumes them, so content stays clear
		// of the bars.
		ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
			v.setPadding(insets.getSystemWindowInsetLeft(), 
						 insets.getSystemWindowInsetTop(),
					  	 insets.getSystemWindowInsetRight(), 
					  	 insets.getSystemWindowInsetBottom());
			return WindowInsetsCompat.CONSUMED;
		});
		
		//Allow zooming
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		
		// Create LifecycleOwner
		lifecycleRegistry = new LifecycleRegistry(this);
		// Observers start receiving values only once onStart moves the registry to STARTED.
		lifecycleRegistry.markState(Lifecycle.State.CREATED);
		
		getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		create_webview(true);

		// When offline, check_connection has already shown a toast and loaded about:blank, and no
		// intent data is processed.
		if (check_connection()) {
			// A matching browser call wins; a push payload is tried only if there was none, and
			// the start page loads only if neither produced a URL.
			if (!checkMessage_browser_call(getIntent())) {
				if (!checkMessage(getIntent())) {
					webView.loadUrl("https://www.arcadia-shop.example/mobile/");
				}
			}
		}
		// URLs posted by neuepush arrive here on the main thread. If several are posted while the
		// activity is stopped, only the latest is delivered when it starts again.
		myLiveData.observe(this, new Observer<String>() {
			@Override
			public void onChanged(String urlit) {
				webView.loadUrl(urlit);
			}
		});
	}
	
	void register_push() {
		// On success the push token is set as a cookie for the site, e.g.
		// go_android_apid=AV2:<token>, so later requests to that site carry it.
		Pushwoosh.getInstance().registerForPushNotifications(result -> {
            if (result.isSuccess()) {
            	CookieManager cookieManager = CookieManager.getInstance();
            	cookieManager.setCookie("https://www.arcadia-shop.example", "go_android_apid=AV2:" + result.getData().getToken());

            }
        });
	}

	boolean check_connection() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = false;
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		isConnected = activeNetwork != null &&
		activeNetwork.isConnectedOrConnecting();
		if (!isConnected) {
			Toast.makeText(getApplicationContext(), "Keine Internetverbindung vorhanden!", Toast.LENGTH_LONG).show();
			webView.loadUrl("about:blank");
			return false;
		}
		return true;
	}

	/**
	 * Runs after HTML5WebView's own setup, so where both set the same option these values win,
	 * e.g. zoom off and no cache.
	 */
	void create_webview(Boolean second_call) {
		if (second_call) {
			webView.progressloading_show(this);
		}
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setJavaScriptEnabled(true);
		// Exposed to page JavaScript as window.Android, e.g. Android.showToast('Hallo').
		webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	public class JavaScriptInterface {
		Context mContext;
		JavaScriptInterface(Context c) {
			mContext = c;
		}
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Called from HTML5WebView's chrome client. The dialog can't be dismissed except through OK,
	 * which confirms the result and lets the page's blocked alert() return.
	 */
	public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
		new AlertDialog.Builder(activity)
			.setTitle("Arcadia Alert")
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			})
			.setCancelable(false)
			.create()
			.show();
		return true;
	};
	
	/**
	 * OK confirms and Cancel cancels, so the page's confirm() returns true or false.
	 */
	public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
		new AlertDialog.Builder(activity)
			.setTitle("Arcadia Confirm")
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			})
			.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			})
			.create()
			.show();
		return true;
	};

	/**
	 * Handles launches with action com.WelbeDex.call. Each recognised group of extras builds a URL
	 * and loads it unless it is already current. Several groups may match, and the last load wins.
	 * Returns whether any group matched.
	 */
	private boolean checkMessage_browser_call(Intent intent)
	{
		String ACTION = "com.WelbeDex.call";

		if (ACTION.equals(intent.getAction()))
		{
			
			// gclid and fbclid become query suffixes such as &gclid=abc, or stay empty when absent
			// or empty. They are appended to every URL built below.
			String gclid = "";
			
			String fbclid = "";
			
			
			boolean gclid_exists = intent.hasExtra("gclid"); 
			if (gclid_exists)
			{
				gclid =  intent.getExtras().getString("gclid");
				if(!"".equals(gclid))
				{
					gclid = "&gclid=" + gclid;
				}
			}
			
			boolean fbclid_exists = intent.hasExtra("fbclid"); 
			if (fbclid_exists)
			{
				fbclid =  intent.getExtras().getString("fbclid");
				if(!"".equals(fbclid))
				{
					fbclid = "&fbclid=" + fbclid;
				}
			}
			
			boolean gefunden = false;
			
			//Suche
			boolean suchstring = intent.hasExtra("suchstring"); //Suchstring
			if (suchstring)
			{
				gefunden = true;
				String string_browser = intent.getExtras().getString("suchstring");
				try {
					// Only the search text is URL-encoded, e.g. rote Schuhe becomes rote+Schuhe;
					// if encoding fails, the raw text is used. Other extras are appended as given.
					string_browser =  URLEncoder.encode(string_browser, "utf-8");
				} catch (Exception localException) {
				}
				appWebViewTempUrl = "https://www.arcadia-shop.example/mobile/list_titles.asp?suchstring=" + string_browser + gclid + fbclid;
				if(!appWebViewTempUrl.equals(webView.getUrl()))
				{
					webView.loadUrl(appWebViewTempUrl);
				}
				
				// Removing handled extras keeps a later check of the same Intent from loading the
				// page again.
				intent.removeExtra("suchstring");
			}
			
			//Artikel
			boolean artikel_id = intent.hasExtra("artikel_id"); //Artikel-ID
			if (artikel_id)
			{
				gefunden = true;
				String string_browser = intent.getExtras().getString("artikel_id");
				appWebViewTempUrl = "https://www.arcadia-shop.example/mobile/list_titles.asp?artikel_id=" + string_browser + gclid + fbclid;
				if(!appWebViewTempUrl.equals(webView.getUrl()))
				{
					webView.loadUrl(appWebViewTempUrl);
				}
				intent.removeExtra("artikel_id");
			}
			
			//Frage/Antworten
			boolean aktion_nav = intent.hasExtra("aktion_nav"); //aktion_nav
			boolean kommt_von_artikel_id = intent.hasExtra("kommt_von_artikel_id"); //kommt_von_artikel_id
			boolean antwort_auf = intent.hasExtra("antwort_auf"); //antwort_auf
			
			// All three extras must be present. Below, aktion_nav must also contain antworten and
			// both IDs must be non-empty; otherwise nothing loads and the extras stay on the
			// intent.
			if (aktion_nav & kommt_von_artikel_id & antwort_auf)
			{
				
				String extras_kommt_von_artikel_id = intent.getExtras().getString("kommt_von_artikel_id");
				String extras_antwort_auf = intent.getExtras().getString("antwort_auf");
				String extras_aktion_nav = intent.getExtras().getString("aktion_nav");
				
				if (extras_aktion_nav.contains("antworten"))
				{
					if(!"".equals(extras_antwort_auf))
					{
						if(!"".equals(extras_kommt_von_artikel_id))
						{
							gefunden = true;
							appWebViewTempUrl = "https://www.arcadia-shop.example/mobile/index.asp?aktion_nav=" + extras_aktion_nav + "&kommt_von_artikel_id=" + extras_kommt_von_artikel_id + "&antwort_auf=" + extras_antwort_auf + gclid + fbclid;
							if(!appWebViewTempUrl.equals(webView.getUrl()))
							{
								webView.loadUrl(appWebViewTempUrl);
							}
							intent.removeExtra("kommt_von_artikel_id");
							intent.removeExtra("antwort_auf");
							intent.removeExtra("aktion_nav");
						}
					}
				}
			}
			
			//Produktfamilie
			boolean produktfamilie_id = intent.hasExtra("produktfamilie_id"); //produktfamilie_id
			boolean typ_t = intent.hasExtra("typ"); //typ
			
			if (produktfamilie_id & typ_t)
			{
				gefunden = true;
				String extras_produktfamilie_id = intent.getExtras().getString("produktfamilie_id");
				String extras_typ = intent.getExtras().getString("typ");
				appWebViewTempUrl = "https://www.arcadia-shop.example/mobile/list_titles.asp?produktfamilie_id=" + extras_produktfamilie_id + "&typ=" + extras_typ + gclid + fbclid;
				if(!appWebViewTempUrl.equals(webView.getUrl()))
				{
					webView.loadUrl(appWebViewTempUrl);
				}
				intent.removeExtra("produktfamilie_id");
				intent.removeExtra("typ");
			}
			
			return gefunden;
		}
		return false;
	}

	private boolean checkMessage(Intent intent) {
		// Push launches carry the payload as a JSON string under PUSH_RECEIVE_EVENT.
		if (intent != null && intent.hasExtra("PUSH_RECEIVE_EVENT")) {
			Bundle extras = intent.getExtras();
			String dict = extras.getString("PUSH_RECEIVE_EVENT");
			return doOnMessageReceive(dict);
		}
		return false;
	}
	
	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}


	/**
	 * Expects a payload whose u field is itself a JSON string holding news_id; e.g. a u value of
	 * {"news_id":42} loads index.asp?news_id=42. Returns false for a null payload, bad JSON, or
	 * when there is no view yet.
	 */
	public boolean doOnMessageReceive(String dict) {
		try
		{
			if (dict != null)
			{
				JSONObject message = new JSONObject(dict);
				JSONObject extras_andy = new JSONObject(message.getString("u"));
				int extras_andy_newsid_int = extras_andy.getInt("news_id");
		
				if (webView != null)
				{
					appWebViewTempUrl = "https://www.arcadia-shop.example/mobile/index.asp?news_id=" + String.valueOf(extras_andy_newsid_int);
					if(!appWebViewTempUrl.equals(webView.getUrl()))
					{
						webView.loadUrl(appWebViewTempUrl);
					}
					return true;
				}
			}
		}
		catch (JSONException e)
		{ 
			Log.i("alarm", "kestrel loaded JSONException");
		}
		
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this intent from now on. Both checks run, their results
		// are ignored, and there is no start-page fallback, so an intent matching neither leaves
		// the current page.
		setIntent(intent);
		checkMessage(intent);
		checkMessage_browser_call(intent);
	}

	@Override
	public Lifecycle getLifecycle() {
		return lifecycleRegistry;
	}

	@Override
	protected void onStart() {
		super.onStart();

		lifecycleRegistry.markState(Lifecycle.State.STARTED);
	}

	@Override
	protected void onPause() {
		// Flushing writes cookies, including the push-token cookie, to persistent storage.
		CookieManager.getInstance().flush();
		super.onPause();

		// Paused but still visible maps to STARTED; onStop then drops the state to CREATED.
		lifecycleRegistry.markState(Lifecycle.State.STARTED);
	}

	@Override
	protected void onStop() {
		super.onStop();

		lifecycleRegistry.markState(Lifecycle.State.CREATED);
	}

	@Override
	protected void onResume() {
		CookieManager.getInstance().flush();
		super.onResume();

		lifecycleRegistry.markState(Lifecycle.State.RESUMED);
	}

	@Override
	protected void onDestroy() {
		CookieManager.getInstance().flush();
		super.onDestroy();

		// Reaching DESTROYED removes the LiveData observer registered in onCreate.
		lifecycleRegistry.markState(Lifecycle.State.DESTROYED);
	}
}
