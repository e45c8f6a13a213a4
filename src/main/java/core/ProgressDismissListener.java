/*
 * Clears the activity's progressDialog field when that dialog is dismissed or cancelled, so the
 * next download builds a fresh one.
 */
package core;

import android.content.DialogInterface;

import com.example.wlbsdt.MainActivity;

public class ProgressDismissListener implements DialogInterface.OnDismissListener
{
    private final MainActivity activity;

    public ProgressDismissListener(MainActivity activity)
    {
        this.activity = activity;
    }

    //进度框关闭（包括用户取消）后清空，下次下载重新显示
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The identity check keeps a late dismissal of an older dialog from clearing a newer one.
        if (activity.progressDialog == dialog)
            activity.progressDialog = null;
    }
}
