/*
 * Keeps a board of in-app messages whose conditions have matched, fed from a received IAM document
 * and from logged events. setIAM stores a copy of the document and checks it at once; logEvent and
 * disableAction post work to the worker Handler given by prepareHandler, whose handleRequest
 * either runs validate or removes a message group from the stored document. validate filters the
 * document's msgs by condition and merges the matches into m_msgsOnBoard, and checkIAM returns
 * that board as a JSON string. While a disable is pending, validate leaves the board unchanged.
 */
package com.veldavik.sdk;

import android.os.Handler;
import android.util.Log;

import com.veldavik.parser.Condition;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAMHandler {
	protected static final String TAG = "IAMHandler";
	protected static boolean isDebug = true;
    /**
     * Message ids are offsets from this base; the server class uses a different base, so the two
     * sets of ids stay apart on the shared handler.
     */
    private static final int BASE_ADDRESS = 95970;
    private static final int INIT = BASE_ADDRESS+1;
    protected static void LogE(String msg, Exception e) {
    	Log.e(TAG, msg, e);
		e.printStackTrace();
	}
	protected static void LogD(String msg) {
		if( isDebug )
	    	 Log.d(TAG, msg);
	}
	private Handler mWorkerHandler;

	/**
	 * Working copy of the received IAM. Only its msgs array is read, and each entry carries
	 * condition, msg_serial and msg_serial_grp.
	 */
	private JSONObject m_iam = null;
	private AtomicReference<Boolean> m_bExistMsgOnBoard = new AtomicReference<Boolean>( ); //송출하고 있는 iam 정보가 있으면 true
	private AtomicReference<JSONArray> m_msgsOnBoard = new AtomicReference<JSONArray>( ); //board에 올라가 있는 내용들
	private boolean m_bBoardReset = false; //board 하나를 reset중
	
	public IAMHandler(){
		//disableAction 초기화 필요
		m_bExistMsgOnBoard.set(false); 
		m_msgsOnBoard.set(null);
		
	}
	/**
	 * Must run before init, logEvent or disableAction, which all post through this handler.
	 */
	protected void prepareHandler(Handler workerHandler) {
		mWorkerHandler = workerHandler;
	}
	  private static final int SETIAM = BASE_ADDRESS+4;
	  private static final int EVENT = BASE_ADDRESS+5;
	  private static final int DISABLEACTION = BASE_ADDRESS+6;
	  /**
	   * Runs on the worker thread; ids this class does not define fall to default and are ignored.
	   */
	  public void handleRequest(int msgid, Object msgobj) {
	    switch(msgid) {
	      case INIT:{
	    	  try {
	    		  LogD("handleMessage INIT on the WorkerThread.");
	    	  } catch ( Exception e ) {
	    	  }
	    	  break;
	      }
	      case EVENT:{
	    	  try {
	    		  LogD("handleMessage EVENT on the WorkerThread.");
	    		  try {
					  Condition.EventMsg eventJSON = (Condition.EventMsg) msgobj;
	    			  validate(eventJSON);
	    		  } catch(JSONException e)
	    		  {
	    			  LogE("couldn't parse iam json string.", e);
	    		  } catch ( Exception e ) {
		    		  LogE("handleMessage EVENT Error: ", e);
		    	  }
	    	  } catch ( Exception e ) {
	    	  }
	    	  break;
	      }
	      case DISABLEACTION:{
	    	  try {
	    		  LogD("handleMessage DISABLEACTION on the WorkerThread.");
					synchronized(this) {
						try {
							String serial = (String) msgobj;
							// Only a disableAction that found a board sets this flag; otherwise
							// the stored document keeps the group.
							if(m_bBoardReset)
							{
								LogD("before m_iam: "+m_iam.toString());
								JSONArray msgs = m_iam.getJSONArray("msgs");
								JSONArray temp = new JSONArray();
								for (int i=0;i<msgs.length();i++) 
								{
									// Drops every entry whose group matches, ignoring case, so
									// later validate calls cannot put the group back on the board.
									if(msgs.getJSONObject(i).getString("msg_serial_grp").equalsIgnoreCase(serial) == false)
										temp.put(msgs.getJSONObject(i));
								}
								m_iam.put("msgs", temp);
								LogD("after m_iam: "+m_iam.toString());
							}
							// stays set while a later disableAction is still queued, so that one removes its group too
							m_bBoardReset = mWorkerHandler.hasMessages(DISABLEACTION);
						} catch(JSONException e) {
			    		  LogE("handleMessage DISABLEACTION Error: ", e);
			    		} catch ( Exception e ) {
				    		  LogE("handleMessage DISABLEACTION Error: ", e);
				    	 }
					}
				} catch ( Exception e ) {
			    }
			      break;
			    }
	      default:
	    	  break;
	    } // switch
	  }
	  ///// start of event msg /////
	  public JSONArray RemoveJSONArray(JSONArray jarray,int pos) {

		    JSONArray Njarray=new JSONArray();
		    try{
		      for(int i=0;i<jarray.length();i++){
		        if(i!=pos)
		        Njarray.put(jarray.get(i));
		      }
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    return Njarray;
		}

	  public void init() {
		    mWorkerHandler.obtainMessage(INIT, null).sendToTarget();
	  }
	  
		public void setIAM(JSONObject iam) {
	    	try {
					
	    			// The copy is parsed from the text, so later changes to the caller's object do
	    			// not reach m_iam.
	    			m_iam = new JSONObject(iam.toString());
	    			validate(null);
	    		} catch(JSONException e)
	    		{
	    			LogE("couldn't parse response iam json string.", e);
	    		} catch ( Exception e ) {
		    		  LogE("handleMessage EVENT Error: ", e);
		    	  }
		}

	  public void logEvent(String eventName, Map<String, String> atts) {
		  	if (eventName==null) {
		  		return;
		  	}
		  	// The event name and attributes travel as one Condition.EventMsg and are checked later
		  	// by validate on the worker thread.
		  	mWorkerHandler.obtainMessage(EVENT, new Condition.EventMsg( eventName, atts ) ).sendToTarget();
	  }
	  /**
	   * Returns "[]" until validate has filled the board once.
	   */
	  public String checkIAM( ) {
		  String rtn = "[]";
		  try {
			  if(m_bExistMsgOnBoard.get() == true )
			  {
				  JSONArray tmp = m_msgsOnBoard.get( );
				  if(tmp != null)
					  rtn = tmp.toString(); 
			  }
			  LogD("checkIAM returns : "+rtn);
		  } catch (Exception e) {
		  }
		  return rtn;
	  }
	  public void disableAction(String serial)  {
		  	if (serial==null) {
		  		return;
		  	}
		  	try {
				// Removes the group from the board right away, so checkIAM stops returning it
				// before the worker handles the queued message.
				synchronized(this) {
					if(m_bExistMsgOnBoard.get() == true) //제거할께 있을때 이 시점에 board에서 제거 한다.
		  	  		{
		  	  			m_bBoardReset = true;
		  		 		JSONArray boardToShow = m_msgsOnBoard.get( );
							int idx_rm = -1;
							// from the end, so every board entry of the group goes
							for (int j=boardToShow.length()-1;j>=0;j--) 
							{
								try{
									JSONObject iamObj = boardToShow.getJSONObject(j);
									if(iamObj.getString("msg_serial_grp").equalsIgnoreCase(serial))
									{
										 idx_rm = j;
										 boardToShow = RemoveJSONArray(boardToShow, idx_rm);
									}
								}catch(JSONException e)
				    			{
				    			}
				    		}
		  	  			// idx_rm only records that some entry was removed; the board is replaced
		  	  			// only then.
		  	  			if(idx_rm != -1)
		  	  				m_msgsOnBoard.set(boardToShow); //제거
	  	  			}
				} //sync out
		  	  //현재 선택된것 제거 요청
			  mWorkerHandler.obtainMessage(DISABLEACTION, serial ).sendToTarget();
		  	} catch ( Exception e ) {
	    	}
	  }
	  ///// end of event msg /////

	 //다시 한번 점검해서 msgsToShow를 만든다
	  //warning: must be run in WorkerThread
	  protected void validate(Condition.EventMsg event) throws JSONException {
		  // Nothing happens until setIAM has stored a document.
		  if(m_iam == null)
			  return;
		  JSONArray msgs = m_iam.getJSONArray("msgs");
		  JSONArray msgsToShow = new JSONArray();

		  for (int i=0;i<msgs.length();i++) {
			  JSONObject msg = msgs.getJSONObject(i);
			    try {
			    	// A message without a condition, or whose check throws, is logged and left out
			    	// of this pass.
			    	JSONObject json = msg.getJSONObject("condition");
			    	if(Condition.checkCondition(event,json) == true)
			    		msgsToShow.put(msg);
			    } 
			    catch(Exception e)
			    {
			    	LogE("validate Error:",e );
			    }
		    }
		  synchronized(this) {
		  
			  if(m_bBoardReset == false) //reset중엔 아무 작업을 하지 않는다.
			  {
			  		//여기와 위에 있는 disableAction는 동일한 m_msgsOnBoard를 참조하므로 순서 보장이 필요
		  	  		JSONArray boardToShow = m_msgsOnBoard.get( );
		  	  		if(boardToShow == null)
		  	  			boardToShow = new JSONArray();
		  	  		//기존값과 대조하면서 넣는다. 
		  	  		for (int i=0;i<msgsToShow.length();i++) {
		  	  			Boolean bInsert = true; //기존에 없는(serial 로 구분 (관련된 action group은 serial_grp))
		  	  			for (int j=0;j<boardToShow.length();j++) {
		  	  				// Matching ignores case, so a board holding "A1" blocks a new "a1".
		  	  				// Entries already shown stay, so the board only grows here.
		  	  				if(boardToShow.getJSONObject(j).getString("msg_serial").equalsIgnoreCase(msgsToShow.getJSONObject(i).getString("msg_serial")))
		  	  					bInsert = false;
		  	  			}
		  	  			if(bInsert)
		  	  			{
		  	  				boardToShow.put(msgsToShow.getJSONObject(i));
		  	  			}
		  	  		}
		  	  		m_msgsOnBoard.set(boardToShow);
		  	  		// Set even when nothing matched; checkIAM then returns the empty board as
		  	  		// "[]".
		  	  		m_bExistMsgOnBoard.set(true);
			  }
		 }
	  }


}
