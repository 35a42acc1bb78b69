/*
 * Tracks how long a named event has been active, together with its string parameters.
 * beginTimeMilli marks the start of the current running span. updateInterval adds the time since
 * that mark to intervalMilli and moves the mark to now. When stopOnPause is set, onPause adds the
 * running span and onResume restarts the mark, so time between them is not counted. The object is
 * written through Externalizable with a leading version float, and it can also be built from a
 * TimedEventInfo.
 */
package com.veldavik.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class TimedEvent implements Externalizable {
    /**
     * writeExternal writes this first; readExternal reads it back and discards it.
     */
    static final float s_ClassVersion = 1.0f;
    static final long serialVersionUID = -6230180034769853612L;

    protected String eventName;
    protected long beginTimeMilli;
    protected long intervalMilli;
    protected Map<String, String> Parameters = new HashMap<String, String>();
    /**
     * When false, onPause and onResume do nothing, so time spent paused is still counted once
     * updateInterval runs.
     */
    protected boolean stopOnPause = true;

    /**
     * Externalizable deserialization needs this public no-arg constructor; readExternal then
     * replaces every field.
     */
    public TimedEvent() {
        this("", null);
    }

    public TimedEvent(String eventName, Map<String, String> parameters) {
        this(eventName, parameters, true);
    }

    public TimedEvent(String eventName, Map<String, String> parameters, boolean stopOnPause) {
        this.eventName = eventName;
        this.beginTimeMilli = System.currentTimeMillis();
        this.intervalMilli = 0L;
        this.Parameters.clear();
        // A null map keeps the empty default; otherwise a copy is taken, so later changes the
        // caller makes to its map are not seen here.
        if(parameters!=null) this.Parameters = new HashMap<String, String>(parameters);
        this.stopOnPause = stopOnPause;
    }

    public TimedEvent(TimedEvent info) {
        this.eventName = info.eventName;
        this.beginTimeMilli = info.beginTimeMilli;
        this.intervalMilli = info.intervalMilli;
        this.Parameters.clear();
        this.Parameters = new HashMap<String, String>(info.Parameters);
        this.stopOnPause = info.stopOnPause;
    }

    /**
     * stopOnPause keeps its field default of true, because TimedEventInfo has no such flag.
     */
    public TimedEvent(TimedEventInfo info) {
        this.eventName = info.eventName;
        this.beginTimeMilli = info.beginTimeMilli;
        this.intervalMilli = info.intervalMilli;
        this.Parameters.clear();
        this.Parameters = new HashMap<String, String>(info.Parameters);
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * Returns the live map, so changes the caller makes alter this event's parameters.
     */
    public Map<String, String> getParameters() {
        return Parameters;
    }

    /**
     * The count covers only time already added by updateInterval, and it is truncated; for
     * example, 2999 ms gives "2". Any existing "intervalSec" parameter is overwritten in the copy.
     */
    public Map<String, String> getParametersWithInterval() {
        Map<String, String> param = new HashMap<String, String>(Parameters);
        long seconds = (intervalMilli / 1000L);
        param.put("intervalSec", Long.toString(seconds));
        return param;
    }

    public void appendParameters(Map<String,String> parameters) {
        if(parameters != null) {
            Parameters.putAll(parameters);
        }
    }

    public boolean onResume() {
        if(stopOnPause) updateBeginTime();
        return stopOnPause;
    }

    public boolean onPause() {
        if(stopOnPause) updateInterval();
        return stopOnPause;
    }

    /**
     * For example, with begin 1000, now 4500 and interval 0, interval becomes 3500 and begin
     * becomes 4500, so a repeated call does not count the same span twice.
     */
    public void updateInterval() {
        long now = System.currentTimeMillis();
        intervalMilli += (now - beginTimeMilli);
        beginTimeMilli = now;
    }

    /**
     * Drops any time since the last mark; onResume uses this so that paused time is left out.
     */
    protected void updateBeginTime() {
        beginTimeMilli = System.currentTimeMillis();
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("eventName=");
        buf.append(eventName);
        buf.append(", beginTimeMilli=");
        buf.append(beginTimeMilli);
        buf.append(", intervalMilli=");
        buf.append(intervalMilli);
        buf.append(", stopOnPause=");
        buf.append(stopOnPause);
        buf.append(", parameters=");
        buf.append(Parameters.toString());

        return buf.toString();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readFloat();
        eventName = (String)in.readObject();
        beginTimeMilli = in.readLong();
        intervalMilli = in.readLong();
        Parameters = (Map<String, String>)in.readObject();
        stopOnPause = in.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeFloat(s_ClassVersion);
        out.writeObject(eventName);
        out.writeLong(beginTimeMilli);
        out.writeLong(intervalMilli);
        out.writeObject(Parameters);
        out.writeBoolean(stopOnPause);
    }
}
