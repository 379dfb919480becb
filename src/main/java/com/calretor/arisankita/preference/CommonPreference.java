/*
 * Keeps the user's mobile number and auth token in one private SharedPreferences file, through
 * static helpers that each fetch that file from the given Context.
 */
package com.calretor.arisankita.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonPreference {

    private static String NAME = "com.calretor.arisan_kita";

    private static String MOBILE_KEY = "MOBILE";
    private static String AUTH_KEY = "AUTH_TOKEN";

    public static String getMobile(Context context){
        SharedPreferences pref = context.getSharedPreferences(NAME,Context.MODE_PRIVATE);
        // Gives an empty string, not null, when no mobile number has been saved.
        return pref.getString(MOBILE_KEY, "");
    }

    public static void setMobile(Context context,String mobile){
        SharedPreferences.Editor pref = context.getSharedPreferences(NAME,Context.MODE_PRIVATE).edit();
        pref.putString(MOBILE_KEY,mobile);
        // apply() writes to disk asynchronously, but later reads through these getters already see
        // the new value.
        pref.apply();
    }

    public static String getAuthToken(Context context){
        SharedPreferences pref = context.getSharedPreferences(NAME,Context.MODE_PRIVATE);
        // Gives null when no token is stored, so callers can tell a missing token from an empty
        // one.
        return pref.getString(AUTH_KEY, null);
    }

    public static void setAuthToken(Context context,String token){
        SharedPreferences.Editor pref = context.getSharedPreferences(NAME,Context.MODE_PRIVATE).edit();
        pref.putString(AUTH_KEY,token);
        pref.apply();
    }
}
