/*
 * Reports whether InitScannerFM220 succeeded. On failure, error holds a coded text such as the
 * 100, 101, 102 or 201 messages; serialNo names the device.
 */
package com.pritetec.access_computech_fm220_sdk;

/**
 * The outcome of InitScannerFM220.
 */
public class fm220_Init_Result {
    private boolean result;
    private String serialNo;
    private String error;

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getSerialNo() {
        return serialNo;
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
}
