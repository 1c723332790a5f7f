/*
 * Wraps one private SharedPreferences file, named by ServerConfig.siteName, in static typed
 * getters and setters. It also has a bulk delete driven by a key list stored under "MY_KEYS".
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.ServerConfig;

public class Prefs {
public static final String prefsName=ServerConfig.siteName;
    public static void putString(Context context, String name, String value)
    {
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(name,value);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();


    }
	

	

	

  public static boolean getBoolean2(Context context, String name)
    {
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);

      // A missing key reads as false; getInt2 likewise gives 0 and getString2 gives "".
      return sharedPreferences.getBoolean(name,false);
    }

    public static int getInt2(Context context, String name)
    {
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);

        return sharedPreferences.getInt(name,0);
    }
    public static String getString2(Context context, String name)
    {
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);

        // Returning "" instead of null lets callers such as clearKeys call isEmpty directly.
        return sharedPreferences.getString(name,"");
    }
    public static void putBoolean(Context context, String name, boolean value)
    {
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putBoolean(name,value);
        editor.commit();


    }
    public static void putInt(Context context, String name, int value)
    {
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putInt(name,value);
        editor.commit();


    }
  

  
    // Removes every key listed in "MY_KEYS" and then the list itself
    public static void clearKeys(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String keys = getString2(context, "MY_KEYS");
        // With no stored list nothing is removed, and "MY_KEYS" itself is left untouched.
        if (!keys.isEmpty()) {
            // Keys are joined by "<<>>", so "a<<>>b" removes "a" and "b".
            String[] keyArray = keys.split("<<>>");
            for (String key : keyArray) {
                // Each removal is committed at once, costing one synchronous write per key.
                editor.remove(key).commit();
            }
            editor.remove("MY_KEYS").commit();
        }
    }
}
