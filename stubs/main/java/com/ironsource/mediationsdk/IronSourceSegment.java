package com.ironsource.mediationsdk;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for IronSource's user segment: the fields the app sets, written out in its log. */
public class IronSourceSegment {
    private final Map<String, String> fields = new TreeMap<>();

    public void setSegmentName(String name) {
        fields.put("name", name);
    }

    public void setAge(int age) {
        fields.put("age", Integer.toString(age));
    }

    public void setGender(String gender) {
        fields.put("gender", gender);
    }

    public void setIsPaying(boolean paying) {
        fields.put("paying", Boolean.toString(paying));
    }

    public void setIAPTotal(double total) {
        fields.put("iapt", Double.toString(total));
    }

    public void setUserCreationDate(long milliseconds) {
        fields.put("ucd", Long.toString(milliseconds));
    }

    public void setCustom(String key, String value) {
        fields.put("custom_" + key, value);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
