/*
 * Wraps one Android WebView per instance for a Unity player. All instances place their views in a
 * single full-screen FrameLayout, which is added to the current activity's content the first time
 * any instance is created. Every method posts its work to the UI thread with runOnUiThread, so
 * calls made from the Unity side run there in the order they were issued. Create must come first:
 * until its runnable has set mWebView, Browse, SetMargins and SetVisible find it null and do
 * nothing. Destroy hides, detaches and destroys the view, after which later calls again do
 * nothing.
 */
package com.pribero.webview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class AndroidWebView {
    private WebView mWebView;
    /**
     * Static, so every instance shares it; it is created once and never removed, even after all
     * views are destroyed.
     */
    private static FrameLayout layout = null;
	
    /*create an instance*/
    public void Create() {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override  
    		public void run() {
    			mWebView =  new WebView(UnityPlayer.currentActivity);
    			// The view starts hidden, so a page can load before SetVisible(true) shows it.
    			mWebView.setVisibility(View.GONE);
    			mWebView.setFocusable(true);
    			mWebView.setFocusableInTouchMode(true);
    			
    			// a single layout shared by all web views
    			if(layout==null){
	    			layout = new FrameLayout(UnityPlayer.currentActivity);
	    			UnityPlayer.currentActivity.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    			layout.setFocusable(true);
	    			layout.setFocusableInTouchMode(true);
    			}
    			layout.addView(mWebView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
    			
    			mWebView.setWebChromeClient(new WebChromeClient());
    			mWebView.setWebViewClient(new WebViewClient());
    			WebSettings settings = mWebView.getSettings();
    			settings.setSupportZoom(false);
    			
    			settings.setJavaScriptEnabled(true);
    			settings.setPluginsEnabled(true);
    		}  
    	});
    }
    
    /*finalize an instance*/
    public void Destroy() {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override  
    		public void run() {
    			if(mWebView!=null){
    				// On the UI thread runOnUiThread runs at once, so the view is hidden before it
    				// is removed and destroyed.
    				SetVisible(false);
    				layout.removeView(mWebView);
    				mWebView.destroy();
    				mWebView = null;
    			}
    		}  
    	});
    }
    
    /*load the url in the web view*/
    public void Browse(final String url) {
    	// The null check runs on the UI thread, after Create's runnable has made the view.
        	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        		@Override  
        		public void run() {
        			if(mWebView==null)
        				return;
        			mWebView.loadUrl(url);
        		}  
        	});
    }
    
    
    public void SetMargins(int marginLeft, int marginTop, int marginRight, int marginBottom) {
	    	// The params are built on the calling thread and captured as final by the runnable.
	    	// The view still fills the layout, shrunk by the margins: margins 10,20,10,20 in a
	    	// 1080-pixel-wide layout leave a 1060-pixel-wide view.
	    	final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
	    	params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
	    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	    		@Override  
	    		public void run() {
	    			if(mWebView==null)
	    				return;
	    			mWebView.setLayoutParams(params);
	    		}  
	    	});
    }
    
    public void SetVisible(final boolean bVisible) {
    		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    			@Override  
    			public void run() {
    				if(mWebView==null)
    					return;
    				if(bVisible){
    	    			mWebView.setVisibility(View.VISIBLE);
    	    			// Focus goes to the layout first and then to the view, so the shown page
    	    			// ends up holding focus.
    	    			layout.requestFocus();
    					mWebView.requestFocus();
    				}else{
    					mWebView.setVisibility(View.GONE);
    				}
    			}  
    		});
    }
}
