/*
 * Robolectric tests for the module's two OTA firmware paths. One is startOTAUpdate; the other is
 * the FrBleOTASDK and FrBleOTAUpate pair. Both connect to a peer over GATT and write a firmware
 * file to the OTA characteristic. setUp resets the two OTA singletons and writes a 50-byte file
 * whose byte i is i, so written chunks can be matched by range. connectPeer takes the GATT the
 * module opened last, exposes a service holding the OTA characteristic under a chosen service
 * UUID, and reports the connection. This lets a test answer with the OTA service or a different
 * one.
 */
package cn.alralio.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Host.waitFor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.alibaba.fastjson.JSONObject;
import com.freqchip.ota.FrBleOTASDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import testutil.Host;
import testutil.Host.Recorder;

@RunWith(RobolectricTestRunner.class)
public class OTAUpdateTest {
    private static final String ADDRESS = "00:11:22:33:44:66";

    private LZBluetoothModule module;
    private BluetoothDevice device;
    private BluetoothGattCharacteristic otaCharacteristic;
    private byte[] firmware;
    private String firmwarePath;
    private final Recorder events = new Recorder();

    @Before
    public void setUp() throws Exception {
        Host.resetSingletons(LZOTAManager.class, LZOTAUpdateManager.class);
        module = Host.module(new LZBluetoothModule(), Host.startActivity());
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        firmware = new byte[50];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), firmware);
        firmwarePath = file.getAbsolutePath();
    }

    /** The peer answers the connection, with the OTA service or with another one. */
    private BluetoothGatt connectPeer(UUID serviceUuid) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is taken because errorsReachJs connects to the same device several
        // times.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        otaCharacteristic = new BluetoothGattCharacteristic(FrBleOTASDK.OTA_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(otaCharacteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(getMainLooper()).idle();
        return gatt;
    }

    private JSONObject params(String address, String filePath) {
        JSONObject params = new JSONObject();
        params.put("address", address);
        params.put("filePath", filePath);
        // delayTime 1000 is the wait before sending starts, checked at 999 and 1000 ms of looper
        // time.
        params.put("delayTime", 1000);
        return params;
    }

    @Test
    public void startOTAUpdateSendsTheFileAfterTheDelay() throws Exception {
        module.startOTAUpdate(params(ADDRESS, firmwarePath), events);
        BluetoothGatt gatt = connectPeer(FrBleOTASDK.OTA_SERVICE_UUID);
        // Connecting and finding the OTA service gives the two info events, in order, before any
        // data is sent.
        assertEquals(Arrays.asList("BleOtaConnect", "BleOtaReady"), events.data("onInfo"));

        // At 999 ms nothing has started. One more millisecond starts the transfer, which is then
        // awaited until it finishes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(events.data("onOtaUpdateStarted").isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, waitFor(events, "onOtaUpdateFinished", 1).size());

        assertEquals(1, events.data("onOtaUpdateStarted").size());
        // For 50 bytes, 40, 80 and 100 percent match 20, 40 and 50 bytes sent. The last write
        // therefore holds bytes 40 to 49.
        assertEquals(Arrays.asList(40, 80, 100), events.data("onOtaUpdateProgress"));
        assertArrayEquals(Arrays.copyOfRange(firmware, 40, 50), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void frBleOTASDKReportsEachStateOfTheTransfer() throws Exception {
        module.FrBleOTASDK(ADDRESS, events);
        BluetoothGatt gatt = connectPeer(FrBleOTASDK.OTA_SERVICE_UUID);
        // The SDK path connects first and sends only when FrBleOTAUpate is given the file path.
        module.FrBleOTAUpate(firmwarePath);
        waitFor(events, "onBleOtaStateChange", 4);
        assertEquals(1, events.data("onBleOtaConnect").size());
        assertEquals(1, events.data("onBleOtaReady").size());
        List<Object> states = events.data("onBleOtaStateChange");
        // There are four state changes: the first at 40 percent and the last with state 2 at 100
        // percent.
        assertEquals(4, states.size());
        assertEquals(40, ((JSONObject) states.get(0)).get("percent"));
        assertEquals(2, ((JSONObject) states.get(3)).get("state"));
        assertEquals(100, ((JSONObject) states.get(3)).get("percent"));
        assertArrayEquals(Arrays.copyOfRange(firmware, 40, 50), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void errorsReachJs() throws Exception {
        // When the filePath key is removed entirely, the only report is onError "param is error".
        module.startOTAUpdate(params(ADDRESS, null).fluentRemove("filePath"), events);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("param is error"), events.data("onError"));

        // A path that does not exist passes the parameter check. It fails only after the peer
        // connects and the delay elapses, which adds "FileNotFound".
        module.startOTAUpdate(params(ADDRESS, firmwarePath + ".missing"), events);
        connectPeer(FrBleOTASDK.OTA_SERVICE_UUID);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("param is error", "FileNotFound"), waitFor(events, "onError", 2));

        Recorder other = new Recorder();
        module.startOTAUpdate(params(ADDRESS, firmwarePath), other);
        // A service UUID other than the OTA one yields BleOtaUUIDError. A later disconnect then
        // shows up as the second onInfo entry, BleOtaDisConnect.
        BluetoothGatt gatt = connectPeer(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        assertEquals(Arrays.asList("BleOtaUUIDError"), other.data("onError"));
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        shadowOf(getMainLooper()).idle();
        assertEquals("BleOtaDisConnect", other.data("onInfo").get(1));

        Recorder sdk = new Recorder();
        // The SDK entry point reports the same wrong-service case as its own onBleOtaUUIDError
        // event.
        module.FrBleOTASDK(ADDRESS, sdk);
        connectPeer(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        assertEquals(1, sdk.data("onBleOtaUUIDError").size());
    }
}
