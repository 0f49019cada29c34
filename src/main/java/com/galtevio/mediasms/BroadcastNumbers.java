/*
 * Holds broadcast recipient numbers, each with a boolean flag, in insertion order, and carries
 * them across a Parcel as two parallel arrays. writeToParcel writes the keys and then the values
 * in map order, and CREATOR reads them back in that same order, rebuilding the map through put.
 */
package com.galtevio.mediasms;

import android.os.Parcel;
import android.os.ParcelFormatException;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered map of the "to" numbers in a broadcast, each mapped to its
 * useOtt flag.
 */
public class BroadcastNumbers implements Parcelable {
    private final LinkedHashMap<String, Boolean> numbers
            = new LinkedHashMap<String, Boolean>();

    /**
     * Putting a number that is already present replaces its flag but keeps its original position,
     * because LinkedHashMap ordering follows first insertion.
     */
    public void put(String number, boolean useOtt) {
        numbers.put(number, useOtt);
    }

    /**
     * Returns a copy, so changes made by the caller never reach this object's map.
     */
    public LinkedHashMap<String, Boolean> getNumberMap() {
        return new LinkedHashMap<String, Boolean>(numbers);
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String[] keys = new String[numbers.size()];
        boolean[] values = new boolean[numbers.size()];

        int i = 0;
        for (Map.Entry<String, Boolean> e : numbers.entrySet()) {
            keys[i] = e.getKey();
            values[i] = e.getValue();
            i++;
        }

        dest.writeStringArray(keys);
        dest.writeBooleanArray(values);
    }

    public static Parcelable.Creator<BroadcastNumbers> CREATOR
            = new Parcelable.Creator<BroadcastNumbers>() {
        @Override
        public BroadcastNumbers[] newArray(int size) {
            return new BroadcastNumbers[size];
        }

        @Override
        public BroadcastNumbers createFromParcel(Parcel source) {
            String[] keys = source.createStringArray();
            boolean[] values = source.createBooleanArray();

            // Both arrays were written from one map, so a length mismatch means a malformed
            // parcel; failing here avoids an index error in the loop below.
            if (keys.length != values.length) {
                throw new ParcelFormatException(
                        "Key/value arrays have different sizes");
            }

            BroadcastNumbers res = new BroadcastNumbers();
            for (int i=0, len=keys.length; i<len; i++) {
                res.put(keys[i], values[i]);
            }
            return res;
        }
    };
}
