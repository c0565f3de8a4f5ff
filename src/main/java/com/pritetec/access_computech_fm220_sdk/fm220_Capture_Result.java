/*
 * Carries one capture or capture-and-match outcome to the FM220_Scanner_Interface callbacks.
 * result tells whether it succeeded. On failure, error holds a coded text such as the 500 or 501
 * messages. After a good capture the image, quality score and ISO template come with it.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

/**
 * The outcome of a capture or of a capture and match.
 */
public class fm220_Capture_Result {
    private boolean result;
    private String serialNo;
    private String error;
    private int NFIQ;
    private Bitmap scanImage;
    /**
     * The template that acpl_FM220_SDKTest passes back to MatchFM220 to check a later finger
     * against it.
     */
    private byte[] ISO_Template;
    private byte[] FPArray;

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getNFIQ() {
        return NFIQ;
    }

    public void setNFIQ(int NFIQ) {
        this.NFIQ = NFIQ;
    }

    public Bitmap getScanImage() {
        return scanImage;
    }

    public void setScanImage(Bitmap scanImage) {
        this.scanImage = scanImage;
    }

    public byte[] getISO_Template() {
        return ISO_Template;
    }

    public void setISO_Template(byte[] ISO_Template) {
        this.ISO_Template = ISO_Template;
    }

    public void setFPArray(byte[] FPArray) {
        this.FPArray = FPArray;
    }
}
