/*
 * Runs a firmware over-the-air update of a BLE device for a uni-app JS caller and reports each
 * step back to it. startOTAUpdate stores the JS callback, reads the address, file path and
 * optional delay, and creates the SDK object with this manager as its listener. When the SDK
 * reports it is ready, a delayed message 2 starts the blocking upload on a new thread. Every event
 * passes through onKeepAliveCallback as a message 1 to a main-looper handler, so the JS callback
 * is invoked on the main thread and kept alive for later events. All of this state sits in
 * singleton fields, so a new call replaces the callback, path and SDK object of the previous one.
 */
package cn.alralio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.freqchip.ota.FRBleCallBack;
import com.freqchip.ota.FrBleOTASDK;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.FileNotFoundException;

public class LZOTAUpdateManager implements FRBleCallBack {

    private static LZOTAUpdateManager instance;

    private LZOTAUpdateManager() {

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static LZOTAUpdateManager getInstance() {
        if (instance == null) {
            synchronized (LZOTAUpdateManager.class) {
                if (instance == null) {
                    instance = new LZOTAUpdateManager();
                }
            }
        }
        return instance;
    }

    private FrBleOTASDK mFrBleOTASDK = null;
    private String mFilePath = null;
    /**
     * Milliseconds between the ready event and the upload start. The value outlives a call, so a
     * later call without delayTime reuses the last value given rather than 500.
     */
    private int mDelayTime = 500;

    private UniJSCallback mOTAUpdateCallback = null;

    /**
     * No upload starts here: it waits for onBleOtaReady. The callback is stored before any check
     * so that the error events below still reach JS.
     */
    public void startOTAUpdate(Context context, JSONObject param, UniJSCallback callback) {
        mOTAUpdateCallback = callback;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (param != null && param.containsKey("address") && param.containsKey("filePath")) {
                if (param.containsKey("delayTime")) {
                    mDelayTime = param.getInteger("delayTime");
                }
                String deviceAddress = param.getString("address");
                mFilePath = param.getString("filePath");
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                if (device != null) {
                    mFrBleOTASDK = new FrBleOTASDK(context, device, this);
                } else {
                    onKeepAliveCallback("onError", "address is not found");
                }
            } else {
                onKeepAliveCallback("onError", "param is error");
            }
        } else {
            onKeepAliveCallback("onError", "BluetoothAdapter is null");
        }
    }

    private void onKeepAliveCallback(String type, Object data) {
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("data", data);
        Message message = Message.obtain();
        message.what = 1;
        message.obj = result;
        mHandler.sendMessage(message);
    }

    // what == 1: deliver result to JS; what == 2: start the OTA upload on a worker thread
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (mOTAUpdateCallback != null) {
                    JSONObject result = (JSONObject) msg.obj;
                    if (result != null) {
                        mOTAUpdateCallback.invokeAndKeepAlive(result);
                    }
                }
            } else if (msg.what == 2) {
                // Message 2 does nothing unless an SDK object exists and a non-empty file path was
                // stored.
                if (mFrBleOTASDK != null && !TextUtils.isEmpty(mFilePath)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The started event is queued before the blocking upload call, so
                                // JS receives it before any progress event.
                                onKeepAliveCallback("onOtaUpdateStarted", null);
                                mFrBleOTASDK.FrBleOTAUpate(mFilePath);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                onKeepAliveCallback("onError", "FileNotFound");
                            }
                        }
                    }).start();
                }
            }
            return false;
        }
    });


    @Override
    public void onBleOtaConnect() {
        onKeepAliveCallback("onInfo", "BleOtaConnect");
    }

    @Override
    public void onBleOtaDisConnect() {
        onKeepAliveCallback("onInfo", "BleOtaDisConnect");
    }

    @Override
    public void onBleOtaReady() {
        onKeepAliveCallback("onInfo", "BleOtaReady");
        // With the default delay of 500, the upload thread starts half a second after this ready
        // event.
        mHandler.sendEmptyMessageDelayed(2, mDelayTime);
    }

    @Override
    public void onBleOtaUUIDError() {
        onKeepAliveCallback("onError", "BleOtaUUIDError");
    }

    @Override
    public void onBleOtaStateChange(int state, int value) {
        // State 1 forwards value as progress and state 2 reports completion. State 0 and any other
        // state send nothing.
        switch (state) {
            case 1:
                onKeepAliveCallback("onOtaUpdateProgress", value);
                break;
            case 0:
                break;
            case 2:
                onKeepAliveCallback("onOtaUpdateFinished", null);
                break;
        }
    }
}
