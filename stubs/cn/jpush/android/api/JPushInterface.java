// Stand-in for the push service's client library, which no registry reached here serves.
// It only records that the client was started; no push service is contacted.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface
{
    public static void init(Context context)
    {
        Log.i("JPushInterface", "init " + context.getPackageName());
    }
}
