/*
 * Keeps the SDK version and per-key API validity flags in a private SharedPreferences file, and
 * writes version updates through a lazily created shared SerialExecutor.
 */
package com.quadarix.core;

import android.content.Context;
import android.content.SharedPreferences;

abstract class SettingsVersionStore
{
    /**
     * Returns false when nothing is stored yet. Otherwise it needs a different name and a higher
     * code: stored "2.0"/20 gives true for "2.1"/21 but false for "2.1"/20.
     */
    static boolean isSdkVersionChanged(Context c, String version, int versionCode)
    {
        SharedPreferences sharedPref = getSettings(c);
        String currentVersion = sharedPref.getString("MISDKVersion", null);
        int currentVersionCode = sharedPref.getInt("MISDKVersionCode", 0);
        if ( currentVersion == null || currentVersionCode == 0 )
            return false;

        // Only a different version name with a higher version code counts as a change
        return currentVersion.contentEquals( version ) == false && versionCode > currentVersionCode;
    }

    static void saveSdkVersion(Context c, String version, int versionCode)
    {
        // The write runs as a task on the SerialExecutor, not on the caller's thread, and apply
        // commits to disk asynchronously.
        getSerialExecutor().execute(() ->
            {
                SharedPreferences sharedPref = getSettings(c);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("MISDKVersion", version);
                editor.putInt("MISDKVersionCode", versionCode);
                editor.apply();
            });
    }

    static boolean isApiKeyValid(Context c, String apiKey )
    {
        // A key with no stored flag counts as valid.
        return getSettings(c).getBoolean("APIKeyValidity_" + apiKey, true );
    }

    static SharedPreferences getSettings( Context context )
    {
        return context.getSharedPreferences("com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE);
    }

    private static SerialExecutor getSerialExecutor()
    {
        // Created on first use and reused afterwards.
        if( taskQueue == null )
            taskQueue = new SerialExecutor();
        return taskQueue;
    }

    static SerialExecutor taskQueue;
}
