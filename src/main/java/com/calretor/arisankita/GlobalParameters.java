/*
 * Holds app-wide constants: storage paths, the server address, two request codes and relative API
 * paths. Most of these fields are non-final, so any class can reassign them at run time.
 */
package com.calretor.arisankita;

import android.os.Environment;

public class GlobalParameters {
	/**
	 * Evaluated once, when the class is first loaded, from Android's external storage directory;
	 * ROOT_DIR is built from it at that moment, so later reassigning APPLICATION_PACKAGE does not
	 * change ROOT_DIR.
	 */
	public static final String SDCARD_DIR = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    public static String APPLICATION_PACKAGE = "com.calretor.arisankita";
    public static String ROOT_DIR = SDCARD_DIR + "/Android/data/" + APPLICATION_PACKAGE;
    public static String SERVER_URL = "https://www.app-server.example/";
    public static String SERVER_NAME = "www.app-server.example";
    public static final int NOTIFY_PAYMENT_CODE = 100;
    public static final int LAP_CODE = 101; 
    
    public static String API_NOTIFY_PAYMENT = "transactions/api/v1.0/payment/notify/";
    public static String API_BATCH_NOTIFY_PAYMENT = "transactions/api/v1.0/payment/batch_notify/";
    public static String API_GET_NEXT_LAP_BILL = "transactions/api/v1.0/bill/get_next_lap/";
    public static String API_GET_ADMIN_DATA = "circles/api/v1.0/admin/get/";
    public static String API_GET_LAP_DATA = "circles/api/v1.0/lap/get/";
    /**
     * Unlike the other paths, this one holds a literal <uid> token in its middle.
     */
    public static String API_BID_LAP = "circles/api/v1.0/lap/<uid>/bid/";
    public static String API_DASHBOARD = "api/v1.0/";
    public static String API_LIST_BILL = "transactions/api/v1.0/bill/list/";
    public static String API_UPDATE_PROFILE = "users/api/v1.0/profile/update/";
    public static String API_UPDATE_PASSWORD = "users/api/v1.0/password/update/";
    public static String API_DRAW_LAP_WINNERS = "circles/api/v1.0/lap/draw_winners/";
    public static String API_GET_LAP_WINNERS = "circles/api/v1.0/lap/list_winners/";
    
}
