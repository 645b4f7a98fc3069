/*
 * Gathers a one-time snapshot of hardware, build, app, telephony, Wi-Fi, sensor, storage and
 * location properties and turns it into JSON, plus a small event record tagged with a session ID
 * and an event ID. buildDeviceJson first calls loadDeviceState, which fetches system services,
 * some only when their permission is held. It then builds the inner snapshot classes, and each of
 * their constructors copies values through the private getters of the outer class. The getters
 * read the shared manager fields, so loadDeviceState must run before any snapshot is built or
 * serialized. The session ID is replaced by checkSessionExpiry against lastUpdateTime, and the
 * event ID only when renewEventId is called.
 */
package com.altatro.paycontrol.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance keeps the session ID, the event ID and the location listener across calls. The
 * device snapshots are rebuilt on every buildDeviceJson call.
 */
class DeviceInfo {
    /**
     * The snapshot fields stay null until loadDeviceState first runs. Calling their toJSON before
     * that would dereference null.
     */
    private Device device;
    private SensorInfo sensorInfo;
    private TelephonyInfo telephonyInfo;
    private NetworkInfo networkInfo;
    private StorageInfo storageInfo;
    /**
     * The context may be null. Most getters check for this and return an empty string or 0, but
     * getAppVersionName, getAppVersionCode and getPackageName use it without a check.
     */
    private Context context;

    /**
     * Set only when ACCESS_WIFI_STATE is granted. Otherwise it stays null, and the SSID, IP and
     * legacy MAC getters return an empty string.
     */
    private WifiInfo wifiInfo;
    private WifiManager wifiManager;
    /**
     * Obtained only with READ_PHONE_STATE. When it is null, every telephony getter falls back to
     * an empty string, false or 0.
     */
    private TelephonyManager telephonyManager;
    private ActivityManager activityManager;

    /**
     * Holds the default accelerometer, or null when the device has none or no SensorManager was
     * available.
     */
    private Sensor sensor;

    private WindowManager windowManager;
    /**
     * Obtained only with ACCESS_COARSE_LOCATION. When it is null, requestLocation registers
     * nothing and the coordinates keep their previous values.
     */
    private LocationManager locationManager;
    /**
     * Created once in the constructor rather than in loadDeviceState. The same listener object,
     * and its last coordinates, survive every reload.
     */
    private LocationInfo locationInfo;
    private App appInfo;
    private String sessionId;

    private String eventId;

    /**
     * Starts at 0 and changes only through setLastUpdateTime. checkSessionExpiry compares against
     * it.
     */
    private long lastUpdateTime;



    /**
     * Only generates the two IDs. No device data is read until loadDeviceState or buildDeviceJson
     * runs.
     */
    public DeviceInfo(Context context) {
        this.context = context;
        locationInfo = new LocationInfo();
        renewSessionId();
        renewEventId();
    }

    /**
     * Maps null to an empty string and trims anything else, so "  abc " becomes "abc". Because of
     * this, string fields reach the JSON as "" rather than null, and JSONObject.put with a null
     * value would drop the key instead.
     */
    private String sanitize(String value){
        if(value == null){
            return "";
        }
        return value.trim();
    }

    private boolean hasSensor(){
        return sensor != null;
    }

    /**
     * These four helpers fill the IMEI, SIM serial, serial and IMSI fields. Those JSON keys are
     * therefore always present, each with an empty string.
     */
    private String getEmptyImei(){
        return "";
    }

    private String getEmptySimSerial(){
        return "";
    }

    private String getEmptySerial(){
        return "";
    }

    private String getEmptyImsi(){
        return "";
    }

    /**
     * Each sensor getter returns 0 or an empty string when no accelerometer was found. A missing
     * sensor is also reported separately through SensorInfo.available.
     */
    private int getSensorVersion(){
        return sensor != null?
                sensor.getVersion() : 0;
    }

    private int getSensorType(){
        return sensor != null? sensor.getType() :
                0;
    }

    private String getSensorVendor(){
        return sanitize(sensor != null? sensor.getVendor() :
                "");
    }
    private String getSensorName(){
        return sanitize(sensor != null? sensor.getName() :
                "");
    }

    private float getSensorPower(){
        return sensor != null? sensor.getPower() :
                0;
    }

    private float getSensorResolution(){
        return sensor != null? sensor.getResolution() :
                0;
    }

    private float getSensorMaxRange(){
        return sensor != null? sensor.getMaximumRange() :
                0;
    }

    /**
     * Sensor.getMinDelay returns an int in microseconds, and it is widened to float here to match
     * the SensorInfo field.
     */
    private float getSensorMinDelay(){
         if(sensor != null){
             return sensor.getMinDelay();
         }
         return 0;

    }

    /**
     * Only GSM and CDMA get names. Any other phone type reported by the manager gives "Unknown".
     * Without a TelephonyManager the result is "", which lets a caller tell a missing permission
     * apart from an unknown phone type.
     */
    private String getPhoneTypeName(){
        if(telephonyManager != null){
            switch (telephonyManager.getPhoneType()){
                case TelephonyManager.PHONE_TYPE_GSM:{
                    return "GSM";
                }
                case TelephonyManager.PHONE_TYPE_CDMA:{
                    return "CDMA";
                }
            }
            return "Unknown";
        }

        return sanitize(null);

    }


    /**
     * Like the other telephony getters below, this one yields "" when READ_PHONE_STATE was not
     * granted at the last loadDeviceState.
     */
    private String getNetworkOperatorName(){
        return sanitize(telephonyManager != null? telephonyManager.getNetworkOperatorName() :
                null);
    }

    private String getSimOperatorName(){
        return sanitize(telephonyManager != null? telephonyManager.getSimOperatorName() :
                null);
    }

    private boolean isRoaming(){
        return telephonyManager != null? telephonyManager.isNetworkRoaming() :
                false;
    }

    private String getNetworkCountryIso(){
        return sanitize(telephonyManager != null? telephonyManager.getNetworkCountryIso() :
                null);
    }

    private String getSimCountryIso(){
        return sanitize(telephonyManager != null? telephonyManager.getSimCountryIso() :
                null);
    }

    /**
     * The MMS user agent is read only from API 19. On older releases, or without a
     * TelephonyManager, the result is "".
     */
    private String getMmsUserAgent(){
        if(telephonyManager != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                return sanitize(telephonyManager.getMmsUserAgent());

            }
        }

        return sanitize(null);
    }

    private String getMmsUrl(){
        if(telephonyManager != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                return sanitize(telephonyManager.getMmsUAProfUrl());

            }
        }

        return sanitize(null);
    }

    /**
     * Reports the phone count only from API 23. Below that, or without permission, it returns 0,
     * so 0 means "not known" rather than "no SIM slots".
     */
    private int getPhoneCount(){
        if(telephonyManager != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                return telephonyManager.getPhoneCount();
            }
        }
        return 0;
    }

    private boolean isExternalStorageMounted(){

        // Only the exact MEDIA_MOUNTED state counts. A read-only mount or a removed card gives
        // false, and then the external size is reported as 0.
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * The total size is the block count times the block size. For example, 1,000,000 blocks of
     * 4096 bytes give 4,096,000,000 bytes. The long getters exist only from API 18, so older
     * releases use the int variants.
     */
    private long getExternalStorageSize(){
        if(isExternalStorageMounted()){
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize,totalBlocks;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
            }else{
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
            }
            // Both operands are declared long, so the product cannot overflow int even when the
            // older int getters supplied the values.
            return totalBlocks * blockSize;

        }
        return 0;
    }

    private long getInternalStorageSize(){
        // Measures the partition behind Environment.getDataDirectory, which is the internal
        // app-data storage. It reports its total capacity, not its free space.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize,totalBlocks;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        }else{
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        }
        return totalBlocks * blockSize;
    }
    /**
     * Below API 16, with no ActivityManager, or when it gives 0, the total comes from /proc/meminfo.
     */
    private long getTotalRam(){
        long totalMem = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            if(activityManager != null) {
                activityManager.getMemoryInfo(mi);

                totalMem = mi.totalMem;
            }
        }

        // a total the ActivityManager could not give falls back to the MemTotal value of
        // /proc/meminfo
        if(totalMem == 0){
            try{
                // Only the first line of /proc/meminfo is read, on the expectation that it is
                // MemTotal. Every non-digit is stripped, so "MemTotal:  3809000 kB" becomes
                // 3809000, and times 1024 that gives 3,900,416,000 bytes.
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                String load = reader.readLine();
                String totRm = load.replaceAll("\\D+","");
                int ram = Integer.parseInt(totRm);
                // Multiplying by the long 1024L makes the product long, so totals above 2 GiB are
                // not cut off by int arithmetic.
                totalMem = ram * 1024L; // MemTotal is in kB
                reader.close();
            }catch(IOException ioe){

            }
        }

        // Stays 0 when both sources fail. An IOException while reading the file is swallowed.
        return totalMem;
    }

    private boolean isRooted(){
        // The check is delegated to RootDetector. Without a context the device is reported as not
        // rooted.
        return context != null? new RootDetector(context).isRooted() : false;
    }
    private boolean isEmulator(){

        // Returns true when any Build value matches a marker of a generic build, an SDK emulator,
        // Genymotion or a VirtualBox-based image. The brand and device "generic" test counts only
        // when both fields start with it.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.contains("vbox86p")
                || Build.DEVICE.contains("vbox86p")
                || Build.HARDWARE.contains("vbox86");

    }

    private String getFullLocale(){
        if(context != null){
            Locale loc = context.getResources().getConfiguration().locale;
            // Joins language and country with an underscore, as in "en_US". A locale with no
            // country gives "en_", because only surrounding whitespace is trimmed.
            return sanitize(String.format("%1$s_%2$s", loc.getLanguage(), loc.getCountry()));
        }
        return sanitize(null);
    }

    private String getLanguage(){
        if(context != null){
            return sanitize(context.getResources().getConfiguration().locale.getLanguage());
        }
        return sanitize(null);
    }

    private long getRawTimeZoneOffset(){
        TimeZone tz = TimeZone.getDefault();
        // The raw offset is in milliseconds and ignores daylight saving. For example, UTC+3 gives
        // 10,800,000 whatever the date.
        return tz.getRawOffset();
    }

    private String getTimeZoneId(){
        return sanitize(TimeZone.getDefault().getID());
    }

    /**
     * Combines the WebView default user agent with the JVM http.agent property, separated by "__".
     * From API 17 a static call suffices. Older releases must build a WebView, and a failure there
     * yields "Unspecified". Without a context the result is "".
     */
    private String getUserAgent(){
        String userAgent = null;
        if(context != null){
            String ua = System.getProperty("http.agent");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                // If the http.agent property is unset, string concatenation appends the literal
                // text "null" after the separator.
                userAgent = WebSettings.getDefaultUserAgent(context)+"__"+ua;
            }else{
                try{
                    userAgent = new WebView(context).getSettings().getUserAgentString()+"__"+ua;
                }catch(Exception e){
                    userAgent = "Unspecified";
                }

            }
        }
        return sanitize(userAgent);
    }
    private String getSsid(){
        String wifiSsid = null;
        if(wifiManager != null && wifiInfo != null){
            wifiSsid = wifiInfo.getSSID();
        }
        // WifiInfo returns the SSID wrapped in double quotes when it is valid UTF-8, so every
        // quote is removed. For example, "\"HomeNet\"" becomes HomeNet.
        return sanitize(wifiSsid).replaceAll("\"","");
    }
    private String getBrowserPackage(){
        String packageName = null;
        if(context != null){
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            ResolveInfo handler = context.getPackageManager().resolveActivity(launchIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if(handler != null){
                packageName = handler.activityInfo.packageName;
            }
        }
        return sanitize(packageName);
    }
    /**
     * Returns the package of the activity that would handle an SMS-style intent. From API 19 this
     * is a plain-text SEND intent, pinned to the system's default SMS package when one is set, and
     * otherwise open to any handler. Older releases use a VIEW intent with the mms-sms type.
     */
    private String getDefaultSmsPackage(){
        String packageName = null;
        if(context != null){
            Intent intent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                String smsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "content");

                if(smsPackage != null){
                    intent.setPackage(smsPackage);
                }

            }else{
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");
                intent.putExtra("address", "89000000000");
                intent.putExtra("sms_body","body");
            }
            // The result is the package of the resolved activity, not smsPackage itself. When no
            // activity matches, the method returns "" even if a default SMS package exists.
            ResolveInfo handler = context.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if(handler != null){
                packageName = handler.activityInfo.packageName;
            }
        }
        return sanitize(packageName);
    }

    /**
     * WifiInfo stores the IPv4 address with its first octet in the lowest byte, so bytes are taken
     * from low to high. For example, 0x0101A8C0 gives 192.168.1.1. In the last term, >> binds
     * tighter than &, so it matches the others.
     */
    private String formatIpAddress(int ipAddress) {
        return  (( ipAddress & 0xFF)) + "." +
                ((ipAddress >>  8 ) & 0xFF) + "." +
                ((ipAddress >> 16 ) & 0xFF) + "." +
                ( ipAddress >> 24   & 0xFF) ;
    }
    private String getLocalIpAddress(){
        String ipAddress = null;
        if(wifiManager != null && wifiInfo != null){
            ipAddress = formatIpAddress(wifiInfo.getIpAddress());
        }
        return sanitize(ipAddress);
    }
    /**
     * Walks every network interface and skips those without a hardware address. Each address is
     * formatted as upper-case hex pairs joined by colons, but only the interface named wlan0 is
     * kept. For example, bytes 0A 1B 2C 3D 4E 5F become "0A:1B:2C:3D:4E:5F". Any exception, or the
     * absence of wlan0, gives "".
     */
    private String getMacAddressFromInterfaces() {
        String address = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface nif = networkInterfaces.nextElement();

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null || macBytes.length == 0) {
                    continue;
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    mac.append(String.format("%02X:",b));
                }

                // Each byte appends a trailing colon, so the last character is removed to drop the
                // final separator.
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }

                if (nif.getName().equals("wlan0")) {
                    address = mac.toString();
                }
            }
        }catch (Exception ignored) {

        }
        return sanitize(address);
    }


    private String getMacAddressLegacy(){
        String macAddress = null;
        if(wifiManager != null && wifiInfo != null){
            macAddress = wifiInfo.getMacAddress();
        }

        return sanitize(macAddress);
    }

    /**
     * Below API 23 the address is read from WifiInfo. From API 23 it is read from the network
     * interfaces instead.
     */
    private String getMacAddress(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return getMacAddressLegacy();
        }else{
            return getMacAddressFromInterfaces();
        }
    }

    private StorageInfo getStorageInfo() {
        return storageInfo;
    }

    private LocationInfo getLocationInfo() {
        return locationInfo;
    }

    private NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    private TelephonyInfo getTelephonyInfo() {
        return telephonyInfo;
    }

    private SensorInfo getSensorInfo() {
        return sensorInfo;
    }

    private String getSessionId() {
        return sessionId;
    }

    private String getEventId() {
        return eventId;
    }

    /**
     * Called only from the constructor and checkSessionExpiry, so a session ID lasts until the
     * timeout passes.
     */
    private void renewSessionId(){
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Nothing in this class calls it except the constructor. A caller must invoke it for each new
     * event, or buildEventJson keeps repeating the same eventID.
     */
    protected void renewEventId(){
        eventId = UUID.randomUUID().toString();
    }



    /*
     * Parses /proc/cpuinfo into key-value pairs.
     */
	private HashMap<String, String> getCpuInfo()
    {
        HashMap<String, String> output = new HashMap<String, String>();
        try{
            // Read from the /proc/cpuinfo
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
            String line;

            while((line = reader.readLine()) != null)
            {
                String[] data = line.split(":\\s+");
                if(data.length > 1)
                {
                    // Keys repeat once per core, for example "processor", and put overwrites them,
                    // so only the last core's value survives for each key.
                    output.put(data[0].trim(), data[1]);
                }
            }
            reader.close();
        }catch(IOException ioe)
        {
            // On a read failure the entries collected so far are returned, which may be an empty
            // map.
            ioe.printStackTrace();
        }
        return output;
    }
    /**
     * Renews the session ID when at least PayControlHelper.TIMEOUT has passed since
     * lastUpdateTime, in the same units as the caller's timestamps. lastUpdateTime is not updated
     * here, so callers must call setLastUpdateTime themselves. Before the first such call
     * lastUpdateTime is 0, so a current millisecond time almost always triggers a renewal.
     */
    protected void checkSessionExpiry(long date){
        if(((date - lastUpdateTime) >= PayControlHelper.TIMEOUT)){
            renewSessionId();
        }
    }

    protected App getAppInfo() {
        return appInfo;
    }

    protected Device getDeviceInfo() {
        return device;
    }

    protected void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Refreshes the service fields and then rebuilds every snapshot, because the snapshot
     * constructors read those fields. A manager fetched on an earlier call is never cleared, so it
     * remains in use even when its permission is later missing.
     */
    protected void loadDeviceState(){

        if(context != null) {
            PermissionChecker permissionChecker = new PermissionChecker(context);
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null && permissionChecker.hasPermission(Manifest.permission.ACCESS_WIFI_STATE)){
                // getConnectionInfo returns the connection state at this moment. SSID, IP and MAC
                // reflect only the time of this call.
                wifiInfo = wifiManager.getConnectionInfo();
            }
            if(permissionChecker.hasPermission(Manifest.permission.READ_PHONE_STATE)){
                telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            if(permissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)){
                locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            }
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

           SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

            if(sensorManager != null){
                // The accelerometer is looked up a second time for the assignment. When the device
                // has none, the earlier sensor value is left as it was.
                if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null){
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                }
            }
        }

        // These constructors read values straight away. SensorInfo, TelephonyInfo, NetworkInfo,
        // Device and StorageInfo depend on the fields set just above, so this block must stay
        // after the service lookups.
        sensorInfo = new SensorInfo(this);
        telephonyInfo = new TelephonyInfo(this);
        networkInfo = new NetworkInfo(this);
        device = new Device(this);
        appInfo = new App(this);
        storageInfo = new StorageInfo(this);
        // Registers the listener again on every load, so the same LocationInfo may receive updates
        // from each registration.
        locationInfo.requestLocation(locationManager);
    }


    /**
     * Holds the app's version name and code, package name and label, copied once when
     * loadDeviceState runs.
     */
    protected class App{
        private String appVersionName;
        private Integer appVersionCode;
        private String packageName;
        private String  appName;

        private String getAppName() {
            return appName;
        }

        protected String getAppVersionName() {
            return appVersionName;
        }

        private Integer getAppVersionCode() {
            return appVersionCode;
        }

        protected String getPackageName() {
            return packageName;
        }
        /**
         * Like every toJSON here, this returns null on any exception. buildDeviceJson then stores
         * null, which drops the "app" key.
         */
        private JSONObject toJSON(){
            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appVersionName",getAppVersionName());
                jsonObject.put("appVersionCode",getAppVersionCode());
                jsonObject.put("packageName",getPackageName());
                jsonObject.put("appName",getAppName());
                return jsonObject;
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        private App(DeviceInfo deviceInfo){
            appVersionName = deviceInfo.getAppVersionName();
            appVersionCode = deviceInfo.getAppVersionCode();
            packageName = deviceInfo.getPackageName();
            appName = deviceInfo.getAppName();

        }
    }
    /**
     * Holds build, screen, locale, default-app, certificate, root and CPU values. All of them are
     * read in the constructor, so the snapshot does not change until the next loadDeviceState.
     */
    protected class Device {
        private String manufacturer;
        private String model;
        private String osVersion;
        private int sdkVersion;
        /**
         * Filled from getEmptyImei, so it is always "". It is also not serialized, because the
         * deviceID key below carries the Android ID.
         */
        private String deviceId;
        private String serial;
        private String releaseBuildVersion;
        private String buildVersionCodeName;
        private String fingerprint;
        private String product;
        private String screenDensity;
        private int screenWidth;
        private int screenHeight;
        private String bootloader;
        private boolean simulator;
        private String device;
        private long buildTime;
        private String buildBrand;
        private String buildHost;
        private String hardware;
        private String buildUser;
        private String timeZone;
        private String locale;
        private String displayVersion;
        private String board;
        private String radioVersion;
        private String androidId;
        private String fullLocale;
        /**
         * A raw offset in milliseconds, taken from getRawTimeZoneOffset, without daylight saving.
         */
        private long timeZoneUTCOffset;
        private String browser;
        private String sms;
        private List<String> certificates;
        private boolean root;
        private String cpu;


        protected String getFullLocale(){
            return fullLocale;
        }
        private String getFingerprint(){
            return fingerprint;
        }

        private String getAndroidId() {
            return androidId;
        }

        protected String getManufacturer() {
            return manufacturer;
        }

        protected String getModel() {
            return model;
        }

        protected String getOsVersion() {
            return osVersion;
        }

        private int getSdkVersion() {
            return sdkVersion;
        }

        private String getDeviceId() {
            return deviceId;
        }

        private String getScreenDensity() {
            return screenDensity;
        }

        private String getProduct() {
            return product;
        }

        private int getScreenHeight() {
            return screenHeight;
        }

        private int getScreenWidth() {
            return screenWidth;
        }

        protected String getSerial(){
            return serial;
        }

        private String getReleaseBuildVersion() {
            return releaseBuildVersion;
        }

        private String getBuildVersionCodeName() {
            return buildVersionCodeName;
        }

        private String getBootloader() {
            return bootloader;
        }

        private boolean isSimulator() {
            return simulator;
        }

        private String getDevice() {
            return device;
        }

        private long getBuildTime() {
            return buildTime;
        }

        private String getBuildBrand() {
            return buildBrand;

        }

        private String getBuildHost() {
            return buildHost;
        }

        private String getBoard(){
            return board;
        }

        private String getHardware(){
            return hardware;
        }

        private String getRadioVersion(){
            return radioVersion;
        }

        private String getBuildUser() {
            return buildUser;
        }

        private String getTimeZone() {
            return timeZone;
        }

        protected long getTimeZoneUTCOffset() {
            return timeZoneUTCOffset;
        }

        private String getLocale() {
            return locale;
        }

        private String getDisplayVersion(){
            return displayVersion;
        }

        private String getBrowser() {
            return browser;
        }

        private String getSms() {
            return sms;
        }

        private String getCPU(){
            return cpu;
        }

        private boolean isRoot(){
            return root;
        }

        private List<String> getCertificates(){
            return certificates;
        }

        private void setFullLocale(String locale){
            this.fullLocale = locale;
        }

        private void setTimeZoneUTCOffset(long timeZoneUTCOffset) {
            this.timeZoneUTCOffset = timeZoneUTCOffset;
        }

        private JSONObject toJSON(){
            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("releaseBuildVersion",getReleaseBuildVersion());
                jsonObject.put("buildVersionCodeName",getBuildVersionCodeName());
                jsonObject.put("manufacturer",getManufacturer());
                jsonObject.put("model",getModel());
                jsonObject.put("product",getProduct());
                jsonObject.put("fingerprint",getFingerprint());
                jsonObject.put("hardware",getHardware());
                jsonObject.put("radioVersion",getRadioVersion());
                jsonObject.put("device", getDevice());
                // The "deviceID" key is filled from androidId, not from the deviceId field.
                jsonObject.put("deviceID",getAndroidId());
                jsonObject.put("board",getBoard());
                jsonObject.put("displayVersion",getDisplayVersion());
                jsonObject.put("buildBrand", getBuildBrand());
                jsonObject.put("buildHost", getBuildHost());
                jsonObject.put("buildTime",getBuildTime());
                jsonObject.put("buildUser", getBuildUser());
                jsonObject.put("serial", getSerial());
                jsonObject.put("osVersion", getOsVersion());
                jsonObject.put("sdkVersion", getSdkVersion());
                jsonObject.put("bootloader", getBootloader());
                jsonObject.put("screenDensity", getScreenDensity());
                jsonObject.put("screenHeight", getScreenHeight());
                jsonObject.put("screenWidth", getScreenWidth());
                // Booleans are sent as 1 or 0 rather than as JSON true or false. The root and
                // roaming flags follow the same rule.
                jsonObject.put("simulator", isSimulator() ? 1 : 0);
                jsonObject.put("timeZone", getTimeZone());
                jsonObject.put("locale", getLocale());
                jsonObject.put("defaultBrowser", getBrowser());
                jsonObject.put("defaultSms", getSms());
                jsonObject.put("cpu",getCPU());
                jsonObject.put("root",isRoot() ? 1 : 0);
                JSONArray certs = new JSONArray();
                // getCertificates always returns a list, so with no user-installed CA certificates
                // this produces an empty array.
                for(String cert : getCertificates()){
                    certs.put(cert);
                }
                jsonObject.put("certificates",certs);
                return jsonObject;
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Every value is computed here, in one pass, at the moment loadDeviceState constructs the
         * object. The CPU entries are then flattened into one string.
         */
        private Device(DeviceInfo deviceInfo){
            releaseBuildVersion = deviceInfo.getReleaseVersion();
            buildVersionCodeName = deviceInfo.getCodename();
            manufacturer = deviceInfo.getManufacturer();
            model = deviceInfo.getModel();
            product = deviceInfo.getProduct();
            fingerprint = deviceInfo.getFingerprint();
            hardware = deviceInfo.getHardware();
            radioVersion = deviceInfo.getRadioVersion();
            device = deviceInfo.getDevice();
            deviceId = deviceInfo.getEmptyImei();
            androidId = deviceInfo.getAndroidId();
            board = deviceInfo.getBoard();
            displayVersion = deviceInfo.getDisplayVersion();
            buildBrand = deviceInfo.getBrand();
            buildHost = deviceInfo.getHost();
            buildTime = deviceInfo.getBuildTime();
            buildUser = deviceInfo.getBuildUser();
            serial = deviceInfo.getEmptySerial();
            osVersion = deviceInfo.getOsVersion();
            sdkVersion = deviceInfo.getSdkVersion();
            screenDensity = deviceInfo.getScreenDensity();
            screenHeight = deviceInfo.getScreenHeight();
            screenWidth = deviceInfo.getScreenWidth();
            simulator = deviceInfo.isEmulator();
            bootloader = deviceInfo.getBootloader();
            timeZone = deviceInfo.getTimeZoneId();
            timeZoneUTCOffset = deviceInfo.getRawTimeZoneOffset();
            locale = deviceInfo.getLanguage();
            fullLocale = deviceInfo.getFullLocale();

            browser = deviceInfo.getBrowserPackage();
            sms = deviceInfo.getDefaultSmsPackage();
            certificates = deviceInfo.getCertificates();
            root = deviceInfo.isRooted();
            HashMap<String,String> cpuInfo = deviceInfo.getCpuInfo();
            StringBuilder info = new StringBuilder();
            int count = 0;
            // Builds "key=value" pairs joined by semicolons, with none after the last. For
            // example, two entries give "a=1;b=2". The order follows HashMap iteration, not the
            // file order.
            for(String key : cpuInfo.keySet()){
                info.append(key).append("=").append(cpuInfo.get(key));
                count++;

                if(count < cpuInfo.size()){
                    info.append(";");
                }
            }
            cpu = info.toString();

        }
    }

    /**
     * Holds the local IPv4 address, SSID, user agent and MAC address. These are serialized under
     * the "wifi" key.
     */
    private class NetworkInfo{
        private String localIp;
        private String ssid;
        private String userAgent;
        private String macAddress;

        private String getLocalIp() {
            return localIp;
        }

        private String getMacAddress() {
            return macAddress;
        }

        private String getSsid() {
            return ssid;
        }

        private String getUserAgent() {
            return userAgent;
        }
        private JSONObject toJSON(){
            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("macAddress",getMacAddress());
                jsonObject.put("localIp",getLocalIp());
                jsonObject.put("SSID",getSsid());
                jsonObject.put("userAgent",getUserAgent());
                return jsonObject;
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The values are read when the object is built. The IP and SSID come from the WifiInfo
         * captured in the preceding loadDeviceState.
         */
        private NetworkInfo(DeviceInfo deviceInfo){
            localIp = deviceInfo.getLocalIpAddress();
            ssid = deviceInfo.getSsid();
            userAgent = deviceInfo.getUserAgent();
            macAddress = deviceInfo.getMacAddress();
        }
    }
    /**
     * Holds carrier, SIM and MMS details. It is always constructed, but buildDeviceJson serializes
     * it only when PCKey.isCollectSIMInfo accepts the param.
     */
    private class TelephonyInfo{
        private String imsi;
        private String imei;
        private String networkOperatorName;
        private String simOperatorName;
        private String simSerial;
        private String phoneType;
        private boolean roaming;
        private int simCount;
        private String networkCountryIso;
        private String simCountryIso;
        private String mmsUserAgent;
        private String mmsUrl;

        private String getImsi() {
            return imsi;
        }
        public String getImei(){
            return imei;
        }

        private String getMmsUrl() {
            return mmsUrl;
        }
        private String getMmsUserAgent() {
            return mmsUserAgent;
        }

        private String getNetworkCountryIso() {
            return networkCountryIso;
        }

        private String getNetworkOperatorName() {
            return networkOperatorName;
        }
        private int getSimCount(){
            return simCount;
        }

        private String getPhoneType() {
            return phoneType;
        }

        private String getSimCountryIso() {
           return simCountryIso;
        }

        private String getSimOperatorName() {
            return simOperatorName;
        }

        private String getSimSerial() {
            return simSerial;
        }

        private boolean isRoaming() {
            return roaming;
        }
        private JSONObject toJSON(){
            try {
                JSONObject telephonyInfo = new JSONObject();
                telephonyInfo.put("IMSI",getImsi());
                telephonyInfo.put("phoneType",getPhoneType());
                telephonyInfo.put("networkOperatorName",getNetworkOperatorName());
                telephonyInfo.put("simOperatorName",getSimOperatorName());
                telephonyInfo.put("simCountryIso",getSimCountryIso());
                telephonyInfo.put("networkCountryIso",getNetworkCountryIso());
                telephonyInfo.put("simCount",getSimCount());
                telephonyInfo.put("simSerial",getSimSerial());
                telephonyInfo.put("roaming", isRoaming() ? 1 : 0);
                telephonyInfo.put("mmsAgent",getMmsUserAgent());
                telephonyInfo.put("mmsUrl",getMmsUrl());
                telephonyInfo.put("imei",getImei());
                return telephonyInfo;
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
        
        /**
         * The IMSI, SIM serial and IMEI come from the empty-value helpers and are always "". Only
         * the operator, country, roaming, phone type, count and MMS values come from the
         * TelephonyManager.
         */
        private TelephonyInfo(DeviceInfo deviceInfo){
            imsi = deviceInfo.getEmptyImsi();
            phoneType = deviceInfo.getPhoneTypeName();
            networkOperatorName = deviceInfo.getNetworkOperatorName();
            simOperatorName = deviceInfo.getSimOperatorName();
            simSerial = deviceInfo.getEmptySimSerial();
            roaming = deviceInfo.isRoaming();
            networkCountryIso = deviceInfo.getNetworkCountryIso();
            simCountryIso = deviceInfo.getSimCountryIso();
            simCount = deviceInfo.getPhoneCount();
            mmsUserAgent = deviceInfo.getMmsUserAgent();
            mmsUrl = deviceInfo.getMmsUrl();
            imei = deviceInfo.getEmptyImei();
        }
    }

    /**
     * Describes the default accelerometer. When available is false, buildDeviceJson writes an
     * empty object instead of calling toJSON.
     */
    private class SensorInfo{
        private String name;
        private String vendor;
        private int type;
        private float resolution;
        private float maxRange;
        private float minDelay;
        private int version;
        private boolean available;

        private String getName() {
            return name;
        }

        private String getVendor() {
            return vendor;
        }

        private int getType() {
            return type;
        }

        private float getMaxRange() {
            return maxRange;
        }

        private float getResolution() {
            return resolution;
        }

        private float getMinDelay() {
            return minDelay;
        }

        private int getVersion() {
            return version;
        }

        private boolean isAvailable() {
            return available;
        }

        private JSONObject toJSON(){
            try{
                JSONObject sensorInfo = new JSONObject();
                sensorInfo.put("name",getName());
                sensorInfo.put("vendor",getVendor());
                sensorInfo.put("version",getVersion());
                sensorInfo.put("type", getType());
                sensorInfo.put("maxRange",getMaxRange());
                sensorInfo.put("minDelay",getMinDelay());
                sensorInfo.put("resolution",getResolution());
                return sensorInfo;
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * available must come from hasSensor so that buildDeviceJson can tell a missing sensor
         * apart from a sensor whose values happen to be 0.
         */
        private SensorInfo(DeviceInfo deviceInfo){
            available = deviceInfo.hasSensor();
            name = deviceInfo.getSensorName();
            vendor = deviceInfo.getSensorVendor();
            version = deviceInfo.getSensorVersion();
            type = deviceInfo.getSensorType();
            deviceInfo.getSensorPower();
            resolution = deviceInfo.getSensorResolution();
            minDelay = deviceInfo.getSensorMinDelay();
            maxRange = deviceInfo.getSensorMaxRange();
        }
    }

    /**
     * Keeps the last known network-provider coordinates. They are set by requestLocation and by
     * update callbacks on the main looper. Both start at 0.0 until a fix arrives.
     */
    private class LocationInfo implements LocationListener {
        private double latitude;
        private double longitude;
        /**
         * Passed to requestLocationUpdates as the minimum time between updates, in milliseconds,
         * so 15000 means 15 seconds.
         */
        private long minTime = 15000;
        /**
         * Passed as the minimum distance in metres, so updates need a move of 15 km.
         */
        private long minDistance = 15000;
        private double getLongitude() {
            return longitude;
        }
        private double getLatitude() {
            return latitude;
        }

        private JSONObject toJSON(){
            try {
               JSONObject location = new JSONObject();
               // The values are rounded to two decimals and sent as strings, for example 55.7558
               // becomes "55.76", with a point whatever the device's locale.
               location.put("latitude",String.format(Locale.US, "%.2f",getLatitude()));
               location.put("longitude",String.format(Locale.US, "%.2f",getLongitude()));
               return location;
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        /**
         * Registers this listener for network-provider updates on the main looper, then reads the
         * provider's last known fix. Any exception, such as a refused permission, is printed and
         * treated as having no fix.
         */
        private void requestLocation(LocationManager locationManager){
            Double lat = 0.0,lon = 0.0;
            try {
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this, Looper.getMainLooper());
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(location != null){
                        lat = location.getLatitude();
                        lon = location.getLongitude();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Each coordinate is checked on its own, and 0.0 counts as no fix. For example, a fix
            // of 0.0, 37.6 keeps the old latitude but sets the longitude to 37.6.
            latitude = (lat != 0.0)? lat : latitude;
            longitude = (lon != 0.0)? lon : longitude;
        }

    }

    /**
     * Holds the external-storage flag and the totals of RAM, internal storage and external
     * storage, all in bytes.
     */
    private class StorageInfo{
        private boolean hasExternalSdCard;
        private long totalRam;
        private long totalInternalMemory;
        private long totalExternalMemory;

        private boolean hasExternalSdCard(){
            return hasExternalSdCard;
        }
        private long getTotalExternalMemory() {
            return totalExternalMemory;
        }

        private long getTotalInternalMemory() {
            return totalInternalMemory;
        }

        private long getTotalRam() {
            return totalRam;
        }

        private JSONObject toJSON(){
            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hasExternalSDCard",hasExternalSdCard() ? 1 : 0);
                // The byte counts are sent as decimal strings, for example "3900416000", rather
                // than as JSON numbers.
                jsonObject.put("totalRAM", String.valueOf(getTotalRam()));
                jsonObject.put("totalInternalMemorySize",String.valueOf(getTotalInternalMemory()));
                jsonObject.put("totalExternalMemorySize",String.valueOf(getTotalExternalMemory()));
                return jsonObject;
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        private StorageInfo(DeviceInfo deviceInfo){
            hasExternalSdCard = deviceInfo.isExternalStorageMounted();
            totalRam = deviceInfo.getTotalRam();
            totalInternalMemory = deviceInfo.getInternalStorageSize();
            totalExternalMemory = deviceInfo.getExternalStorageSize();
        }
    }
    
    /**
     * When the context is null or the package lookup fails, the exception is caught and the result
     * is "".
     */
    private String getAppVersionName(){

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);

            return sanitize(pInfo.versionName);
        }catch (Exception e){
            return sanitize(null);
        }

    }

    private int getAppVersionCode(){
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            // Uses the int versionCode field. Any failure, including a null context, gives 0.
            return pInfo.versionCode;
        }catch (Exception e){
            return 0;
        }

    }
    private String getDevice(){
        return sanitize(Build.DEVICE);
    }
    private String getReleaseVersion(){
        return sanitize(Build.VERSION.RELEASE);
    }
    private String getCodename(){
        return sanitize(Build.VERSION.CODENAME);
    }
    private String getManufacturer(){
        return sanitize(Build.MANUFACTURER);
    }
    private String getModel(){
        return sanitize(Build.MODEL);
    }
    private String getProduct(){
        return sanitize(Build.PRODUCT);
    }

    /**
     * Reads Settings.Secure.ANDROID_ID. A null context or any exception leaves it empty.
     */
    private String getAndroidId(){
        String androidId = null;
        try{
            if(context != null){
                androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }

        }catch (Exception e){

        }

        return sanitize(androidId);
    }

    private String getFingerprint(){
        return sanitize(Build.FINGERPRINT);
    }
    private String getHardware(){
        return sanitize(Build.HARDWARE);
    }
    private String getBuildUser(){
        return sanitize(Build.USER);
    }
    private long getBuildTime(){
        return Build.TIME;
    }
    private String getBrand(){
        return sanitize(Build.BRAND);
    }
    private String getHost(){
        return sanitize(Build.HOST);
    }
    private String getDisplayVersion(){
        return sanitize(Build.DISPLAY);
    }
    private String getBoard(){
        return sanitize(Build.BOARD);
    }
    private String getBootloader(){
        return sanitize(Build.BOOTLOADER);
    }

    // Issuer names of the user-installed CA certificates (aliases "user:...")
    private List<String> getCertificates(){
        // The certificate is fetched for every alias, but only aliases starting with "user:" are
        // recorded. For each one the issuer's distinguished name is kept, such as "CN=Example CA,
        // O=Example". An unavailable store leaves the list empty.
        List<String> certificates = new ArrayList<>();
        try{
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if(keyStore != null){
                // AndroidCAStore takes no stream or password, so load(null, null) is the call that
                // fills it before aliases can be listed.
                keyStore.load(null, null);
                Enumeration<String> aliases = keyStore.aliases();
                while(aliases.hasMoreElements()){
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    if(alias.startsWith("user:")){
                        certificates.add(cert.getIssuerDN().getName());
                    }
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }catch (KeyStoreException e){
            e.printStackTrace();
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch (CertificateException e){
            e.printStackTrace();
        }
        return certificates;
    }

    /**
     * Maps only exact densityDpi values to bucket names. For example, 480 gives "xxhdpi", 420
     * gives "420" and 400 gives "other". The position of default inside the switch does not affect
     * matching. A null context returns null, which drops the screenDensity key.
     */
    private String getScreenDensity(){
        if(context == null){
            return null;
        }


        int density = context.getResources().getDisplayMetrics().densityDpi;
        String densityStr = "";
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                densityStr = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityStr = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityStr = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityStr = "xhdpi";
                break;
            default:
                densityStr = "other";
                break;
            case DisplayMetrics.DENSITY_420:
                densityStr = "420";
                break;
            case DisplayMetrics.DENSITY_560:
                densityStr = "560";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityStr = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityStr = "xxxhdpi";
        }
        return sanitize(densityStr);
    }
    /**
     * Uses Display.getSize in pixels and returns 0 when no WindowManager was obtained. Width and
     * height each query the display separately.
     */
    private int getScreenWidth(){
        int width = 0;
        if(windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        return width;
    }
    private int getScreenHeight(){
        int height = 0;
        if(windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        }
        return height;
    }

    private int getSdkVersion(){
        return Build.VERSION.SDK_INT;
    }
    private String getOsVersion(){
        return sanitize(Build.VERSION.RELEASE);
    }
    /**
     * Uses the context without a null check, unlike most getters.
     */
    private String getPackageName(){
        return sanitize(context.getPackageName());
    }

    /**
     * Returns null when the context or PackageManager is missing. It returns "" when the app's own
     * package cannot be found. Otherwise it returns the label, cast from CharSequence to String.
     */
    private String getAppName(){
        ApplicationInfo applicationInfo = null;

        if(context == null){
            return null;
        }
        final PackageManager pm = context.getPackageManager();

        if(pm == null){
            return null;
        }
        try {
            applicationInfo =pm.getApplicationInfo(context.getApplicationInfo().packageName,
                    0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        String label = "";
        if(applicationInfo != null){
            label = (String) pm.getApplicationLabel(applicationInfo);
        }
        return sanitize(label);
    }

    private String getRadioVersion(){
        // Build.getRadioVersion is used only from API 14. It can return null, which sanitize turns
        // into "".
        return sanitize(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH?
                Build.getRadioVersion() :
                null);
    }
    private long getCurrentTime(){
        return System.currentTimeMillis();
    }

    /**
     * Reloads all device state and then assembles "device", "app", "wifi", "sensor" and "memory",
     * plus "sim" and "location" when the matching PCKey flags are set in param. Any exception
     * makes the result null. On success the whole object is logged through PCLog before it is
     * returned.
     */
    public JSONObject buildDeviceJson(int param){
        try{
            loadDeviceState();
            JSONObject deviceJson = new JSONObject();
            deviceJson.put("device", getDeviceInfo().toJSON());
            deviceJson.put("app", getAppInfo().toJSON());

            if(PCKey.isCollectSIMInfo(param)){
                deviceJson.put("sim", getTelephonyInfo().toJSON());
            }

            deviceJson.put("wifi", getNetworkInfo().toJSON());
            deviceJson.put("sensor", getSensorInfo().isAvailable() ? getSensorInfo().toJSON() :
                    new JSONObject());
            deviceJson.put("memory", getStorageInfo().toJSON());
            if(PCKey.isCollectLocation(param)){
                JSONObject loc = getLocationInfo().toJSON();
                deviceJson.put("location", loc);
            }

            PCLog.logInfo("DeviceInfo",deviceJson.toString());
            return deviceJson;
        }catch (Exception e){
            return null;
        }

    }

    /**
     * Reports the current event ID, the device time in milliseconds and the session ID. It neither
     * renews the event ID nor checks session expiry, so callers run renewEventId and
     * checkSessionExpiry beforehand.
     */
    public JSONObject buildEventJson(){
        try{
            JSONObject eventJson = new JSONObject();
            eventJson.put("eventID", getEventId());
            eventJson.put("device_time", getCurrentTime());
            eventJson.put("sessionID", getSessionId());
            PCLog.logInfo("Event", eventJson.toString());
            return eventJson;
        }catch (Exception e){
            return null;
        }


    }

}
