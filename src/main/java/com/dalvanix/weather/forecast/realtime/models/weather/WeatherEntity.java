/*
 * Forms the root object Gson builds from a forecast answer, with Hourly and Daily wrapping the
 * lists found under their data keys. Every nested type is Serializable, so the whole tree can be
 * serialized together. Only updatedTime and addressFormatted have setters, and AlarmService sets
 * both before saving.
 */
package com.dalvanix.weather.forecast.realtime.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A forecast for one place: the current conditions, the hours and the days. offset is the place's
 * offset from UTC in hours. updatedTime and addressFormatted are set by the app when it stores
 * the forecast.
 */
public class WeatherEntity implements Serializable {
    private String timezone;
    private String offset;
    private Currently currently;
    /**
     * Null when the answer has no hourly key; when the key is there without data, the list keeps
     * its empty default.
     */
    private Hourly hourly;
    private Daily daily;
    /**
     * Milliseconds from System.currentTimeMillis, compared against a 15-minute freshness limit in
     * AlarmService.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public static class Hourly implements Serializable {
        private ArrayList<DataHour> data = new ArrayList<>();

        public ArrayList<DataHour> getData() {
            return data;
        }
    }

    public static class Daily implements Serializable {
        private ArrayList<DataDay> data = new ArrayList<>();

        public ArrayList<DataDay> getData() {
            return data;
        }
    }
}
