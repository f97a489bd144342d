/*
 * Wraps one RFCOMM connection to a Bluetooth device, running connect, reads and writes on
 * background threads and reporting to a single listener. connect opens the socket on a new thread,
 * stores both streams, starts ReceiveDataThread and posts code 0. The reader posts each chunk as
 * code 2, and failures post negative codes, all through a handler bound to the main looper. close
 * runs on the caller's thread, releases streams and socket, and calls onSPPClose directly.
 */
package cn.alralio.bluetooth.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * SPP通信
 */
public class SPPSocket {
    private static final String TAG = "SPPSocket";

    public static int sMaxBufferSize = 256;

    private BluetoothDevice mDevice = null;
    private BluetoothSocket mSocket = null;

    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    /**
     * Controls the reader loop: set just before the reader starts, cleared by close or when the
     * input stream is gone.
     */
    private boolean mIsReading = false;

    private OnSPPListener mOnSPPListener = null;

    /**
     * Runs on the main thread: 0 is connect, 2 is data with the byte array in obj, any negative
     * value is passed on as that error code; other codes, and any message arriving with no
     * listener, are ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mOnSPPListener != null) {
                if (msg.what == 0) {
                    mOnSPPListener.onSPPConnect(SPPSocket.this);
                } else if (msg.what == 2) {
                    mOnSPPListener.onReceiveSPPData(SPPSocket.this, (byte[]) msg.obj);
                } else if (msg.what < 0) {
                    mOnSPPListener.onSPPError(SPPSocket.this, msg.what);
                }
            }
            return false;
        }
    });

    public SPPSocket() {
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public void setOnSPPListener(OnSPPListener l) {
        mOnSPPListener = l;
    }

    /**
     * 连接蓝牙设备
     *
     * @param device 蓝牙设备
     */
    public void connect(BluetoothDevice device, final String sppUuid) {
        // mSocket is assigned only inside the connect thread, so this check sees only a finished,
        // live connection.
        if (mSocket != null && mSocket.isConnected()) {
            return;
        }
        if (device != null) {
            mDevice = device;
        } else {
            // A null device returns without any listener event.
            return;
        }
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty or null UUID falls back to the device's first cached UUID; if it
                    // has none, getSppUuid returns null, UUID.fromString throws, and the catch
                    // reports -1.
                    String uuidValue = TextUtils.isEmpty(sppUuid) ? getSppUuid() : sppUuid;
                    UUID sppUUID = UUID.fromString(uuidValue);
                    Log.i(TAG, "UUID_get=" + sppUUID.toString());
                    mSocket = mDevice.createRfcommSocketToServiceRecord(sppUUID);
                    Log.i(TAG, "socket created");
                    mSocket.connect();
                    Log.i(TAG, "socket connect");
                    mInputStream = mSocket.getInputStream();
                    mOutputStream = mSocket.getOutputStream();
                    Log.i(TAG, "socket open stream ok");
                    // Set before starting the reader so its loop runs; code 0 is posted only once
                    // streams and reader are ready.
                    mIsReading = true;
                    new ReceiveDataThread().start();
                    mHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Closes and clears a half-open socket so isConnected reports false and a
                    // retry starts fresh.
                    try {
                        if (mSocket != null) {
                            mSocket.close();
                            mSocket = null;
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(-1);
                }
            }
        });
        connectThread.start();
    }

    /**
     * 关闭蓝牙输入输出流和连接
     */
    public void close() {
        try {
            // Cleared first so the reader loop ends; if a read blocked in the reader then throws
            // because its stream closed, it posts -3 before exiting.
            mIsReading = false;
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            // Called on the caller's thread, not through the handler; an IOException above skips
            // it and posts -2 instead.
            if (mOnSPPListener != null) {
                mOnSPPListener.onSPPClose(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(-2);
        }
    }

    /**
     * 蓝牙是否已连接
     *
     * @return 是否连接
     */
    public boolean isConnected() {
        if (mSocket != null) {
            return mSocket.isConnected();
        }
        return false;
    }

    public void write(final byte[] data) {
        // Each call gets its own thread, so calls made close together are not ordered against each
        // other.
        Thread sendDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Data is dropped silently before connect finishes or after close.
                    if (mOutputStream != null) {
                        mOutputStream.write(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(-4);
                }
            }
        });
        sendDataThread.start();
    }

    private String getSppUuid() {
        // Returns the first UUID cached for the device, or null when none is known.
        if (mDevice != null && mDevice.getUuids() != null && mDevice.getUuids().length > 0) {
            return mDevice.getUuids()[0].toString();
        }
        return null;
    }

    private class ReceiveDataThread extends Thread {
        public ReceiveDataThread() {
        }

        @Override
        public void run() {
            // Allocated once and reused by every read, hence the copy below; e.g. a 5-byte read
            // into a 256-byte buffer posts a 5-byte array.
            byte[] buffer = new byte[sMaxBufferSize];
            while (mIsReading) {
                if (mInputStream != null) {
                    try {
                        int bytes = mInputStream.read(buffer);
                        if (bytes > 0) {
                            Message message = Message.obtain();
                            message.what = 2;
                            message.obj = Arrays.copyOf(buffer, bytes);
                            mHandler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any read failure reports -3 and ends the thread.
                        mHandler.sendEmptyMessage(-3);
                        break;
                    }
                } else {
                    // close nulls the stream, which also stops the loop here.
                    mIsReading = false;
                    break;
                }
            }
        }
    }

    /**
     * Connect, data and error callbacks arrive on the main thread through the handler; onSPPClose
     * arrives on whatever thread called close.
     */
    public interface OnSPPListener {
        public void onSPPConnect(SPPSocket socket);

        public void onSPPClose(SPPSocket socket);

        public void onSPPError(SPPSocket socket, int code);

        public void onReceiveSPPData(SPPSocket socket, byte[] data);
    }
}
