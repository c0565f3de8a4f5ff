package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

/**
 * Callbacks through which acpl_FM220_SDK reports progress, captures and capture-and-match results.
 */
public interface FM220_Scanner_Interface {
    void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage);

    /**
     * Failures arrive here too: 501 before init, 502 while capturing, 500 on timeout or abort.
     */
    void ScanCompleteFM220(fm220_Capture_Result result);

    void ScanMatchFM220(fm220_Capture_Result result);
}
