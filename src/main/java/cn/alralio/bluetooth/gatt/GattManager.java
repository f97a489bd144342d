/*
 * Keeps BLE GATT client connections keyed by device address and relays their events to uni-app JS
 * as JSON objects. connectGatt opens a connection into mGattMap. The shared callback records
 * states in mConnectionStates and, after a successful discovery, requests the MTU and reports
 * service UUIDs. Each operation method looks up the gatt by address, then the service and
 * characteristic by UUID string, and does nothing if a lookup fails; its outcome arrives later
 * through the callback. Connection, disconnection and discovery events go through
 * LZBluetoothManager's onKeepAliveCallback. Read, write, notify, RSSI and descriptor events go
 * through this class's main-looper handler to the callback set by setGattCallback, shaped by three
 * receive flags.
 */
package cn.alralio.bluetooth.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.alralio.bluetooth.LZBluetoothManager;
import cn.alralio.bluetooth.util.ByteUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GattManager {

    private static GattManager instance;

    private GattManager() {

    }

    /**
     * The second check inside the lock keeps two racing first callers from creating separate
     * instances.
     */
    public static GattManager getInstance() {
        if (instance == null) {
            synchronized (GattManager.class) {
                if (instance == null) {
                    instance = new GattManager();
                }
            }
        }
        return instance;
    }

    private AbsSDKInstance mUniSDKInstance = null;

    public void setUniSDKInstance(AbsSDKInstance sdkInstance) {
        mUniSDKInstance = sdkInstance;
    }

    private UniJSCallback mGattCallback = null;

    public void setGattCallback(UniJSCallback gattCallback) {
        mGattCallback = gattCallback;
    }

    /**
     * The MTU requested after each successful service discovery. A connectGatt call with mtuSize
     * overwrites it for every connection made afterwards.
     */
    private int mMtuSize = 247;

    /**
     * 已连接的 Gatt
     */
    private Map<String, BluetoothGatt> mGattMap = new HashMap<>();

    /**
     * 回调报告的连接状态
     */
    private Map<String, Integer> mConnectionStates = new HashMap<>();

    /**
     * These flags choose which forms of a characteristic's value go into read, write and notify
     * events: raw bytes under data, a string, and formatted hex. By default only the raw bytes are
     * sent.
     */
    private boolean enableReceiveData = true;
    private boolean enableReceiveString = false;
    private boolean enableReceiveHex = false;

    /**
     * Lists name and address for every stored gatt. Because connectGatt stores the gatt right
     * away, this includes devices that are still connecting.
     */
    public JSONArray getConnectedDevices() {
        JSONArray result = new JSONArray();
        Collection<BluetoothGatt> collection = mGattMap.values();
        for (BluetoothGatt gatt : collection) {
            result.add(convertBluetoothDevice(gatt.getDevice()));
        }
        return result;
    }

    /**
     * A null device gives an empty object, not null, so the array entry count still matches the
     * map.
     */
    private JSONObject convertBluetoothDevice(BluetoothDevice device) {
        JSONObject result = new JSONObject();
        if (device != null) {
            result.put("name", device.getName());
            result.put("address", device.getAddress());
        }
        return result;
    }

    /**
     * If the adapter or device lookup fails, nothing is stored and no event is sent.
     */
    public void connectGatt(Context context, final String address) {
        // 开始连接
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device != null) {
                // An earlier gatt for this address is closed first, so its client is released.
                disconnectGatt(address);
                // autoConnect is false, so this makes one direct connection attempt instead of
                // waiting in the background for the device.
                BluetoothGatt bluetoothGatt = device.connectGatt(context, false, mBluetoothGattCallback);
                if (bluetoothGatt != null) {
                    // Stored before any state is reported, so getConnectionState returns
                    // disconnected for this address until the callback records a state.
                    mGattMap.put(address, bluetoothGatt);
                }
            }
        }
    }




    public void connectGatt(Context context, final String address, JSONObject param) {
        if (param != null && param.containsKey("mtuSize")) {
            // The new size applies only to requests made after this point, including those for
            // devices already connected.
            mMtuSize = param.getIntValue("mtuSize");
        }
        connectGatt(context, address);
    }

    /**
     * onDisconnected is sent only when a gatt was stored, so a second call for the same address,
     * or one for an unknown address, sends nothing.
     */
    public void disconnectGatt(final String address) {
        BluetoothGatt gatt = mGattMap.get(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            mGattMap.remove(address);
            mConnectionStates.remove(address);
            LZBluetoothManager.getInstance().onKeepAliveCallback("onDisconnected", address);
        }
    }

    /**
     * Needs both a stored gatt and a recorded state. For example, right after connectGatt the gatt
     * exists but no state has been recorded, so this returns STATE_DISCONNECTED (0).
     */
    public int getConnectionState(final String address) {
        BluetoothGatt gatt = mGattMap.get(address);
        Integer state = mConnectionStates.get(address);
        if (gatt != null && state != null) {
            return state;
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public void requestMtu(final String address, int mtu) {
        BluetoothGatt gatt = mGattMap.get(address);
        // requestMtu exists only from API 21. No onMtuChanged override is present, so the
        // negotiated size is not reported to JS.
        if (gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gatt.requestMtu(mtu);
        }
    }


    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        /**
         * 连接状态改变回调
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status tells whether the operation succeeded, while newState is the profile state
            // reached, such as STATE_CONNECTED (2) or STATE_DISCONNECTED (0).
            super.onConnectionStateChange(gatt, status, newState);

            // A non-success status means the connection failed or dropped, so the gatt is closed
            // and removed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String address = gatt.getDevice().getAddress();
                // The state is recorded first, but the disconnected branch removes it again
                // through disconnectGatt.
                mConnectionStates.put(address, newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The map entry is set again to the gatt that reported, keyed by its device
                    // address.
                    mGattMap.put(address, gatt);
                    LZBluetoothManager.getInstance().onKeepAliveCallback("onConnected", address);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // 关闭连接
                    disconnectGatt(address);
                }
            } else {
                // Sends onDisconnected only if the address is still in the map, so a failure after
                // an explicit disconnectGatt reports nothing.
                disconnectGatt(gatt.getDevice().getAddress());
            }
        }

        /**
         * 发现新服务调用
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery sends nothing to JS.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // 5.0以上可设置Mtu
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Requested on every successful discovery, so calling discoverServices again
                    // repeats the MTU request.
                    gatt.requestMtu(mMtuSize);
                }

                String address = gatt.getDevice().getAddress();
                JSONObject result = new JSONObject();
                result.put("address", address);


                List<BluetoothGattService> gattServices = gatt.getServices();
                // Only UUID strings are sent, and services with no UUID are skipped. If
                // getServices returns null, the result has no services key.
                if (gattServices != null) {
                    JSONArray services = new JSONArray();
                    for (BluetoothGattService gattService : gattServices) {
                        if (gattService.getUuid() != null) {
                            services.add(gattService.getUuid().toString());
                        }
                    }
                    result.put("services", services);
                }

                LZBluetoothManager.getInstance().onKeepAliveCallback("onDiscoverServices", result);
            }
        }

        // Read, write and notify events share one shape: address, service UUID, characteristic
        // UUID, then whichever value forms the flags enable. Only read and write add the status
        // code.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            byte[] data = characteristic.getValue();

            JSONObject result = new JSONObject();
            if (gatt != null) {
                if (gatt.getDevice() != null) {
                    result.put("address", gatt.getDevice().getAddress());
                }
            }
            if (characteristic.getService() != null && characteristic.getService().getUuid() != null) {
                result.put("service", characteristic.getService().getUuid().toString());
            }
            if (characteristic.getUuid() != null) {
                result.put("characteristic", characteristic.getUuid().toString());
            }
            if (enableReceiveData) {
                result.put("data", data);
            }
            if (enableReceiveString) {
                // This string uses the platform default charset, which is UTF-8 on Android.
                result.put("string", new String(data));
            }
            if (enableReceiveHex) {
                result.put("hex", ByteUtil.byteArrayToformatString(data));
            }
            result.put("status", status);
            // Unlike connection events, this goes through this class's own handler to
            // mGattCallback.
            onKeepAliveCallback("onReadValue", result);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // This is the value held by the characteristic object, which writeValue set just
            // before issuing the write.
            byte[] data = characteristic.getValue();

            JSONObject result = new JSONObject();
            if (gatt != null) {
                if (gatt.getDevice() != null) {
                    result.put("address", gatt.getDevice().getAddress());
                }
            }
            if (characteristic.getService() != null && characteristic.getService().getUuid() != null) {
                result.put("service", characteristic.getService().getUuid().toString());
            }
            if (characteristic.getUuid() != null) {
                result.put("characteristic", characteristic.getUuid().toString());
            }
            if (enableReceiveData) {
                result.put("data", data);
            }
            if (enableReceiveString) {
                result.put("string", new String(data));
            }
            if (enableReceiveHex) {
                result.put("hex", ByteUtil.byteArrayToformatString(data));
            }
            result.put("status", status);
            onKeepAliveCallback("onWriteValue", result);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            byte[] data = characteristic.getValue();

            JSONObject result = new JSONObject();
            if (gatt != null) {
                if (gatt.getDevice() != null) {
                    result.put("address", gatt.getDevice().getAddress());
                }
            }
            if (characteristic.getService() != null && characteristic.getService().getUuid() != null) {
                result.put("service", characteristic.getService().getUuid().toString());
            }
            if (characteristic.getUuid() != null) {
                result.put("characteristic", characteristic.getUuid().toString());
            }
            if (enableReceiveData) {
                result.put("data", data);
            }
            if (enableReceiveString) {
                result.put("string", new String(data));
            }
            if (enableReceiveHex) {
                result.put("hex", ByteUtil.byteArrayToformatString(data));
            }
            // Notifications carry no status field, since the platform callback gives none.
            onKeepAliveCallback("onNotifyValue", result);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            JSONObject result = new JSONObject();
            if (gatt != null) {
                if (gatt.getDevice() != null) {
                    result.put("address", gatt.getDevice().getAddress());
                }
            }
            // The status argument is not included, so JS cannot tell a failed RSSI read from a
            // good one.
            result.put("rssi", rssi);
            onKeepAliveCallback("onReadRssi", result);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            JSONObject result = new JSONObject();
            if (gatt != null) {
                if (gatt.getDevice() != null) {
                    result.put("address", gatt.getDevice().getAddress());
                }
            }
            if (descriptor.getUuid() != null) {
                result.put("descriptor", descriptor.getUuid().toString());
            }
            // Descriptor data is always the raw byte array, whatever the receive flags say.
            result.put("data", descriptor.getValue());
            result.put("status", status);
            onKeepAliveCallback("onDescriptorRead", result);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            JSONObject result = new JSONObject();
            if (gatt != null) {
                if (gatt.getDevice() != null) {
                    result.put("address", gatt.getDevice().getAddress());
                }
            }
            // Only the address is reported: neither the descriptor UUID nor the status.
            onKeepAliveCallback("onDescriptorWrite", result);
        }
    };

    // 设置回调中包含的数据格式
    public void setReceiveDataEnable(boolean enable) {
        // The flags are shared by all connections and affect only events built after the change.
        enableReceiveData = enable;
    }

    public void setReceiveStringEnable(boolean enable) {
        enableReceiveString = enable;
    }

    public void setReceiveHexEnable(boolean enable) {
        enableReceiveHex = enable;
    }


    // 发现服务
    public void discoverServices(String address) {
        // Results arrive asynchronously in onServicesDiscovered, which also triggers the MTU
        // request.
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            gatt.discoverServices();
        }
    }

    // 发现特征值
    public void discoverCharacteristics(String address, final String serviceUUID) {
        // Reads the services the gatt already holds, so discoverServices must have completed
        // first, or no service is found and no event is sent. serviceUUID must be a full UUID
        // string, because UUID.fromString throws on malformed text.
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            BluetoothGattService gattService = getGattService(gatt, serviceUUID);
            if (gattService != null) {
                JSONObject result = new JSONObject();
                result.put("address", address);
                result.put("service", serviceUUID);

                List<BluetoothGattCharacteristic> gattCharacteristics =  gattService.getCharacteristics();
                if (gattCharacteristics != null) {
                    JSONArray characteristics = new JSONArray();
                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        if(characteristic.getUuid() != null) {
                            characteristics.add(characteristic.getUuid().toString());
                        }
                    }
                    result.put("characteristics", characteristics);
                }
                LZBluetoothManager.getInstance().onKeepAliveCallback("onDiscoverCharacteristics", result);
            }
        }
    }

    // 读Rssi
    public void readRssi(String address) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }

    // 设置Notify
    public void setNotifyValue(String address, final String serviceUUID, final String characteristicUUID, final boolean enable) {
        // This only enables local delivery of notifications. The device sends them only once its
        // client configuration descriptor is written, for example through writeDescriptor.
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = getGattCharacteristic(gatt, serviceUUID, characteristicUUID);
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, enable);
            }
        }
    }

    // 读描述
    public void readDescriptor(String address, final String serviceUUID, final String characteristicUUID, final String descriptor) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = getGattCharacteristic(gatt, serviceUUID, characteristicUUID);
            if (characteristic != null) {
                // The descriptor argument is parsed as a full UUID string. The read's result is
                // reported through onDescriptorRead.
                BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(UUID.fromString(descriptor));
                if (bluetoothGattDescriptor != null) {
                    bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.readDescriptor(bluetoothGattDescriptor);
                }
            }
        }
    }

    // 写描述
    public void writeDescriptor(String address, final String serviceUUID, final String characteristicUUID, final String descriptor) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = getGattCharacteristic(gatt, serviceUUID, characteristicUUID);
            if (characteristic != null) {
                BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(UUID.fromString(descriptor));
                if (bluetoothGattDescriptor != null) {
                    // This always writes the enable-notification value, whatever descriptor UUID
                    // is given, so it can turn notifications on but never off. The outcome arrives
                    // in onDescriptorWrite.
                    bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(bluetoothGattDescriptor);
                }
            }
        }
    }

    // 读取数据
    public void readValue(String address, final String serviceUUID, final String characteristicUUID) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = getGattCharacteristic(gatt, serviceUUID, characteristicUUID);
            if (characteristic != null) {
                gatt.readCharacteristic(characteristic);
            }
        }
    }

    // 写入数据
    public void writeValue(String address, final String serviceUUID, final String characteristicUUID, final byte[] value, final int writeType) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = getGattCharacteristic(gatt, serviceUUID, characteristicUUID);
            if (characteristic != null) {
                // writeType is one of the BluetoothGattCharacteristic WRITE_TYPE constants, for
                // example WRITE_TYPE_NO_RESPONSE, which is 1.
                characteristic.setWriteType(writeType);
                boolean result = characteristic.setValue(value);
                // If setValue refuses the value, no write is issued and no event follows. The
                // outcome of an issued write arrives in onCharacteristicWrite.
                if (result) {
                    gatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    private BluetoothGatt getGatt(String address) {
        // Returns null for addresses never connected or already removed by disconnectGatt, which
        // turns every operation method into a no-op.
        return mGattMap.get(address);
    }

    private BluetoothGattService getGattService(BluetoothGatt gatt, final String serviceUUID) {
        if (gatt != null) {
            return gatt.getService(UUID.fromString(serviceUUID));
        }
        return null;
    }

    private BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, final String serviceUUID, final String characteristicUUID) {
        // Chains the service lookup and the characteristic lookup, so a missing service or a
        // missing characteristic both give null.
        BluetoothGattService gattService = getGattService(gatt, serviceUUID);
        if (gattService != null) {
            return gattService.getCharacteristic(UUID.fromString(characteristicUUID));
        }
        return null;
    }



    /**
     * Wraps the event as a type and data pair and hands it to the main thread as message 1.
     */
    private void onKeepAliveCallback(String type, Object data) {
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("data", data);
        Message message = Message.obtain();
        message.what = 1;
        message.obj = result;
        mHandler.sendMessage(message);
    }

    /**
     * Runs on the main looper and handles only message 1. Events queued while no callback is set
     * are dropped.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (mGattCallback != null) {
                    JSONObject result = (JSONObject) msg.obj;
                    if (result != null) {
                        mGattCallback.invokeAndKeepAlive(result);
                    }
                }
            }
            return false;
        }
    });

}
