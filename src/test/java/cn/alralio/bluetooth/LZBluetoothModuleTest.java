/*
 * Robolectric tests that drive LZBluetoothModule through its JS-facing methods against shadowed
 * Bluetooth adapter, device, GATT and RFCOMM socket objects, then check what reaches the recorder
 * callbacks. setUp resets the manager and permission singletons, starts a host activity, enables
 * the adapter, names the peer, wires the two recorders and calls initBluetooth, so each test
 * begins with an initialized module. Helpers build a GATT link connected without bonding, and a
 * peer with one discovered service, characteristic and descriptor. Most actions are followed by
 * idle() so queued main-looper work such as broadcasts and GATT callbacks runs before asserting,
 * while SPP results are awaited with waitFor.
 */
package cn.alralio.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Host.json;
import static testutil.Host.waitFor;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.alralio.bluetooth.gatt.GattManager;
import cn.alralio.bluetooth.spp.SPPManager;
import cn.alralio.bluetooth.util.PermissionUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import testutil.Host;
import testutil.Host.Recorder;

@RunWith(RobolectricTestRunner.class)
public class LZBluetoothModuleTest {
    /**
     * Fixed peer address that every connect, discovery and target JSON in the tests keys on.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * UUID strings shared by discoveredPeer, gattTarget and the assertions. SPP_UUID is passed to
     * connectSPP and is also used to fetch the matching socket.
     */
    private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    private PandoraEntryActivity activity;
    private LZBluetoothModule module;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    /**
     * events records the Bluetooth callback (enable, discovery, connection and service events).
     * data records the data callback (write, read, notify, RSSI and descriptor results). Tests
     * query both by event type.
     */
    private final Recorder events = new Recorder();
    private final Recorder data = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before anything starts, so a listener, connection or pending
        // request from an earlier test cannot leak into this one.
        Host.resetSingletons(LZBluetoothManager.class, GattManager.class, SPPManager.class, PermissionUtil.class);
        activity = Host.startActivity();
        module = Host.module(new LZBluetoothModule(), activity);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled before initBluetooth, so the initial enable event carries true.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Peer");
        module.setBluetoothCallback(events);
        module.setDataCallback(data);
        module.initBluetooth(null);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(getMainLooper()).idle();
    }

    private void sendBondState(int state) {
        // Broadcasts a bond-state change for the test device, then idles so the module's receiver
        // handles it before the caller asserts.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    private BluetoothGatt connectWithoutBond() {
        // bond false skips pairing so the GATT connect starts at once. The newest GATT is returned
        // because a reconnect leaves older GATT objects in the shadow's list.
        module.connect(json("address", ADDRESS, "bond", false));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** A peer with one service, one characteristic and one descriptor, already discovered. */
    private BluetoothGattCharacteristic discoveredPeer(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(DESCRIPTOR),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is added to the shadow first, so the discoverServices call below finds it.
        shadowOf(gatt).addDiscoverableService(service);
        module.discoverServices(json("address", ADDRESS));
        idle();
        return characteristic;
    }

    private JSONObject gattTarget() {
        // Returns a fresh object each call, so a test can add keys such as data, enable or
        // descriptor without affecting later targets.
        return json("address", ADDRESS, "service", SERVICE, "characteristic", CHARACTERISTIC);
    }

    @Test
    public void checkBluetoothPermissionsAnswersGrantedAtOnceAndDeniedAfterTheRequest() {
        Recorder granted = new Recorder();
        // With both permissions granted, the callback answers immediately with result true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        module.checkBluetoothPermissions(granted);
        assertEquals(true, ((JSONObject) granted.last()).get("result"));

        Recorder denied = new Recorder();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        module.checkBluetoothPermissions(denied);
        // When the permissions are denied, nothing is reported until the host forwards the
        // permission result.
        assertTrue(denied.values.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One denied entry among the two results is enough for result false.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(false, ((JSONObject) denied.last()).get("result"));
    }

    @Test
    public void initSendsTheAdapterStateOnce() {
        // A second initBluetooth after the one in setUp adds no event: across both calls, the list
        // holds a single true.
        module.initBluetooth(null);
        idle();
        assertEquals(Collections.singletonList(true), events.data("onBluetoothEnable"));
    }

    @Test
    public void openBluetoothAnswersThroughTheActivityResult() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // isEnabledBluetooth follows the adapter's enabled flag: true at first, false after it is
        // disabled.
        assertTrue(module.isEnabledBluetooth());
        shadowOf(adapter).setEnabled(false);
        assertFalse(module.isEnabledBluetooth());

        Recorder opened = new Recorder();
        // With the adapter off, openBluetooth starts the enable-request intent for a result. The
        // callback gets true only once onActivityResult reports RESULT_OK with that request code.
        module.openBluetooth(opened);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        module.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertEquals(true, opened.last());
    }

    @Test
    public void discoveryReportsFoundDevices() {
        module.startDiscovery(null);
        // Simulates the found-device broadcast with RSSI -60 as a short. The event must carry the
        // name, the address and the same short value.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        idle();
        // Stopping must produce one finished event and leave the adapter no longer discovering.
        module.stopDiscovery();
        idle();
        assertEquals(1, events.data("onDiscoveryStarted").size());
        JSONObject found = (JSONObject) events.data("onDiscoveryDevice").get(0);
        assertEquals("Peer", found.get("name"));
        assertEquals(ADDRESS, found.get("address"));
        assertEquals((short) -60, found.get("rssi"));
        assertEquals(1, events.data("onDiscoveryFinished").size());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void bondListAndUnbond() {
        // The shadow is set so that bond creation succeeds, which moves the device to BONDED.
        shadowOf(device).setCreatedBond(true);
        module.createBond(ADDRESS);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        // getBondedDevices reads the adapter's bonded set, so the set is seeded first.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        assertEquals(ADDRESS, module.getBondedDevices().getJSONObject(0).get("address"));
        module.removeBond(ADDRESS);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    @Test
    public void connectBondsFirstThenConnectsAndDisconnects() {
        // By default, connect bonds first: no GATT exists until a BONDED broadcast arrives. Even
        // then, the device does not count as connected until the shadow reports STATE_CONNECTED.
        module.connect(json("address", ADDRESS, "mtuSize", 185));
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        sendBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertFalse(module.isConnected(json("address", ADDRESS)));

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        assertEquals(Collections.singletonList(ADDRESS), events.data("onConnected"));
        assertTrue(module.isConnected(json("address", ADDRESS)));
        assertEquals(ADDRESS, module.getConnectedDevices().getJSONObject(0).get("address"));

        // Disconnecting emits one onDisconnected event and empties the connected list.
        module.disconnect(json("address", ADDRESS));
        idle();
        assertEquals(Collections.singletonList(ADDRESS), events.data("onDisconnected"));
        assertFalse(module.isConnected(json("address", ADDRESS)));
        assertTrue(module.getConnectedDevices().isEmpty());
    }

    @Test
    public void reconnectClosesTheOldGattAndAFailedLinkIsClosedAndReported() {
        BluetoothGatt first = connectWithoutBond();
        // Connecting again to the same address must close the first GATT and open a second one.
        module.connect(json("address", ADDRESS, "bond", false));
        BluetoothGatt second = shadowOf(device).getBluetoothGatts().get(1);
        assertTrue(shadowOf(first).isClosed());
        assertFalse(shadowOf(second).isClosed());

        // A failure status with DISCONNECTED closes this GATT and clears the connected list. By
        // the end, onDisconnected holds the address twice.
        shadowOf(second).getGattCallback().onConnectionStateChange(second, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(shadowOf(second).isClosed());
        assertTrue(module.getConnectedDevices().isEmpty());
        assertEquals(java.util.Arrays.asList(ADDRESS, ADDRESS), events.data("onDisconnected"));
    }

    @Test
    public void bondFailureAndSkippedBond() {
        module.connect(json("address", ADDRESS));
        // A NONE bond state during a bonding connect ends in onConnectFailed with errCode -1, and
        // no GATT is opened.
        sendBondState(BluetoothDevice.BOND_NONE);
        JSONObject failed = (JSONObject) events.data("onConnectFailed").get(0);
        assertEquals(-1, failed.get("errCode"));
        assertEquals(ADDRESS, failed.get("address"));
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());

        // With bond false, the same device connects while staying unbonded.
        connectWithoutBond();
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        assertTrue(module.isConnected(json("address", ADDRESS)));
    }

    @Test
    public void servicesAndCharacteristicsAreListed() {
        // The service list arrives on the Bluetooth callback (events), not on the data callback.
        discoveredPeer(connectWithoutBond());
        JSONObject services = (JSONObject) events.data("onDiscoverServices").get(0);
        assertEquals(Collections.singletonList(SERVICE), services.get("services"));

        module.discoverCharacteristics(json("address", ADDRESS, "service", SERVICE));
        idle();
        JSONObject characteristics = (JSONObject) events.data("onDiscoverCharacteristics").get(0);
        assertEquals(Collections.singletonList(CHARACTERISTIC), characteristics.get("characteristics"));
    }

    @Test
    public void writeReadAndNotifyReachJsInTheChosenFormats() {
        BluetoothGatt gatt = connectWithoutBond();
        BluetoothGattCharacteristic characteristic = discoveredPeer(gatt);
        ShadowBluetoothGatt peer = shadowOf(gatt);

        JSONObject write = gattTarget();
        // 255 is written as byte -1. With no receive flags changed yet, the write echo carries the
        // raw data and no hex key.
        write.put("data", new JSONArray(java.util.Arrays.asList(1, 2, 255)));
        module.writeValue(write);
        idle();
        assertArrayEquals(new byte[]{1, 2, -1}, peer.getLatestWrittenBytes());
        JSONObject written = (JSONObject) data.data("onWriteValue").get(0);
        assertArrayEquals(new byte[]{1, 2, -1}, (byte[]) written.get("data"));
        assertFalse(written.containsKey("hex"));

        // With hex and string on and raw data off, reading "OK" gives "4F 4B" (uppercase,
        // space-separated) and "OK", with no data key.
        module.setReceiveHexEnable(true);
        module.setReceiveStringEnable(true);
        module.setReceiveDataEnable(false);
        characteristic.setValue("OK");
        module.readValue(gattTarget());
        idle();
        JSONObject read = (JSONObject) data.data("onReadValue").get(0);
        assertEquals("4F 4B", read.get("hex"));
        assertEquals("OK", read.get("string"));
        assertFalse(read.containsKey("data"));

        JSONObject notify = gattTarget();
        notify.put("enable", true);
        // After notify is enabled, firing onCharacteristicChanged directly plays the peer pushing
        // 0x0A. The format flags are still set, so it is reported as hex "0A".
        module.setNotifyValue(notify);
        characteristic.setValue(new byte[]{0x0A});
        peer.getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
        assertEquals("0A", ((JSONObject) data.data("onNotifyValue").get(0)).get("hex"));
    }

    @Test
    public void rssiAndDescriptors() {
        BluetoothGatt gatt = connectWithoutBond();
        discoveredPeer(gatt);
        // The shadow's RSSI is set before readRssi, so the data event reports -47.
        shadowOf(gatt).setRssi(-47);
        module.readRssi(json("address", ADDRESS));
        JSONObject descriptor = gattTarget();
        descriptor.put("descriptor", DESCRIPTOR);
        // After both descriptor calls have run, the read event carries ENABLE_NOTIFICATION_VALUE
        // with GATT_SUCCESS, and that same value is the last one written to the GATT.
        module.readDescriptor(descriptor);
        module.writeDescriptor(descriptor);
        idle();
        assertEquals(-47, ((JSONObject) data.data("onReadRssi").get(0)).get("rssi"));
        JSONObject read = (JSONObject) data.data("onDescriptorRead").get(0);
        assertEquals(ADDRESS, read.get("address"));
        assertEquals(DESCRIPTOR, read.get("descriptor"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, (byte[]) read.get("data"));
        assertEquals(BluetoothGatt.GATT_SUCCESS, read.get("status"));
        assertEquals(ADDRESS, ((JSONObject) data.data("onDescriptorWrite").get(0)).get("address"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void sppConnectWriteReceiveAndClose() throws Exception {
        Recorder spp = new Recorder();
        Recorder global = new Recorder();
        // The global onSPPEvent listener must receive as many events as the SPP callback; the two
        // counts are compared after data arrives.
        module.mUniSDKInstance.addGlobalEventListener("onSPPEvent", global);
        module.setSPPCallback(spp);
        module.setReceiveSPPHexEnable(true);
        // The connect event is awaited with waitFor, which needs one onSPPConnect before the test
        // continues.
        module.connectSPP(json("address", ADDRESS, "uuid", SPP_UUID));
        assertEquals(Collections.singletonList(ADDRESS), waitFor(spp, "onSPPConnect", 1));
        assertTrue(module.isConnectedSPP(json("address", ADDRESS)));
        assertEquals(ADDRESS, module.getConnectedSPPDevices().getJSONObject(0).get("address"));

        // The test fetches the device's RFCOMM socket for the same UUID to reach its streams. The
        // assertions rely on it being the socket the module uses.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
        JSONObject write = json("address", ADDRESS);
        write.put("data", new JSONArray(java.util.Arrays.asList(0x41, 0x42)));
        module.writeSPPData(write);
        byte[] sent = new byte[2];
        // The output sink holds the two bytes 0x41 and 0x42 that writeSPPData sent.
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[]{0x41, 0x42}, sent);

        OutputStream peer = shadowOf(socket).getInputStreamFeeder();
        // Bytes fed on the input side arrive as onReceiveSPPData with the raw data and, because
        // hex receiving is on, "10 20".
        peer.write(new byte[]{0x10, 0x20});
        peer.flush();
        JSONObject received = (JSONObject) waitFor(spp, "onReceiveSPPData", 1).get(0);
        assertArrayEquals(new byte[]{0x10, 0x20}, (byte[]) received.get("data"));
        assertEquals("10 20", received.get("hex"));
        assertEquals(global.values.size(), spp.values.size());

        module.closeSPP(json("address", ADDRESS));
        // onSPPClose is already recorded when closeSPP returns, so no waitFor is needed.
        assertEquals(Collections.singletonList(ADDRESS), spp.data("onSPPClose"));
        assertTrue(module.getConnectedSPPDevices().isEmpty());
    }

    @Test
    public void sppConnectFailureReportsMinusOne() throws Exception {
        Recorder spp = new Recorder();
        module.setSPPCallback(spp);
        // Without a uuid key, the attempt ends in onSPPError with errCode -1 and the address is
        // not connected.
        module.connectSPP(json("address", ADDRESS));
        assertEquals(-1, ((JSONObject) waitFor(spp, "onSPPError", 1).get(0)).get("errCode"));
        assertFalse(module.isConnectedSPP(json("address", ADDRESS)));
    }
}
