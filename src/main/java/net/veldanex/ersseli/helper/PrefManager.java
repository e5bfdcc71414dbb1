package net.veldanex.ersseli.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.veldanex.ersseli.activity.ChooseTownActivity;

public class PrefManager {

    // SharePreferences file name
    private static final String PREF_NAME = "mhani";

    // Shared Preferences
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context context;

    // Shared pref mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;

    // user logged in or not (true, false)
    private static final String IS_LOGGED_IN = "isLoggedIn";

    // app language (default is Arabic)
    private static final String DEFAULT_LANG = "ar";
    private static final String APP_LANG = "app_language_pref";

    // user session token
    private static final String SESSION_TOKEN = "sessionToken";

    // user name
    private static final String USERNAME = "username";

    // user name
    private static final String NAME = "name";

    // user gender
    private static final String GENDER = "gender";

    // user birthday
    private static final String BIRTHDAY = "birthday";

    // user email
    private static final String EMAIL = "email";

    // user phone number
    private static final String PHONE = "phone";

    // user surrounding town (id)
    private static final String TOWN = "town";

    // user's surrounding town phone
    private static final String TOWN_PHONE = "town_phone";

    // user's surrounding town wilaya name
    private static final String WILAYA_NAME = "wilaya_name";

    // user's surrounding town daira name
    private static final String DAIRA_NAME = "daira_name";

    // user's surrounding town name
    private static final String TOWN_NAME = "town_name";

    // is this the first time the app's launched or not
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";

    // user's surrounding town latitude
    private static final String TOWN_LATITUDE = "town_latitude";

    // user's surrounding town longitude
    private static final String TOWN_LONGITUDE = "town_longitude";

    // user's surrounding town north-east bound latitude
    private static final String TOWN_NE_LATITUDE = "town_ne_latitude";

    // user's surrounding town north-east bound longitude
    private static final String TOWN_NE_LONGITUDE = "town_ne_longitude";

    // user's surrounding town south-west bound latitude
    private static final String TOWN_SO_LATITUDE = "town_so_latitude";

    // user's surrounding town south-west bound longitude
    private static final String TOWN_SO_LONGITUDE = "town_so_longitude";

    // map zoom level for the user's surrounding town
    private static final String MAP_ZOOM = "map_zoom";

    public PrefManager(Context context) {
        this.context = context;
        pref = this.context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setLoggedIn(boolean isLoggedIn) {
        editor.putBoolean(IS_LOGGED_IN, isLoggedIn);
        // commit changes
        editor.commit();
    }

    public boolean isLoggedIn() {
        if (getTown() == 0) {
            //if the user has no town; ask for one
            context.startActivity(new Intent(context, ChooseTownActivity.class));
        }
        return pref.getBoolean(IS_LOGGED_IN, false);
    }

    public String getSelectedLocale() {
        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(context);
        return pf.getString(APP_LANG, DEFAULT_LANG);
    }

    public void setLocale(String locale) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(APP_LANG, locale);
        prefEditor.commit();
    }

    public void setSessionToken(String sessionToken) {
        editor.putString(SESSION_TOKEN, sessionToken);
        // commit changes
        editor.commit();
    }

    public String getSessionToken() {
        return pref.getString(SESSION_TOKEN, null);
    }

    public void setUsername(String username) {
        editor.putString(USERNAME, username);
        // commit changes
        editor.commit();
    }

    public String getUsername() {
        return pref.getString(USERNAME, null);
    }

    public void setName(String name) {
        editor.putString(NAME, name);
        // commit changes
        editor.commit();
    }

    public String getName() {
        return pref.getString(NAME, null);
    }

    public void setGender(int gender) {
        editor.putInt(GENDER, gender);
        // commit changes
        editor.commit();
    }

    public int getGender() {
        return pref.getInt(GENDER, 0);
    }

    public void setBirthday(String birthday) {
        editor.putString(BIRTHDAY, birthday);
        // commit changes
        editor.commit();
    }

    public String getBirthday() {
        return pref.getString(BIRTHDAY, null);
    }

    public void setEmail(String email) {
        editor.putString(EMAIL, email);
        // commit changes
        editor.commit();
    }

    public String getEmail() {
        return pref.getString(EMAIL, null);
    }

    public void setPhone(String phone) {
        editor.putString(PHONE, phone);
        // commit changes
        editor.commit();
    }

    public String getPhone() {
        return pref.getString(PHONE, null);
    }

    public void setTown(int town) {
        editor.putInt(TOWN, town);
        // commit changes
        editor.commit();
    }

    public int getTown() {
        return pref.getInt(TOWN, 0);
    }

    public void setTownPhone(String townPhone) {
        editor.putString(TOWN_PHONE, townPhone);
        // commit changes
        editor.commit();
    }

    public String getTownPhone() {
        return pref.getString(TOWN_PHONE, null);
    }

    public void setWilayaName(String wilayaName) {
        editor.putString(WILAYA_NAME, wilayaName);
        // commit changes
        editor.commit();
    }

    public String getWilayaName() {
        return pref.getString(WILAYA_NAME, null);
    }

    public void setDairaName(String dairaName) {
        editor.putString(DAIRA_NAME, dairaName);
        // commit changes
        editor.commit();
    }

    public String getDairaName() {
        return pref.getString(DAIRA_NAME, null);
    }

    public void setTownName(String townName) {
        editor.putString(TOWN_NAME, townName);
        // commit changes
        editor.commit();
    }

    public String getTownName() {
        return pref.getString(TOWN_NAME, null);
    }

    public void setFirstTimeLaunch(boolean isFirstTimeLaunch) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTimeLaunch);
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setTownLatitude(double latitude) {
        editor.putFloat(TOWN_LATITUDE, (float) latitude);
        // commit changes
        editor.commit();
    }

    public double getTownLatitude() {
        return pref.getFloat(TOWN_LATITUDE, 0);
    }

    public void setTownLongitude(double longitude) {
        editor.putFloat(TOWN_LONGITUDE, (float) longitude);
        // commit changes
        editor.commit();
    }

    public double getTownLongitude() {
        return pref.getFloat(TOWN_LONGITUDE, 0);
    }

    public void setNETownLatitude(double latitude) {
        editor.putFloat(TOWN_NE_LATITUDE, (float) latitude);
        // commit changes
        editor.commit();
    }

    public double getNETownLatitude() {
        return pref.getFloat(TOWN_NE_LATITUDE, 0);
    }

    public void setNETownLongitude(double longitude) {
        editor.putFloat(TOWN_NE_LONGITUDE, (float) longitude);
        // commit changes
        editor.commit();
    }

    public double getNETownLongitude() {
        return pref.getFloat(TOWN_NE_LONGITUDE, 0);
    }

    public void setSOTownLatitude(double latitude) {
        editor.putFloat(TOWN_SO_LATITUDE, (float) latitude);
        // commit changes
        editor.commit();
    }

    public double getSOTownLatitude() {
        return pref.getFloat(TOWN_SO_LATITUDE, 0);
    }

    public void setSOTownLongitude(double longitude) {
        editor.putFloat(TOWN_SO_LONGITUDE, (float) longitude);
        // commit changes
        editor.commit();
    }

    public double getSOTownLongitude() {
        return pref.getFloat(TOWN_SO_LONGITUDE, 0);
    }

    public void setMapZoom(double zoom) {
        editor.putFloat(MAP_ZOOM, (float) zoom);
        // commit changes
        editor.commit();
    }

    public double getMapZomm() {
        return pref.getFloat(MAP_ZOOM, 0);
    }
}
