/*
 * Wraps the phone's Bluetooth adapter for a uni-app JS bridge through one shared instance that
 * holds the adapter, the JS event callback and at most one pending bond listener. initBluetooth
 * fetches the adapter and registers a receiver for adapter state, discovery, found-device and
 * bond-state broadcasts. Until initBluetooth finds an adapter, the other adapter methods do
 * nothing or return false or an empty array. Events from both method calls and the receiver pass
 * through onKeepAliveCallback, which wraps them as {type, data} and posts them to a main-looper
 * handler that hands them to the JS callback with keep-alive. Once started, discovery restarts
 * itself after every finish broadcast until cancelDiscovery sets the cancel flag.
 */
package cn.alralio.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.alralio.bluetooth.util.ClsUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Set;

public class LZBluetoothManager {

    /**
     * Matched in onActivityResult to pick out the enable-Bluetooth prompt's result from other
     * activity results.
     */
    private static final int REQUEST_ENABLE_BT = 88;

    private static LZBluetoothManager instance = null;

    /**
     * Receives every event posted by onKeepAliveCallback; while it is null, the handler drops the
     * events.
     */
    private UniJSCallback mBleCallback = null;
    /**
     * Set by each openBluetooth call that starts the prompt and not cleared after use, so it holds
     * the callback of the latest prompt.
     */
    private UniJSCallback mOpenBtCallback = null;
    /**
     * Null until initBluetooth finds an adapter, and it stays null on devices without Bluetooth.
     */
    private BluetoothAdapter mAdapter = null;
    /**
     * Read by the receiver on DISCOVERY_FINISHED to decide whether to start the next scan;
     * startDiscovery sets it to false and cancelDiscovery sets it to true.
     */
    private boolean mCancelDiscovery = false;
    /**
     * The listener and address of the one bond in progress; the receiver completes the listener
     * only for a broadcast with this address.
     */
    private OnResultListener mBondResultListener = null;
    private String mBondAddress = null;

    /**
     * Creates the shared instance on first use; the lock and the second null check stop two
     * threads that both saw null from creating two instances.
     */
    public static LZBluetoothManager getInstance() {
        if (instance == null) {
            synchronized (LZBluetoothManager.class) {
                if (instance == null) {
                    instance = new LZBluetoothManager();
                }
            }
        }
        return instance;
    }

    /**
     * The mAdapter null check keeps the receiver registration to one, so repeated calls do nothing
     * once an adapter is found. With no adapter, onNotSupported is posted and mAdapter stays null,
     * so the next call looks again; that event reaches JS only if the callback was already set.
     */
    public void initBluetooth(Context context) {
        if (mAdapter == null) {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mAdapter == null) {
                onKeepAliveCallback("onNotSupported", "蓝牙不支持！");
                return;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // The module passes the application context, so the receiver is tied to the
            // application and not to one page.
            context.registerReceiver(mBroadcastReceiver, filter);

            // Tells JS the current on/off state, since a STATE_CHANGED broadcast comes only when
            // the state changes later.
            onKeepAliveCallback("onBluetoothEnable", mAdapter.isEnabled());
        }
    }

    /**
     * Any other request code is ignored; the prompt's callback gets true only for RESULT_OK and is
     * called with invoke, not keep-alive.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (mOpenBtCallback != null) {
                mOpenBtCallback.invoke(resultCode == Activity.RESULT_OK);
            }
        }
    }

    public void setBleCallback(UniJSCallback bleCallback) {
        mBleCallback = bleCallback;
    }

    /**
     * Returns false without BLE support or before initBluetooth has found an adapter, even when
     * the adapter itself is on.
     */
    public boolean isEnabledBluetooth(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) {
            return false;
        }
        if (mAdapter == null) {
            return false;
        }
        return mAdapter.isEnabled();
    }

    public void openBluetooth(Context context, UniJSCallback callback) {
        // The prompt starts only when an adapter exists, it is off and the context can start an
        // activity; if Bluetooth is already on, the callback is never called.
        if (mAdapter != null && mAdapter.isEnabled() == false && context instanceof Activity) {
            mOpenBtCallback = callback;
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(intent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Each entry has only name and address, with no rssi; the array is empty with no adapter or no
     * bonded devices.
     */
    public JSONArray getBondedDevices() {
        JSONArray result = new JSONArray();
        if (mAdapter != null) {
            Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
            if (devices != null && devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    result.add(convertBluetoothDevice(device));
                }
            }
        }
        return result;
    }

    public void startDiscovery() {
        if (mAdapter != null) {
            mCancelDiscovery = false;
            if (mAdapter.isDiscovering() == false) {
                // An ongoing scan is not restarted, but onDiscoveryStarted is still posted.
                mAdapter.startDiscovery();
            }
            onKeepAliveCallback("onDiscoveryStarted", null);
        }
    }

    public void cancelDiscovery() {
        if (mAdapter != null) {
            // Set before cancelling so the DISCOVERY_FINISHED broadcast that the cancel causes
            // does not start a new scan.
            mCancelDiscovery = true;
            if (mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
            }
            // Posted here because the receiver posts no event of its own when discovery finishes.
            onKeepAliveCallback("onDiscoveryFinished", null);
        }
    }

    /**
     * Reports nothing back: a failing bond call is only printed. connect uses the overload that
     * reports the outcome.
     */
    public void createBond(String address) {
        if (mAdapter != null) {
            BluetoothDevice device = mAdapter.getRemoteDevice(address);
            try {
                ClsUtils.createBond(BluetoothDevice.class, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With bond false, this reports success at once without using the adapter. An already bonded
     * device also succeeds at once. Otherwise the listener waits for that device's BONDED or NONE,
     * or gets false at once when the bond call throws. Only one listener is held, so a second call
     * replaces a pending one. With no adapter, the listener is never called.
     */
    public void createBond(String address, boolean bond, OnResultListener listener) {
        if (bond) {
            if (mAdapter != null) {
                BluetoothDevice device = mAdapter.getRemoteDevice(address);
                // 已配对的设备直接返回成功
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (listener != null) {
                        listener.onResult(true);
                    }
                    return;
                }

                // Both fields are set before the bond call, so a bond-state broadcast that arrives
                // during the call already finds them.
                mBondResultListener = listener;
                mBondAddress = device.getAddress();
                try {
                    ClsUtils.createBond(BluetoothDevice.class, device);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Cleared so a later broadcast for this address cannot call the listener a
                    // second time after it has already got false.
                    mBondResultListener = null;
                    if (listener != null) {
                        listener.onResult(false);
                    }
                }
            }
        } else {
            // With bond false and no listener, nothing happens.
            if (listener != null) {
                listener.onResult(true);
                return;
            }
        }
    }

    public void removeBond(String address) {
        if (mAdapter != null) {
            BluetoothDevice device = mAdapter.getRemoteDevice(address);
            try {
                ClsUtils.removeBond(BluetoothDevice.class, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception from the check, or a missing adapter, gives false.
     */
    public boolean isConnected(String address) {
        if (mAdapter != null) {
            BluetoothDevice device = mAdapter.getRemoteDevice(address);
            try {
                return ClsUtils.isConnect(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Can be called from any thread, because the JSON is only handed to the main-looper handler
     * here; data may be null.
     */
    public void onKeepAliveCallback(String type, Object data) {
        JSONObject obj = new JSONObject();
        obj.put("type", type);
        obj.put("data", data);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    // 将扫描到的设备转换成json对象
    private JSONObject convertBluetoothDevice(BluetoothDevice device) {
        JSONObject result = new JSONObject();
        // A null device gives an empty object; the name can also be null for devices without a
        // known name.
        if (device != null) {
            result.put("name", device.getName());
            result.put("address", device.getAddress());
        }
        return result;
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default 0 matches neither STATE_ON nor STATE_OFF, and the TURNING states are
                // ignored, so only final on/off changes are posted.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (state == BluetoothAdapter.STATE_ON) {
                    onKeepAliveCallback("onBluetoothEnable", true);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    onKeepAliveCallback("onBluetoothEnable", false);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // 发送已配对的蓝牙设备
                Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
                if (devices != null && devices.size() > 0 ) {
                    for (BluetoothDevice device : devices) {
                        onKeepAliveCallback("onDiscoveryDevice",  convertBluetoothDevice(device));
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery on Android ends on its own after a scan period; restarting here keeps
                // the scan going until cancelDiscovery.
                if (mCancelDiscovery == false && mAdapter != null) {
                    mAdapter.startDiscovery();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE stands in when the broadcast carries no rssi.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                JSONObject jsonObj = convertBluetoothDevice(device);
                jsonObj.put("rssi", rssi);
                onKeepAliveCallback("onDiscoveryDevice", jsonObj);
            }  else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BONDING is skipped, and the listener fires once and is cleared. Only the device
                // being bonded completes the pending listener.
                if (device != null && device.getAddress().equals(mBondAddress)
                        && (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE)) {
                    if (mBondResultListener != null) {
                        mBondResultListener.onResult(state == BluetoothDevice.BOND_BONDED);
                    }
                    mBondResultListener = null;
                }
            }
        }
    };

    /**
     * Runs on the main looper, so JS callbacks always happen on the main thread whichever thread
     * posted the event; only what == 1 is delivered.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (mBleCallback != null) {
                    JSONObject obj = (JSONObject) msg.obj;
                    if (obj != null) {
                        mBleCallback.invokeAndKeepAlive(obj);
                    }
                }
            }
            return false;
        }
    });

    public interface OnResultListener {
        void onResult(boolean ok);
    }
}
