/*
 * Saves one string into a named private preferences file; apply updates memory at once and writes
 * to disk in the background.
 */
package util;

import android.content.Context;

public class PrefsUtil
{
    //把值保存到名为 file 的 SharedPreferences 中
    public static void putString(String file, String key, String value, Context context)
    {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
