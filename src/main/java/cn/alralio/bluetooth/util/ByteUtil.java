package cn.alralio.bluetooth.util;

/**
 * 字节工具
 */
public class ByteUtil {

    /**
     * Bytes as upper-case hex pairs separated by spaces, e.g. {0x01, (byte) 0xAB} gives "01 AB". A
     * null or empty array gives "".
     */
    public static String byteArrayToformatString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                if (i > 0) {
                    builder.append(' ');
                }
                builder.append(String.format("%02X", data[i] & 0xFF));
            }
        }
        return builder.toString();
    }
}
