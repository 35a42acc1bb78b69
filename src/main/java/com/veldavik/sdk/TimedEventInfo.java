/*
 * Holds the same name, timing and parameter data as TimedEvent, but without a stopOnPause flag,
 * and uses default Java serialization. TimedEvent can be built from it. The owner drives timing by
 * calling updateInterval to add elapsed time and updateBeginTime to restart the mark.
 */
package com.veldavik.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TimedEventInfo implements Serializable {
    /**
     * A fixed ID keeps earlier serialized instances readable as long as the fields stay
     * compatible.
     */
    static final long serialVersionUID = 8604375609773060051L;

    protected String eventName;
    protected long beginTimeMilli;
    protected long intervalMilli;
    protected Map<String, String> Parameters = new HashMap<String, String>();

    public TimedEventInfo(String eventName, Map<String, String> parameters) {
        this.eventName = eventName;
        this.beginTimeMilli = System.currentTimeMillis();
        this.intervalMilli = 0L;
        this.Parameters.clear();
        // A null map keeps the empty default; otherwise the caller's map is copied.
        if(parameters!=null) this.Parameters = new HashMap<String, String>(parameters);
    }

    public TimedEventInfo(TimedEventInfo info) {
        this.eventName = info.eventName;
        this.beginTimeMilli = info.beginTimeMilli;
        this.intervalMilli = info.intervalMilli;
        this.Parameters.clear();
        this.Parameters = new HashMap<String, String>(info.Parameters);
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, String> getParameters() {
        return Parameters;
    }

    /**
     * Time is truncated to whole seconds; only spans already added by updateInterval count.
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

    /**
     * Adds the time since beginTimeMilli to the total and moves the mark to now.
     */
    public void updateInterval() {
        long now = System.currentTimeMillis();
        intervalMilli += (now - beginTimeMilli);
        beginTimeMilli = now;
    }

    /**
     * Public here, unlike in TimedEvent; it restarts the mark without adding the elapsed time.
     */
    public void updateBeginTime() {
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
        buf.append(", parameters=");
        buf.append(Parameters.toString());

        return buf.toString();
    }
}
