/*
 * Calls BluetoothDevice's createBond, removeBond and isConnected through reflection and unboxes
 * each Boolean result; any lookup, access or invocation failure is thrown to the caller.
 */
package cn.alralio.bluetooth.util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 通过反射调用 BluetoothDevice 的配对、解除配对与连接状态方法
 */
public class ClsUtils {

    /**
     * 与设备配对
     */
    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        // The method is found on btClass rather than on btDevice's runtime class, so btClass must
        // declare or inherit a public no-arg createBond and be a type btDevice belongs to.
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    /**
     * 与设备解除配对
     */
    public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        return (Boolean) removeBondMethod.invoke(btDevice);
    }

    /**
     * 设备是否已连接
     */
    public static boolean isConnect(BluetoothDevice btDevice) throws Exception {
        // Unlike the bond methods, the lookup here always uses BluetoothDevice.class.
        Method isConnectedMethod = BluetoothDevice.class.getMethod("isConnected");
        return (Boolean) isConnectedMethod.invoke(btDevice);
    }
}
