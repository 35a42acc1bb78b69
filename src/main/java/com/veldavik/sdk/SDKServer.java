/*
 * Runs requests to an SDK server on its own HandlerThread and reports the results on the caller's
 * response Handler through Callback. Public methods only queue messages. The worker Handler made
 * in prepareHandler passes each message both to handleRequest here and to the IAMHandler, so both
 * share one thread and one queue. Each request builds a URL from s_serverURL, the URL-encoded user
 * identifier and mkDefaultQueryString, and treats a nonzero response field in the JSON reply as
 * failure. user_identifier, set by getIAM(String), gates every request except getConfig.
 */
package com.veldavik.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKServer extends HandlerThread {
	protected static final String TAG = "SDKServer";
	protected static boolean isDebug = true;
	/**
	 * Static, so setServerURL on any instance changes the base for all instances.
	 */
	public static String s_serverURL = "http://api-dev.example:8200/api/v1/sdk/";
    /**
     * Ids here start from a different base than IAMHandler's, so on the shared handler each switch
     * acts only on its own ids.
     */
    private static final int BASE_ADDRESS = 96970;
	private static final int GETCONFIG = BASE_ADDRESS+2;
	private static final int GETIAM = BASE_ADDRESS+3;
	private static final int ENABLEACTION = BASE_ADDRESS+5;
	private static final int INIT = BASE_ADDRESS+1;
	private static final int DISABLEACTION = BASE_ADDRESS+4;
	protected static void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}
	protected static void LogD(String msg) {
		if( isDebug )
			Log.d(TAG, msg);
	}
	/**
	 * Every method is called on the response Handler's thread, through post.
	 */
	public interface Callback {
	    void onSDKServerFailed(Exception e); 
	    void onSDKServerGetConfigResponsed(int config);
	    void onSDKServerGetIAMResponsed(JSONObject iams);
	}
	private Handler mResponseHandler;
	private Callback mCallback;
	private Handler mWorkerHandler;

	/**
	 * Created in the constructor and exposed by getIAMHandler for logging events and reading the
	 * board.
	 */
	protected IAMHandler mIAM;
	protected String mGameLang = "none";
	
	// public methods
	public IAMHandler getIAMHandler() {
	  	return mIAM;
	}
	private AtomicReference<String> user_identifier = new AtomicReference<String>( );
	/**
	 * Starts as an empty string, and mkDefaultQueryString also sends null as empty.
	 */
	private AtomicReference<String> sub_user_identifier = new AtomicReference<String>( );
  public SDKServer(Handler responseHandler, Callback callback) {
    super("SDKServer");
    mResponseHandler = responseHandler;
    mCallback = callback;
    mIAM = new IAMHandler();
    user_identifier.set(null); // set by getIAM(customer_identifier); until then nothing is asked
    sub_user_identifier.set("");
  }
  public void setGameLanguage(String lang) {
	  mGameLang = lang;
  }
  protected void prepareHandler() {
	// getLooper waits until the thread's looper exists, so this works right after super.start().
	mWorkerHandler = new Handler(getLooper(), new Handler.Callback() {
      public boolean handleMessage(Message msg) {
    	  LogD( "handleMessage on the WorkerThread." );
        // Both switches see every message, including the IAMHandler's own EVENT and DISABLEACTION
        // messages.
        handleRequest(msg.what, msg.obj);
        mIAM.handleRequest(msg.what, msg.obj);
        return true;
      }
    });
	mIAM.prepareHandler(mWorkerHandler);
  }

  // The worker handler is made as the thread starts, so requests can follow start() at once.
  @Override
  public synchronized void start() {
	super.start();
	prepareHandler();
  }

  public void setServerURL(String url) {
	  // Appends the fixed path, so a base "B" becomes "B/api/v1/sdk/". A trailing slash on B is
	  // kept, which gives a double slash.
	  s_serverURL = url + "/api/v1/sdk/"; 
  }
  
  // public methods
  public void getConfig() {
	  mWorkerHandler.obtainMessage(GETCONFIG, null).sendToTarget();
  }
  
  public void getIAM() {
	  // Until an identifier is set, a call is dropped, not deferred.
	  if(user_identifier.get() != null)
		  mWorkerHandler.obtainMessage(GETIAM, null).sendToTarget();
  }
  
  public void getIAM(String customer_identifier)  {
	  // Passing null clears the identifier, after which getIAM, disableAction and enableAction do
	  // nothing.
	  user_identifier.set(customer_identifier);
	  getIAM();
  }
  public void setSubUserID( String identifier ) {
	  sub_user_identifier.set(identifier);
  }
  public void disableAction(String msg_serial_grp)  {
	  if(user_identifier.get() == null)
		  return;
	  LogD( "getIAM should be called first.");
	  // Updates the local board at once and queues the IAMHandler's own disable message ahead of
	  // this server request, so on the single queue the stored IAM drops the group first.
	  mIAM.disableAction(msg_serial_grp);
	  mWorkerHandler.obtainMessage(DISABLEACTION, msg_serial_grp ).sendToTarget();
  }
  public void enableAction(String msg_serial_grp)  {
	  if(user_identifier.get() == null)
		  return;
	  LogD( "getIAM should be called first.");
	  mWorkerHandler.obtainMessage(ENABLEACTION, msg_serial_grp ).sendToTarget();
  }

  // handle requests on the WorkerThread
  private void handleRequest(int msgid, Object msgobj) {
    switch(msgid) {
      case GETCONFIG:{
    	  try {
    		  LogD( "handleMessage GETCONFIG on the SDKServer." );
    		  handleGetConfig( msgobj );
    	  } catch ( Exception e ) {
    		  postFailed(e);
    	  }
    	  break;
      }
      case GETIAM:{
    	  try {
    		  LogD( "handleMessage GETIAM on the SDKServer." );
    		  handleGetIAM( msgobj );
    	  } catch ( Exception e ) {
    		  postFailed(e);
    	  }
    	  break;
      }
      case DISABLEACTION:{
    	  try {
    		  LogD( "handleMessage DISABLEACTION on the SDKServer." );
    		  handleDisableAction( msgobj );
    	  } catch ( Exception e ) {
    		  postFailed(e);
    	  }
        break;
      }
      case ENABLEACTION:{
    	  try {
    		  LogD( "handleMessage ENABLEACTION on the SDKServer." );
    		  handleEnableAction( msgobj );
    	  } catch ( Exception e ) {
    		  postFailed(e);
    	  }
        break;
      }
      case INIT:{
    		  LogD( "handleMessage INIT on the SDKServer." );
    	  break;
      }
      default:
    	  break;
    } // switch
  }
  /**
   * Delivers the failure on the response Handler's thread, not the worker.
   */
  private void postFailed(final Exception e) {
	  mResponseHandler.post(new Runnable() {
		  public void run() {
			  mCallback.onSDKServerFailed(e);
		  }
	  });
  }
  private
  void handleEnableAction(Object msgobj) {
		  // A null group skips the request with no callback.
		  if ( msgobj != null ) {
    		String msg_serial_grp = (String)msgobj;
    		String id;
    		try {
    			id = URLEncoder.encode(user_identifier.get(), "UTF-8");
    		} catch (final UnsupportedEncodingException e) {
    			LogD(e.getMessage());
    			mResponseHandler.post(new Runnable() {
		          public void run() {
		            mCallback.onSDKServerFailed(e);
		          }
		        });
    			return;
    		}
	  		// The group goes into the path as given; only the user identifier is URL-encoded here.
	  		String url = s_serverURL + "enableAction/"+id+"/"+msg_serial_grp+"?"+mkDefaultQueryString( );
	        JSONParser jParser = new JSONParser();
	        try {
	        	// Sent with a null body argument, since every parameter is in the URL. On success
	        	// nothing is posted; the caller hears back only on failure.
	        	JSONObject res = jParser.getJSONFromUrlPOST( url, null );
	        	int responseCode = res.getInt("response");
		      	// The server signals success with response 0. Any other code becomes a
		      	// JSONException carrying the server's message.
		      	if(responseCode != 0) {
		      		final String errMsg = "Server error code [" + responseCode + "] returned.\n msg:" + res.getString("message"); 
		      		LogD(errMsg);
    				mResponseHandler.post(new Runnable() {
				          public void run() {
				            mCallback.onSDKServerFailed(new JSONException(errMsg));
				          }
				        });
		      		return; //fail
		      	}
	        } catch(final IOException e) {
	        	LogE("Fail to connect SDK Server", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
	            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        } catch(final JSONException e) {
	        	LogE("Invalid JSON responses.", e );
    			mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
    			return;
	        } catch(final IllegalStateException e) {
	        	LogE("IllegalStateException.", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        } catch(final Exception e) {
	        	LogE("Unknown Exception.", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        }
		  }
	  
  }
  private
  void handleDisableAction(Object msgobj) {
		  // Same flow as handleEnableAction, but on the disableAction path; the local board was
		  // already updated by IAMHandler.disableAction.
		  if ( msgobj != null ) {
    		String msg_serial_grp = (String)msgobj;
    		String id;
    		try {
    			id = URLEncoder.encode(user_identifier.get(), "UTF-8");
    		} catch (final UnsupportedEncodingException e) {
    			LogD(e.getMessage());
    			mResponseHandler.post(new Runnable() {
		          public void run() {
		            mCallback.onSDKServerFailed(e);
		          }
		        });
    			return;
    		}
	  		String url = s_serverURL + "disableAction/"+id+"/"+msg_serial_grp+"?"+mkDefaultQueryString( );
	        JSONParser jParser = new JSONParser();
	        try {
	        	JSONObject res = jParser.getJSONFromUrlPOST( url, null );
	        	int responseCode = res.getInt("response");
		      	if(responseCode != 0) {
		      		final String errMsg = "Server error code [" + responseCode + "] returned.\n msg:" + res.getString("message"); 
		      		LogD(errMsg);
    				mResponseHandler.post(new Runnable() {
				          public void run() {
				            mCallback.onSDKServerFailed(new JSONException(errMsg));
				          }
				        });
		      		return; //fail
		      	}
	        } catch(final IOException e) {
	        	LogE("Fail to connect SDK Server", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
	            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        } catch(final JSONException e) {
	        	LogE("Invalid JSON responses.", e );
    			mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
    			return;
	        } catch(final IllegalStateException e) {
	        	LogE("IllegalStateException.", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        } catch(final Exception e) {
	        	LogE("Unknown Exception.", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        }
		  }
	  
  }

  private
  void handleGetIAM(Object msgobj) {
		  String id;
    		try {
    			// getIAM() queued this message only while the identifier was non-null.
    			id = URLEncoder.encode(user_identifier.get(), "UTF-8");
    		} catch (final UnsupportedEncodingException e) {
    			LogD(e.getMessage());
    			mResponseHandler.post(new Runnable() {
		          public void run() {
		            mCallback.onSDKServerFailed(e);
		          }
		        });
    			return;
    		}
	  		String url = s_serverURL + "getIAM/"+id+"?"+mkDefaultQueryString( );
	        JSONParser jParser = new JSONParser();
	        try {
	        	JSONObject res = jParser.getJSONFromUrlGET( url );
	        	int responseCode = res.getInt("response");
		      	if(responseCode != 0) {
		      		final String errMsg = "Server error code [" + responseCode + "] returned.\n msg:" + res.getString("message"); 
		      		LogD(errMsg);
    				mResponseHandler.post(new Runnable() {
				          public void run() {
				            mCallback.onSDKServerFailed(new JSONException(errMsg));
				          }
				        });
		      		return; //fail
		      	}
		      	final JSONObject iams = res.getJSONObject("result");
		      	// hand the received iam over to the IAM handler
		      	getIAMHandler().setIAM( iams );
		      	// return value for get_iam
				mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerGetIAMResponsed(iams);
			          }
			        });
	        } catch(final IOException e) {
	        	LogE("Fail to connect SDK Server", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
	            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        } catch(final JSONException e) {
	        	LogE("Invalid JSON responses.", e );
    			mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
    			return;
	        } catch(final IllegalStateException e) {
	        	LogE("IllegalStateException.", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        } catch(final Exception e) {
	        	LogE("Unknown Exception.", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        }
  }
    
  private
  void handleGetConfig(Object msgobj) {
	  		// The path ends in a slash before the query, giving "getConfig/?pkg=...".
	  		String url = s_serverURL + "getConfig/"+"?"+mkDefaultQueryString( );
	        JSONParser jParser = new JSONParser();
	        try {
	        	JSONObject res = jParser.getJSONFromUrlGET( url );
	        	int responseCode = res.getInt("response");
		      	if(responseCode != 0) {
		      		final String errMsg = "Server error code [" + responseCode + "] returned.\n msg:" + res.getString("message"); 
		      		LogD(errMsg);
    				mResponseHandler.post(new Runnable() {
				          public void run() {
				            mCallback.onSDKServerFailed(new JSONException(errMsg));
				          }
				        });
		      		return; //fail
		      	}
		      	// A result that cannot be read as an int raises JSONException, which is reported
		      	// as a failure.
		      	final int config = res.getInt("result");
				mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerGetConfigResponsed(config);
			          }
			        });
	        } catch(final IOException e) {
	        	LogE("Fail to connect SDK Server", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
	            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        } catch(final JSONException e) {
	        	LogE("Invalid JSON responses.", e );
    			mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
    			return;
	        } catch(final IllegalStateException e) {
	        	LogE("IllegalStateException.", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        } catch(final Exception e) {
	        	LogE("Unknown Exception.", e );
	        	mResponseHandler.post(new Runnable() {
			          public void run() {
			            mCallback.onSDKServerFailed(e);
			          }
			        });
	        	return;
	        }
  }

  /**
   * Each value is URL-encoded. Without an app context they stay empty, so with the defaults the
   * string is pkg=&app_v=&lang=&country=&tz=&sdk_v=2.10&gamelang=none&sub_user_id=.
   */
  private String mkDefaultQueryString( ) {
	  Context app_ctxt = Analytics.getAppContext();
	  String pkg = "";
	  String app_v = "";
	  String lang = "";
	  String country = "";
	  String tz_short = "";
	  String sub_id ="";
	  String sdk_v ="2.10";
	  if( app_ctxt != null ) {
		try{
		  Resources resources = app_ctxt.getResources();
	      Configuration configuration = resources.getConfiguration();
	      Locale locale = configuration.locale;
	      // Uses the device's default time zone, not one taken from the app configuration.
	      TimeZone tz = TimeZone.getDefault();
		  pkg = URLEncoder.encode(app_ctxt.getPackageName(), "UTF-8");
		  app_v = URLEncoder.encode(getAppVersion(app_ctxt), "UTF-8");
		  lang = URLEncoder.encode(locale.getLanguage(), "UTF-8");
		  country = URLEncoder.encode(locale.getCountry(), "UTF-8");
		  // Short name for standard time, since daylight is passed as false, even during daylight
		  // saving.
		  tz_short = URLEncoder.encode(tz.getDisplayName(false, TimeZone.SHORT), "UTF-8");
		  // If encoding fails, fields set before the failure keep their values and the rest stay
		  // empty.
		  sub_id = sub_user_identifier.get() == null ? "" : URLEncoder.encode(sub_user_identifier.get(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
  		}
	  }
	  // gamelang is added as given, without URL encoding.
	  return "pkg="+pkg+"&app_v="+app_v+"&lang="+lang+"&country="+country+"&tz="+tz_short+"&sdk_v="+sdk_v+"&gamelang="+mGameLang+"&sub_user_id="+sub_id;
  }
  /**
   * Returns the package's versionName, or an empty string when the lookup fails or the name is
   * null.
   */
  private String getAppVersion(Context context) {
	  	String versionName = null;
	    try {
	        PackageManager packageManager = context.getPackageManager();
	        String name = context.getPackageName();
	        PackageInfo info = packageManager.getPackageInfo(name, 0);
	        versionName = info.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    } catch (Exception e) {
	    }
	    return versionName == null ? "" : versionName;
	} 
  
}
