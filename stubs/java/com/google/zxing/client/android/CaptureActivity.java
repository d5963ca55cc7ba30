// Stand-in for the zxing barcode scanner (no camera here): finishes at once with the result a caller set, else RESULT_CANCELED.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    /**
     * Every launch gets this one shared intent, whereas the zxing scanner builds a fresh result
     * from what the camera read.
     */
    private static Intent scanResult;

    /** The intent the next scans return with RESULT_OK; null makes them cancel. */
    public static void setScanResult(Intent result) {
        scanResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (scanResult != null) setResult(RESULT_OK, scanResult);
        else setResult(RESULT_CANCELED);
        finish();
    }
}
