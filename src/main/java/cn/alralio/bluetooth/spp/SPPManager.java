/*
 * Keeps one SPP socket per Bluetooth address in a single shared manager and turns every socket
 * event into a JS callback. connectSPP, writeSPPData and closeSPP look up or create the socket
 * keyed by address. The manager registers itself as each socket's listener, so connect, close,
 * error and data events come back through the onSPP methods. onKeepAliveCallback wraps each event
 * in a map with a type and optional data. The three receive flags are shared by all sockets.
 */
package cn.alralio.bluetooth.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import cn.alralio.bluetooth.util.ByteUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SPP管理者
 */
public class SPPManager implements SPPSocket.OnSPPListener {
    private static final String TAG = "SPPManager";

    private static SPPManager instance;

    private AbsSDKInstance mUniSDKInstance = null;
    private UniJSCallback mSPPCallback = null;

    /**
     * Keyed by the address passed to connectSPP; an entry is added as soon as the connect thread
     * starts and removed only by closeSPP or onSPPClose, so it can hold sockets still connecting
     * or whose connection failed.
     */
    private Map<String, SPPSocket> mSPPSockets = new HashMap<String, SPPSocket>();

    private boolean enableReceiveData = true;
    private boolean enableReceiveString = false;
    private boolean enableReceiveHex = false;

    private SPPManager() {
    }

    public static SPPManager getInstance() {
        // Checked again inside the lock so two threads that both saw null create only one
        // instance.
        if (instance == null) {
            synchronized (SPPManager.class) {
                if (instance == null) {
                    instance = new SPPManager();
                }
            }
        }
        return instance;
    }

    public void setUniSDKInstance(AbsSDKInstance uniSDKInstance) {
        this.mUniSDKInstance = uniSDKInstance;
    }

    public void setSPPCallback(UniJSCallback callback) {
        this.mSPPCallback = callback;
    }

    public JSONArray getConnectedSPPDevices() {
        JSONArray array = new JSONArray();
        // Lists every socket in the map, not only those whose isConnected is true.
        for (SPPSocket socket : mSPPSockets.values()) {
            array.add(convertBluetoothDevice(socket.getBluetoothDevice()));
        }
        return array;
    }

    public void setMaxBufferSize(int size) {
        // Static, so it applies to all sockets, but each reader thread sizes its buffer once when
        // it starts, so only connections made afterwards use the new size.
        SPPSocket.sMaxBufferSize = size;
    }

    /**
     * 连接SPP设备
     *
     * @param address 蓝牙设备地址
     * @param uuid    连接使用的uuid
     */
    public void connectSPP(String address, String uuid) {
        // A socket that is still connecting, or failed, reports not connected, so a repeated call
        // closes it and starts a new connection.
        if (isConnectedSPP(address)) {
            return;
        }
        // Drops any stale socket for this address before creating a new one, keeping at most one
        // per address.
        closeSPP(address);

        BluetoothDevice device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter or a malformed address leaves device null and takes the error branch
        // below.
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            device = adapter.getRemoteDevice(address);
        }

        if (device != null) {
            SPPSocket socket = new SPPSocket();
            socket.setOnSPPListener(this);
            socket.connect(device, uuid);
            // connect returns as soon as its thread starts, so the socket is stored before the
            // outcome is known; the result arrives later as onSPPConnect or onSPPError.
            mSPPSockets.put(address, socket);
        } else {
            JSONObject json = new JSONObject();
            json.put("address", address);
            json.put("uuid", uuid);
            json.put("errCode", -1);
            onKeepAliveCallback("onSPPError", json);
        }
    }

    /**
     * 关闭SPP连接
     *
     * @param address 设备地址
     */
    public void closeSPP(String address) {
        SPPSocket socket = getSPPSocket(address);
        if (socket != null) {
            // close calls onSPPClose synchronously while the listener is still set, so the JS side
            // still gets the close event.
            socket.close();
            // With no listener, the socket's handler drops messages it processes afterwards, such
            // as a read error from the reader thread once its stream is closed.
            socket.setOnSPPListener(null);
            mSPPSockets.remove(address);
        }
    }

    /**
     * SPP是否已连接
     *
     * @param address 设备地址
     * @return 是否已连接SPP
     */
    public boolean isConnectedSPP(String address) {
        SPPSocket socket = getSPPSocket(address);
        if (socket != null) {
            return socket.isConnected();
        }
        return false;
    }

    /**
     * 设置是否SPP接收二进制数据
     *
     * @param enable 启用
     */
    public void setReceiveSPPDataEnable(boolean enable) {
        enableReceiveData = enable;
    }

    /**
     * 设置是否SPP接收字符串数据
     *
     * @param enable 启用
     */
    public void setReceiveSPPStringEnable(boolean enable) {
        enableReceiveString = enable;
    }

    /**
     * 设置是否SPP接收十六进制数据
     *
     * @param enable 启用
     */
    public void setReceiveSPPHexEnable(boolean enable) {
        enableReceiveHex = enable;
    }

    /**
     * 通过SPP发送数据
     *
     * @param address 设备地址
     * @param data    二进制数据
     */
    public void writeSPPData(String address, byte[] data) {
        SPPSocket socket = getSPPSocket(address);
        if (socket != null) {
            // Unknown addresses are ignored without any event; the write runs on its own thread
            // and reports failure as error -4.
            socket.write(data);
        }
    }

    private SPPSocket getSPPSocket(String address) {
        return mSPPSockets.get(address);
    }

    /**
     * Returns an empty object for a null device, and omits the uuids key when the device has no
     * cached UUIDs.
     */
    public static JSONObject convertBluetoothDevice(BluetoothDevice device) {
        JSONObject deviceInfo = new JSONObject();
        if (device != null) {
            deviceInfo.put("name", device.getName());
            deviceInfo.put("address", device.getAddress());
            deviceInfo.put("type", device.getType());
            deviceInfo.put("bondState", device.getBondState());
            if (device.getUuids() != null) {
                List<String> uuidList = new ArrayList<>();
                ParcelUuid[] uuids = device.getUuids();
                for (ParcelUuid uuid : uuids) {
                    uuidList.add(uuid.toString());
                }
                deviceInfo.put("uuids", uuidList);
            }
        }
        return deviceInfo;
    }

    private void onKeepAliveCallback(String method, Object data) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("type", method);
        // A null payload, e.g. a close with no device, leaves out the data key.
        if (data != null) {
            result.put("data", data);
        }
        if (mSPPCallback != null) {
            mSPPCallback.invokeAndKeepAlive(result);
        }
        // Each event goes to both the kept-alive callback and the global onSPPEvent, each only if
        // set.
        if (mUniSDKInstance != null) {
            mUniSDKInstance.fireGlobalEventCallback("onSPPEvent", result);
        }
    }

    @Override
    public void onSPPConnect(SPPSocket socket) {
        BluetoothDevice device = socket.getBluetoothDevice();
        // Payload is the bare address string, unlike error and data events, which send an object.
        onKeepAliveCallback("onSPPConnect", device != null ? device.getAddress() : null);
    }

    @Override
    public void onSPPClose(SPPSocket socket) {
        BluetoothDevice device = socket.getBluetoothDevice();
        String address = null;
        if (device != null) {
            address = device.getAddress();
            // Keeps the map in step when a socket is closed directly rather than through closeSPP.
            mSPPSockets.remove(address);
        }
        onKeepAliveCallback("onSPPClose", address);
    }

    @Override
    public void onSPPError(SPPSocket socket, int error) {
        BluetoothDevice device = socket.getBluetoothDevice();
        JSONObject json = new JSONObject();
        if (device != null) {
            json.put("address", device.getAddress());
        }
        // Codes come from SPPSocket: -1 connect, -2 close, -3 read, -4 write.
        json.put("errCode", error);
        onKeepAliveCallback("onSPPError", json);
    }

    @Override
    public void onReceiveSPPData(SPPSocket socket, byte[] data) {
        BluetoothDevice device = socket.getBluetoothDevice();
        JSONObject json = new JSONObject();
        if (device != null) {
            json.put("address", device.getAddress());
        }
        // Flags are read per chunk, so a change affects the next one; e.g. with all three on,
        // bytes 0x41 0x42 give data, the string "AB" decoded with the platform default charset,
        // and a hex string from ByteUtil.
        if (enableReceiveData) {
            json.put("data", data);
        }
        if (enableReceiveString) {
            json.put("string", new String(data));
        }
        if (enableReceiveHex) {
            json.put("hex", ByteUtil.byteArrayToformatString(data));
        }
        onKeepAliveCallback("onReceiveSPPData", json);
    }
}
