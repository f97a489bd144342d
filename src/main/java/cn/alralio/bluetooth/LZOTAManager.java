/*
 * Runs Freqchip firmware updates over BLE and relays the SDK's progress to JS. initFrBleOTASDK
 * creates the SDK for one remote device, with this class as its callback, and stores the JS
 * callback. FrBleOTAUpate has to follow, since it does nothing until an SDK exists. Every SDK
 * event becomes a {type, data} object posted to a main-looper handler, which calls the stored JS
 * callback with keep-alive, so events raised on the update thread reach JS on the main thread.
 */
package cn.alralio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.freqchip.ota.FRBleCallBack;
import com.freqchip.ota.FrBleOTASDK;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.FileNotFoundException;

public class LZOTAManager implements FRBleCallBack {

    private static LZOTAManager instance = null;
    private FrBleOTASDK mFrBleOTASDK = null;
    private String mFilePath = null;
    private UniJSCallback mOTACallback = null;

    private LZOTAManager() {}

    public static LZOTAManager getInstance() {
        if (instance == null) {
            synchronized (LZOTAManager.class) {
                if (instance == null) {
                    instance = new LZOTAManager();
                }
            }
        }
        return instance;
    }

    /**
     * With no adapter nothing is stored and no event is posted; an earlier SDK and callback are
     * replaced only when a device is found.
     */
    public void initFrBleOTASDK(Context context, String address, UniJSCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device != null) {
                mOTACallback = callback;
                mFrBleOTASDK = new FrBleOTASDK(context, device, this);
            }
        }
    }

    /**
     * The update runs on a new thread so the caller is not blocked. A missing file is reported as
     * "onError" with "FileNotFound".
     */
    public void FrBleOTAUpate(String withUpdateFilePath){
        if (mFrBleOTASDK != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // FileNotFoundException is the only exception caught; it is posted as an
                        // event rather than thrown, since this thread has no caller.
                        mFrBleOTASDK.FrBleOTAUpate(withUpdateFilePath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        onKeepAliveCallback("onError", "FileNotFound");
                    }
                }
            }).start();
        }
    }

    private void onKeepAliveCallback(String type, Object data) {
        JSONObject obj = new JSONObject();
        obj.put("type", type);
        obj.put("data", data);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onBleOtaConnect() {
        onKeepAliveCallback("onBleOtaConnect", null);
    }

    @Override
    public void onBleOtaDisConnect() {
        onKeepAliveCallback("onBleOtaDisConnect", null);
    }

    @Override
    public void onBleOtaReady() {
        onKeepAliveCallback("onBleOtaReady", null);
    }

    @Override
    public void onBleOtaUUIDError() {
        onKeepAliveCallback("onBleOtaUUIDError", null);
    }

    @Override
    public void onBleOtaStateChange(int state, int percent) {
        // The SDK's state code and percentage are passed through as they are, under the event
        // onBleOtaStateChange.
        JSONObject obj = new JSONObject();
        obj.put("state", state);
        obj.put("percent", percent);
        onKeepAliveCallback("onBleOtaStateChange", obj);
    }

    /**
     * Events posted before initFrBleOTASDK set a callback are dropped; only what == 1 is
     * delivered.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (mOTACallback != null) {
                    JSONObject obj = (JSONObject) msg.obj;
                    if (obj != null) {
                        mOTACallback.invokeAndKeepAlive(obj);
                    }
                }
            }
            return false;
        }
    });
}
