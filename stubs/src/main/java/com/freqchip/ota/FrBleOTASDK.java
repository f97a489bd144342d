// Stand-in for the Freqchip OTA SDK: a small firmware transfer over Android's GATT. It connects,
// looks for its own OTA service and characteristic, and writes a file to it in chunks.
package com.freqchip.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FrBleOTASDK {
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    public static final int CHUNK_SIZE = 20;

    private final FRBleCallBack mCallBack;
    private final BluetoothGatt mGatt;
    private final Semaphore mWritten = new Semaphore(0);
    private BluetoothGattCharacteristic mOtaCharacteristic;

    public FrBleOTASDK(Context context, BluetoothDevice device, FRBleCallBack callBack) {
        mCallBack = callBack;
        mGatt = device.connectGatt(context, false, mGattCallback);
    }

    /** Sends the whole file; blocks until it is written, so callers run it off the main thread. */
    public void FrBleOTAUpate(String filePath) throws FileNotFoundException {
        byte[] firmware = readFile(filePath);
        if (mOtaCharacteristic == null) {
            mCallBack.onBleOtaUUIDError();
            return;
        }
        int sent = 0;
        while (sent < firmware.length) {
            int end = Math.min(sent + CHUNK_SIZE, firmware.length);
            mOtaCharacteristic.setValue(Arrays.copyOfRange(firmware, sent, end));
            mOtaCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            try {
                if (!mGatt.writeCharacteristic(mOtaCharacteristic) || !mWritten.tryAcquire(5, TimeUnit.SECONDS)) {
                    mCallBack.onBleOtaDisConnect();
                    return;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            sent = end;
            mCallBack.onBleOtaStateChange(1, sent * 100 / firmware.length);
        }
        mCallBack.onBleOtaStateChange(2, 100);
    }

    private static byte[] readFile(String filePath) throws FileNotFoundException {
        File file = new File(filePath == null ? "" : filePath);
        try (InputStream in = new FileInputStream(file)) {
            return in.readAllBytes();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(filePath + ": " + e.getMessage());
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mCallBack.onBleOtaConnect();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mOtaCharacteristic = null;
                mCallBack.onBleOtaDisConnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(OTA_SERVICE_UUID);
            mOtaCharacteristic = service == null ? null : service.getCharacteristic(OTA_CHARACTERISTIC_UUID);
            if (mOtaCharacteristic != null) {
                mCallBack.onBleOtaReady();
            } else {
                mCallBack.onBleOtaUUIDError();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == mOtaCharacteristic) {
                mWritten.release();
            }
        }
    };
}
