// Stand-in for the camera QR scanner screen, which no registry reached here serves.
// There is no camera to scan with: the screen closes at once with no result (RESULT_CANCELED).
// The real screen returns the scanned text as the extra "qr_scan_result".
package com.google.zxing.activity;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
