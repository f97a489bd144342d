/*
 * Exposes Bluetooth functions to uni-app JS as a module, where each annotated method unpacks its
 * arguments from JSON and delegates to a shared manager. LZBluetoothManager covers the adapter,
 * discovery and bonding, GattManager covers BLE connections and data, SPPManager covers serial
 * sockets, and LZOTAManager and LZOTAUpdateManager cover firmware updates. Activity and permission
 * results from the page are forwarded so openBluetooth and checkBluetoothPermissions can complete.
 * connect chains bonding before the GATT connection, and a bond failure comes back as
 * onConnectFailed on the adapter manager's event callback. Methods that return a value are marked
 * uiThread = false.
 */
package cn.alralio.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import cn.alralio.bluetooth.gatt.GattManager;
import cn.alralio.bluetooth.spp.SPPManager;
import cn.alralio.bluetooth.util.PermissionUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class LZBluetoothModule extends UniModule {

    /**
     * Without this forwarding, openBluetooth's callback would never get the prompt's result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LZBluetoothManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtil gets the results here, and its listener is what checkBluetoothPermissions
        // waits on.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod()
    public void checkBluetoothPermissions(final UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("result", result);
                        obj.put("msg", msg);
                        jsCallback.invoke(obj);
                    }
                }
            });
        }
    }

    /**
     * Set this before initBluetooth: the onNotSupported and initial onBluetoothEnable events it
     * posts are dropped while no callback is set.
     */
    @UniJSMethod()
    public void setBluetoothCallback(UniJSCallback callback) {
        LZBluetoothManager.getInstance().setBleCallback(callback);
    }

    @UniJSMethod()
    public void initBluetooth(JSONObject obj) {
        // The argument is not used; the application context is passed so the broadcast receiver
        // does not depend on this page.
        LZBluetoothManager.getInstance().initBluetooth(mUniSDKInstance.getContext().getApplicationContext());
    }

    @UniJSMethod()
    public void startDiscovery(JSONObject obj) {
        LZBluetoothManager.getInstance().startDiscovery();
    }

    @UniJSMethod()
    public void stopDiscovery() {
        LZBluetoothManager.getInstance().cancelDiscovery();
    }

    @UniJSMethod(uiThread = false)
    public boolean isEnabledBluetooth() {
        return LZBluetoothManager.getInstance().isEnabledBluetooth(mUniSDKInstance.getContext());
    }

    @UniJSMethod()
    public void openBluetooth(UniJSCallback callback) {
        LZBluetoothManager.getInstance().openBluetooth(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod(uiThread = false)
    public JSONArray getBondedDevices() {
        return LZBluetoothManager.getInstance().getBondedDevices();
    }

    /**
     * Gives no result; connect with bond true reports the outcome of bonding.
     */
    @UniJSMethod()
    public void createBond(String address) {
        LZBluetoothManager.getInstance().createBond(address);
    }

    @UniJSMethod()
    public void removeBond(String address) {
        LZBluetoothManager.getInstance().removeBond(address);
    }

    @UniJSMethod()
    public void setDataCallback(UniJSCallback callback) {
        GattManager.getInstance().setGattCallback(callback);
    }

    @UniJSMethod(uiThread = false)
    public JSONArray getConnectedDevices() {
        return GattManager.getInstance().getConnectedDevices();
    }

    /**
     * Asks GattManager for the connection state, not LZBluetoothManager.isConnected; a null
     * argument gives false.
     */
    @UniJSMethod(uiThread = false)
    public boolean isConnected(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            if (GattManager.getInstance().getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without an "address" key nothing happens and no event is posted. The whole object goes on to
     * connectGatt, so its other keys reach GattManager.
     */
    @UniJSMethod()
    public void connect(final JSONObject obj) {
        if (obj != null && obj.containsKey("address")) {
            final String address = obj.getString("address");
            // Bonding is the default; only an explicit "bond": false skips it.
            boolean bond = true;
            if (obj.containsKey("bond")) {
                bond = obj.getBooleanValue("bond");
            }
            // bond为false时跳过配对过程
            LZBluetoothManager.getInstance().createBond(address, bond, new LZBluetoothManager.OnResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        // Runs only after bonding succeeds or is skipped, possibly later from the
                        // bond-state broadcast.
                        GattManager.getInstance().connectGatt(mUniSDKInstance.getContext(), address, obj);
                    } else {
                        // This local object hides the outer obj, which stays the caller's
                        // argument.
                        JSONObject obj = new JSONObject();
                        obj.put("address", address);
                        obj.put("errCode", -1);
                        obj.put("errMsg", "蓝牙配对失败");
                        // The failure goes to the callback set by setBluetoothCallback, not the
                        // one set by setDataCallback. errCode -1 marks a bond failure here.
                        LZBluetoothManager.getInstance().onKeepAliveCallback("onConnectFailed", obj);
                    }
                }
            });
        }
    }

    @UniJSMethod()
    public void disconnect(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            GattManager.getInstance().disconnectGatt(address);
        }
    }

    @UniJSMethod()
    public void discoverServices(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            GattManager.getInstance().discoverServices(address);
        }
    }

    @UniJSMethod()
    public void discoverCharacteristics(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            String service = obj.getString("service");
            GattManager.getInstance().discoverCharacteristics(address, service);
        }
    }

    @UniJSMethod()
    public void readRssi(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            GattManager.getInstance().readRssi(address);
        }
    }

    @UniJSMethod()
    public void setNotifyValue(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            String service = obj.getString("service");
            String characteristic = obj.getString("characteristic");
            // A missing "enable" key reads as false, so notifications are turned off.
            boolean notify = obj.getBooleanValue("enable");
            GattManager.getInstance().setNotifyValue(address, service, characteristic, notify);
        }
    }

    @UniJSMethod()
    public void readDescriptor(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            String service = obj.getString("service");
            String characteristic = obj.getString("characteristic");
            String descriptor = obj.getString("descriptor");
            GattManager.getInstance().readDescriptor(address, service, characteristic, descriptor);
        }
    }

    @UniJSMethod()
    public void writeDescriptor(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            String service = obj.getString("service");
            String characteristic = obj.getString("characteristic");
            String descriptor = obj.getString("descriptor");
            GattManager.getInstance().writeDescriptor(address, service, characteristic, descriptor);
        }
    }

    @UniJSMethod()
    public void readValue(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            String service = obj.getString("service");
            String characteristic = obj.getString("characteristic");
            GattManager.getInstance().readValue(address, service, characteristic);
        }
    }

    @UniJSMethod()
    public void writeValue(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            String service = obj.getString("service");
            String characteristic = obj.getString("characteristic");
            // Without "data", null is passed on to writeValue.
            byte[] bytes = getBytes(obj);
            int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            if (obj.containsKey("writeType")) {
                // containsKey is checked first because getIntValue gives 0 for a missing key.
                int type = obj.getIntValue("writeType");
                // Only WRITE_TYPE_NO_RESPONSE and WRITE_TYPE_SIGNED are taken. Any other value
                // falls back to WRITE_TYPE_DEFAULT.
                if (type == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        || type == BluetoothGattCharacteristic.WRITE_TYPE_SIGNED) {
                    writeType = type;
                }
            }
            GattManager.getInstance().writeValue(address, service, characteristic, bytes, writeType);
        }
    }

    /**
     * When "data" is missing, the result is null and is passed on as null. Otherwise it holds one
     * byte per array entry.
     */
    private static byte[] getBytes(JSONObject obj) {
        byte[] bytes = null;
        JSONArray data = obj.getJSONArray("data");
        if (data != null) {
            bytes = new byte[data.size()];
            // getByteValue narrows numbers like a Java byte cast, so 255 is stored as -1 and 256
            // as 0.
            for (int i = 0 ; i < data.size() ; i++) {
                bytes[i] = data.getByteValue(i);
            }
        }
        return bytes;
    }

    @UniJSMethod()
    public void requestMtu(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            // A missing "mtu" key is read as 0 and still passed to requestMtu.
            GattManager.getInstance().requestMtu(address, obj.getIntValue("mtu"));
        }
    }

    // 设置读、写、通知结果中包含的数据格式
    @UniJSMethod()
    public void setReceiveDataEnable(boolean enable) {
        GattManager.getInstance().setReceiveDataEnable(enable);
    }

    @UniJSMethod()
    public void setReceiveStringEnable(boolean enable) {
        GattManager.getInstance().setReceiveStringEnable(enable);
    }

    @UniJSMethod()
    public void setReceiveHexEnable(boolean enable) {
        GattManager.getInstance().setReceiveHexEnable(enable);
    }

    /**
     * SPP events reach this callback and the global event "onSPPEvent" of this page.
     */
    @UniJSMethod()
    public void setSPPCallback(UniJSCallback callback) {
        // The instance is set before the callback, so SPPManager has the page for its global event
        // once events start.
        SPPManager.getInstance().setUniSDKInstance(mUniSDKInstance);
        SPPManager.getInstance().setSPPCallback(callback);
    }

    @UniJSMethod()
    public void connectSPP(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            String uuid = obj.getString("uuid");
            // The uuid is passed as the string from JS; no check is made here.
            SPPManager.getInstance().connectSPP(address, uuid);
        }
    }

    @UniJSMethod()
    public void closeSPP(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            SPPManager.getInstance().closeSPP(address);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean isConnectedSPP(JSONObject obj) {
        if (obj != null) {
            String address = obj.getString("address");
            return SPPManager.getInstance().isConnectedSPP(address);
        }
        return false;
    }

    /**
     * Nothing is written without "data": the socket's writer thread would fail on a null array.
     */
    @UniJSMethod()
    public void writeSPPData(JSONObject obj) {
        if (obj != null && obj.containsKey("data")) {
            String address = obj.getString("address");
            // getBytes cannot return null here, because the key was checked above; a non-array
            // value there can still fail in getJSONArray.
            SPPManager.getInstance().writeSPPData(address, getBytes(obj));
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONArray getConnectedSPPDevices() {
        return SPPManager.getInstance().getConnectedSPPDevices();
    }

    @UniJSMethod()
    public void setReceiveSPPDataEnable(boolean enable) {
        SPPManager.getInstance().setReceiveSPPDataEnable(enable);
    }

    @UniJSMethod()
    public void setReceiveSPPStringEnable(boolean enable) {
        SPPManager.getInstance().setReceiveSPPStringEnable(enable);
    }

    @UniJSMethod()
    public void setReceiveSPPHexEnable(boolean enable) {
        SPPManager.getInstance().setReceiveSPPHexEnable(enable);
    }

    @UniJSMethod()
    public void setMaxBufferSize(int size) {
        // Passed through with no range check, so the value is whatever JS sent.
        SPPManager.getInstance().setMaxBufferSize(size);
    }

    // BLE OTA升级
    @UniJSMethod()
    public void startOTAUpdate(JSONObject obj, UniJSCallback callback) {
        // The argument object and callback go to LZOTAUpdateManager as they are.
        LZOTAUpdateManager.getInstance().startOTAUpdate(mUniSDKInstance.getContext(), obj, callback);
    }

    // 初始化Freqchip OTA
    @UniJSMethod()
    public void FrBleOTASDK(String address, UniJSCallback callback) {
        // Must come before FrBleOTAUpate; without it that call does nothing. Each call replaces
        // the stored SDK and its JS callback.
        LZOTAManager.getInstance().initFrBleOTASDK(mUniSDKInstance.getContext(), address, callback);
    }
    @UniJSMethod()
    public void FrBleOTAUpate(String filePath) {
        LZOTAManager.getInstance().FrBleOTAUpate(filePath);
    }
}
