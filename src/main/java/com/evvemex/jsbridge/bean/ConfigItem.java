/*
 * Carries one tab entry between components as a Parcelable. The parcel constructor and
 * writeToParcel read and write the same three strings in the same order, and the two must stay in
 * step.
 */
package com.evvemex.jsbridge.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One menubar child of the config: code, name (tab label) and value (page URL).
 */
public class ConfigItem implements Parcelable {

    private String code;
    private String name;
    private String value;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Reads in exactly the order writeToParcel writes: code, name, value. Reordering either side
     * swaps the values.
     */
    protected ConfigItem(Parcel in) {
        code = in.readString();
        name = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable so the system can rebuild single instances and arrays from a parcel.
     */
    public static final Creator<ConfigItem> CREATOR = new Creator<ConfigItem>() {
        @Override
        public ConfigItem createFromParcel(Parcel in) {
            return new ConfigItem(in);
        }

        @Override
        public ConfigItem[] newArray(int size) {
            return new ConfigItem[size];
        }
    };
}
