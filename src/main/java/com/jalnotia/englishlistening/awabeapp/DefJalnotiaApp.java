/*
 * Shared constants for the app-promotion feature: pieces of the icon link, the storage folder and
 * legacy database name, the message ids handled by JalnotiaAppController, its result codes and
 * promotion-count thresholds.
 */
package com.jalnotia.englishlistening.awabeapp;

import java.util.ArrayList;

public class DefJalnotiaApp {
    /**
     * JalnotiaAppDB builds each icon link as this prefix, then the row's icon value, then
     * TYPE_IMAGE_ICON_APP.
     */
    public static final String URL_ICON_APP =  "http://203.0.113.10/data/app/otherapp/icon/";
    public static final String TYPE_IMAGE_ICON_APP =  ".png";
    public static final String SDCARD_FOLDER = "com.jalnotia";
    public static final String SDCARD_JALNOTIA_DB_OLD = "jalnotia_app_v10.db";

    /**
     * These ids choose the branch in JalnotiaAppController.doInBackground and become the what
     * value of the reply Message.
     */
    public static final int MESS_ID_GET_LIST_APP_JALNOTIA = 0;
    public static final int MESS_ID_HOME_COPY_JALNOTIA_APP_DB= 1;

    // result code
    public static final int RST_CODE_OK = 200;
    public static final int RST_CODE_FAIL_SDCARD = 300;

    public static ArrayList<AppEntry> appList = new ArrayList<>();
    public static final int NUM_ADS_APP_TO_RATING = 4;
    public static final int NUM_ADS_APP_TO_RATING_MAX = 6;
}
