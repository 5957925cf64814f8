/*
 * Builds a WebView that sits inside an inflated frame layout, sets it up for JavaScript, web
 * storage and caching, and routes navigation, JS dialogs, fullscreen video and load progress
 * through its own clients. init wraps the view in a root FrameLayout. The WebView goes into that
 * layout's content slot, and a second slot hosts fullscreen custom views; the host shows
 * getLayout(). The WebViewClient decides for each URL whether the page loads in place or goes to
 * another app through an Intent. The chrome client's progress callback drives one shared
 * ProgressDialog, which progressloading_show must create before the first page loads.
 */
package com.WelbeDex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.net.URISyntaxException;

public class HTML5WebView extends WebView {
    /**
     * Must be an Activity, because init casts it. The JS alert and confirm callbacks further
     * require it to be a WelbeDexActivity.
     */
    private Context mContext;
    
    private MyWebChromeClient mWebChromeClient;
    /**
     * Set by onShowCustomView and cleared by onHideCustomView, so it is non-null just while
     * fullscreen content is shown; inCustomView and onKeyDown read it.
     */
    private View mCustomView;
    /**
     * Comes from the inflated layout. onShowCustomView makes it visible and onHideCustomView hides
     * it again.
     */
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    
    private FrameLayout mContentView;
    private FrameLayout mBrowserFrameLayout;
    private FrameLayout mLayout;
    /**
     * URL of the most recently finished page other than about:blank, written by onPageFinished.
     */
    public String last_known_url = null;
    /**
     * The one dialog shared by progressloading_show, progressloading_hide and the progress
     * callback; it is null until the first show.
     */
    public ProgressDialog progress;
    
    static final String LOGTAG = "HTML5WebView";
    
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    
    public HTML5WebView(Context context) {
        super(context);

        init(context);

    }
    
    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        mContext = context;
        // Throws ClassCastException unless the context is an Activity.
        Activity a = (Activity) mContext;
        
        mLayout = new FrameLayout(context);
        
        // Inflated without a parent and attached to mLayout just below, filling it.
        mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(a).inflate(R.layout.custom_screen, null);
        mContentView = mBrowserFrameLayout.findViewById(R.id.main_content);
        mCustomViewContainer = mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_content);
        
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

        // Configure the webview
        WebSettings s = getSettings();
        // The activity's create_webview runs later and turns built-in zoom off again; the last
        // setting applied wins.
        s.setBuiltInZoomControls(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);

        s.setSaveFormData(true);

        s.setJavaScriptEnabled(true);

        // enable Web Storage: localStorage, sessionStorage
        s.setDomStorageEnabled(true);
        
        // create_webview later sets LOAD_NO_CACHE, which replaces this mode.
        s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        s.setDatabaseEnabled(true);

        mWebChromeClient = new MyWebChromeClient() {
        	
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Relies on progress already existing; the activity calls progressloading_show
				// before any load. The dialog closes when progress reaches 100.
				progress.setMessage("Loading... (" + newProgress + "%)");
				if (newProgress == 100) {
					progressloading_hide();
				}
			}
		};
        setWebChromeClient(mWebChromeClient);

        setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// When the close-popup page finishes, the view goes to the fixed index page
				// instead, and the popup URL is not recorded.
				if (url.startsWith("https://www.facebook.com/plugins/close_popup.php")) {
					view.loadUrl("https://www.arcadia-shop.example/android_v6/index.asp");
					return;
				}
				// about:blank, which the activity loads when offline, is never stored as the last
				// URL.
				if (!url.contains("about:blank")) {
					last_known_url = url;
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load errors are only printed to stdout.
				System.out.println("kestrel onReceivedError" + description);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				System.out.println("kestrel onReceivedSslError" + error.toString());
			}

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg,
					Message continueMsg) {
				System.out.println("kestrel onTooManyRedirects" + view.getUrl());
			}

			@Override
			public void onUnhandledInputEvent(WebView view, InputEvent event) {
				System.out.println("kestrel onUnhandledInputEvent" + view.getUrl());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String url_u = url.toLowerCase();
				if (url.startsWith("intent://")) {
					Intent intent = null;
					try {
						try {
							intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							// Clearing component and selector and requiring BROWSABLE leaves
							// resolution to ordinary implicit-intent matching rather than to a
							// target named in the URL.
							intent.setComponent(null);
							intent.setSelector(null);
						}
						catch (URISyntaxException ex) {
							// If the intent URL can't be parsed, returning false lets the WebView
							// attempt the load itself.
							return false;
						}
					    if (intent != null) {
					        view.getContext().startActivity(intent);
					    }
					    return true;
					}
					catch (ActivityNotFoundException e){
						if (intent != null) {
							// No app matched, so the page-supplied fallback URL is loaded if the
							// intent carried one; otherwise control falls through to return false.
							String fallbackUrl = intent.getStringExtra("browser_fallback_url");
							if (fallbackUrl != null) {
						    	view.loadUrl(fallbackUrl);
						    	return true;
						    }
						}
					}
					return false; // could not be handled
				}
				
				// Each app-specific block sends the link to the package named in setPackage. If
				// that app isn't installed, startActivity throws, and false lets the WebView open
				// the link itself.
				if (url_u.startsWith("https://www.instagram.com")) {
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
						browserIntent.setPackage("com.instagram.android");
					    view.getContext().startActivity(browserIntent);
					    return true;
					}
					catch (ActivityNotFoundException e) {
					    return false;
					}
				}
				
				if (url_u.startsWith("https://x.com")) {
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
						browserIntent.setPackage("com.twitter.android");
					    view.getContext().startActivity(browserIntent);
					    return true;
					}
					catch (ActivityNotFoundException e) {
					    return false;
					}
				}	
				
				if (url_u.startsWith("https://www.facebook.com")) {
					// The close-popup URL must load inside the WebView so that onPageFinished can
					// redirect it.
					if (url_u.contains("plugins/close_popup.php"))
					{
						return false;
					}
					
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
						browserIntent.setPackage("com.facebook.katana");
					    view.getContext().startActivity(browserIntent);
					    return true;
					}
					catch (ActivityNotFoundException e) {
					    return false;
					}
				}
				
				if (url_u.startsWith("https://t.me") || url_u.startsWith("https://telegram.me")) {
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
						browserIntent.setPackage("org.telegram.messenger");
					    view.getContext().startActivity(browserIntent);
					    return true;
					}
					catch (ActivityNotFoundException e) {
					    return false;
					}
				}
				
				// Uses contains, so this prefix matches anywhere in the URL, not only at the
				// start.
				if (url_u.contains("https://wa.me")) {
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
						browserIntent.setPackage("com.whatsapp");
					    view.getContext().startActivity(browserIntent);
					    return true;
					}
					catch (ActivityNotFoundException e) {
					    return false;
					}
				}
				
				// Web and file URLs stay in the WebView. Any other scheme, e.g. mailto: or tel:,
				// goes to the ACTION_VIEW intent below.
				if (url_u.startsWith("http") || url_u.startsWith("https") || url_u.startsWith("file")) {
					return false;
			    }
			    
			    // A failed launch is swallowed and true is still returned, so the WebView never
			    // tries to render such schemes.
			    try {
				    Uri parsedUri = Uri.parse(url);
				    Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
				    view.getContext().startActivity(intent);
			    }
			    catch (Exception e) {
			            // Here you can add a toast notifying the url scheme
			            // specified was not found in the android device or
			            // something like that.
			    }
			    return true;
			}
        });

        s.setDomStorageEnabled(true);
        
        mContentView.addView(this);

    }
    
    /**
     * Creates the dialog on the first call only and reuses it afterwards, so the context argument
     * matters only the first time.
     */
    public void progressloading_show(Context context) {
		if(progress == null) {
			progress = new ProgressDialog(context);
		}
		progress.setTitle("Bitte warten");
		progress.setMessage("Lade Daten...");
		progress.show();
	}
	
	public void progressloading_hide() {
		//will das callback nur bei bestehender und aktiver Activity
    	if (!((Activity) mContext).isDestroyed()) {
		    // progress is still null if the dialog was never shown.
		    if (progress != null) {
		    	if (progress.isShowing()) {
		    		progress.dismiss();
		    	}
		    }
		}
	}
    
    /**
     * Pass this root to setContentView. The WebView already has a parent, the content frame, so it
     * cannot be added somewhere else directly.
     */
    public FrameLayout getLayout() {
    	return mLayout;
    }
    
    /**
     * True while a fullscreen view from onShowCustomView is displayed.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }
    
    /**
     * Runs the same teardown as when the page leaves fullscreen, which makes the WebView visible
     * again.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
		System.out.println("System.out.onHideCustomView");
    }

    private class MyWebChromeClient extends WebChromeClient {
        private FrameLayout.LayoutParams matchParentLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        /**
         * Inflated on the first request and reused after that.
         */
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Stored in the outer field so that inCustomView and the back-key check can see the
            // fullscreen state.
            mCustomView = view;

            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            
            view.setLayoutParams(matchParentLayout);
            mCustomViewContainer.addView(view);
        
            // The WebView is hidden while the custom view fills the container on a black
            // background.
            HTML5WebView.this.setVisibility(View.GONE);
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            HTML5WebView.this.setVisibility(View.VISIBLE);
            // Reverses onShowCustomView: the WebView is visible again, the custom view is removed
            // and forgotten, and the container is hidden.
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
        }
        
        @Override
        public View getVideoLoadingProgressView() {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }
        
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Delegates to the activity, which shows its own dialog and resolves result. Returning
            // true suppresses the default dialog.
            return ((WelbeDexActivity) mContext).onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return ((WelbeDexActivity) mContext).onJsConfirm(view, url, message, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) mContext).setTitle(title);
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            Uri uri = Uri.parse(origin);
            // Grants access only for an https origin whose host equals the fixed www host; the
            // same host over http, for example, is denied. The final false means the answer is not
            // remembered, so the prompt comes back on later requests.
            callback.invoke(origin, "https".equals(uri.getScheme()) && "www.arcadia-shop.example".equals(uri.getHost()), false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks WebView history, except when fullscreen content is shown or there is no
        // history; in those cases the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCustomView == null && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
}
