// Stand-in for the Freqchip OTA SDK's event interface.
package com.freqchip.ota;

public interface FRBleCallBack {
    void onBleOtaConnect();

    void onBleOtaDisConnect();

    void onBleOtaReady();

    void onBleOtaUUIDError();

    /** state 1: sending, value is the percent sent; state 2: done. */
    void onBleOtaStateChange(int state, int value);
}
