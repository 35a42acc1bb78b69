/*
 * Decides whether a named event may be sent, using a set of event names that acts as a whitelist
 * or a blacklist, and saves that rule through Externalizable. setFilter replaces the rule,
 * clearFilter empties the set, and doLetEventSend consults it. An empty set lets every event
 * through in either mode.
 */
package com.veldavik.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

public class EventFilter implements Externalizable{
	static final float s_ClassVersion = 1.0f;

	private boolean _bWhiteList = true;
	private Set<String> _eventNameList = new HashSet<String>();
	static final long serialVersionUID = -4502459105834519774L;
	
	/**
	 * Externalizable needs this public no-argument constructor to rebuild an instance before
	 * readExternal runs.
	 */
	public EventFilter() {
	}
	
	public void setFilter(Set<String> filter, boolean bWhiteList) {
		// Replaces rather than merges the old names. A null set leaves the filter empty, which
		// lets every event through.
		_eventNameList.clear();
		_bWhiteList = bWhiteList;
		if (filter!=null) {
			_eventNameList.addAll(filter);
		}
	}
	
	public void setFilter(EventFilter filter) {
		if (filter!=null) {
			this.setFilter(filter._eventNameList, filter._bWhiteList);
		}
	}
	
	/**
	 * Keeps the mode, so with the set now empty every event passes.
	 */
	public void clearFilter() {
		_eventNameList.clear();
	}

	public boolean doLetEventSend(String eventName) {
		boolean doSend = false;
		
		if (_eventNameList.size()==0) {
			doSend = true;
		}
		else {
			// With the set {"login"}, a whitelist sends "login" and drops "buy"; a blacklist with
			// the same set does the opposite.
			if (_bWhiteList) {
				if (_eventNameList.contains(eventName)==true) {
					doSend = true;
				}
			}
		
			if (!_bWhiteList) {
				if (_eventNameList.contains(eventName)==false) {
					doSend = true;
				}
			}
		}
		
		return doSend;
	}
	
	public String toString() {
		return "whiteList="+_bWhiteList+"&list={"+_eventNameList.toString()+"}";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		// 버젼은 읽고 버린다
		in.readFloat();
		// Fields are read in the same order writeExternal writes them: the version float, the mode
		// boolean, then the name set.
		_bWhiteList = in.readBoolean();
		Object obj = in.readObject();
		_eventNameList = (Set<String>)obj;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// 자신의 버젼을 쓰고
		output.writeFloat(s_ClassVersion);
		// 멤버변수를 쓴다
		output.writeBoolean(_bWhiteList);
		output.writeObject(_eventNameList);
	}	
}
