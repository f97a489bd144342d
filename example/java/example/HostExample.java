/*
 * Plays the uni-app host for the plug-ins in the nativeplugins folder under Robolectric and prints
 * every call, return value and callback. runPlugins reads each plug-in's package.json and runs any
 * hooks class on the application. It then builds the activity and one page instance, and creates
 * every listed module bound to that page. bluetooth() and map() then drive those modules through
 * their @UniJSMethod methods via call(), which they find in the shared modules map, so runPlugins
 * must fill it first. Between calls the test injects peer behaviour through Robolectric shadows,
 * and idle() runs whatever the modules posted to the main looper.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.freqchip.ota.FrBleOTASDK;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Does the uni-app host's part, and no more, so that both plug-ins can be seen working:
 * reads each plug-in's package.json, runs its hook class and modules on the host activity,
 * creates the map component by its registered name and calls a few JS methods the way a page does.
 * Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * One simulated remote device: the same address goes to getRemoteDevice and into every module
     * argument, so the module and the shadows refer to one device.
     */
    private static final String PEER = "00:11:22:33:AA:BB";
    /**
     * Service and characteristic ids on the Bluetooth base UUID; the test adds them to the
     * simulated GATT server so the module's discovery, write and read calls find them.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Serial Port Profile UUID, passed to connectSPP and used again when the test
     * opens the socket it reads from and feeds as the peer.
     */
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    /**
     * Modules keyed by the fully qualified class name from package.json; bluetooth() and map()
     * look them up by that name, so a plug-in absent from nativeplugins yields null there.
     */
    private final Map<String, Object> modules = new HashMap<>();

    /** A JS callback that prints what reaches it. */
    private static UniJSCallback print(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("  " + name + " <- " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Kept-alive callbacks can fire many times; delegating makes each firing print the
                // same way as a one-shot invoke.
                invoke(data);
            }
        };
    }

    /** What a page's call does: the host finds the @UniJSMethod by name and hands it the arguments. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // getMethods includes inherited public methods; the first one matching name, @UniJSMethod
        // and argument count wins, and arguments are passed unchanged, e.g. the boxed true for
        // setReceiveStringEnable is unboxed by reflection for a boolean parameter.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)
                    && method.getParameterCount() == args.length) {
                System.out.println(target.getClass().getSimpleName() + "." + name + JSON.toJSONString(args));
                // Anything the module throws arrives wrapped in InvocationTargetException and
                // fails the test.
                Object result = method.invoke(target, args);
                if (result != null) {
                    System.out.println("  returns " + JSON.toJSONString(result));
                }
                return result;
            }
        }
        // Reached when no annotated method has this name and argument count.
        throw new NoSuchMethodException(name);
    }

    /**
     * About 300 ms in 30 rounds; the real sleeps let work posted from other threads in the
     * meantime land on the main looper and run in a later round.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void runPlugins() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before any module asks, so permission checks see them as already held.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Resolved against the working directory; each entry is read as a plug-in folder that
        // holds a package.json.
        File[] plugins = new File("nativeplugins").listFiles();
        JSONObject[] androids = new JSONObject[plugins.length];
        for (int i = 0; i < plugins.length; i++) {
            JSONObject json = JSON.parseObject(new String(Files.readAllBytes(plugins[i].toPath().resolve("package.json"))));
            // Only the android section under _dp_nativeplugin is used, both for the hooks class
            // and for the module list.
            androids[i] = json.getJSONObject("_dp_nativeplugin").getJSONObject("android");
            String hook = androids[i].getString("hooksClass");
            // hooksClass is optional; hooks get onCreate with the application before the activity
            // exists.
            if (hook != null) {
                System.out.println("hook " + hook + ".onCreate");
                ((UniAppHookProxy) Class.forName(hook).getConstructor().newInstance()).onCreate(application);
            }
        }
        // setup() takes the activity through its start-up lifecycle; all modules then share one
        // page instance built on it.
        PandoraEntryActivity activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        UniSDKInstance page = new UniSDKInstance(activity);
        for (JSONObject android : androids) {
            // Each plugins entry's class is built with its no-arg constructor and cast to
            // UniModule; the map component is not made here but later by its registered name.
            for (Object plugin : android.getJSONArray("plugins")) {
                String className = ((JSONObject) plugin).getString("class");
                UniModule module = (UniModule) Class.forName(className).getConstructor().newInstance();
                module.setUniSDKInstance(page);
                modules.put(className, module);
            }
        }

        bluetooth(activity, page);
        map(page);
    }

    private void bluetooth(PandoraEntryActivity activity, UniSDKInstance page) throws Exception {
        Object bt = modules.get("cn.alralio.bluetooth.LZBluetoothModule");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turns the shadow adapter on so initBluetooth and startDiscovery find Bluetooth enabled.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(PEER);
        shadowOf(device).setName("Peer");

        call(bt, "checkBluetoothPermissions", print("permissions"));
        call(bt, "setBluetoothCallback", print("bluetooth"));
        call(bt, "setDataCallback", print("data"));
        call(bt, "initBluetooth", new JSONObject());
        call(bt, "startDiscovery", new JSONObject());
        // Stands in for a scan result; the framework sends EXTRA_RSSI as a short, hence the cast
        // of -58.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -58));
        idle();
        call(bt, "stopDiscovery");
        idle();

        JSONObject target = new JSONObject();
        target.put("address", PEER);
        target.put("bond", false);
        // The module opens a GATT connection; the shadow device records every connectGatt, so the
        // newest entry is the one this connect made.
        call(bt, "connect", target);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        // The service must be discoverable before the connection is reported, so discoverServices
        // after STATE_CONNECTED finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        call(bt, "isConnected", target);
        call(bt, "discoverServices", target);
        idle();
        target.put("service", SERVICE.toString());
        target.put("characteristic", CHARACTERISTIC.toString());
        // The write payload goes as a JSON array of byte values.
        target.put("data", JSONArray.parseArray("[72, 105]"));
        call(bt, "setReceiveStringEnable", true);
        call(bt, "writeValue", target);
        idle();
        // Changed after the write, so readValue returns this new value.
        characteristic.setValue("pong");
        call(bt, "readValue", target);
        idle();
        call(bt, "disconnect", target);
        idle();

        // The page also listens for the global onSPPEvent, besides the module callback set next.
        page.addGlobalEventListener("onSPPEvent", print("globalEvent onSPPEvent"));
        call(bt, "setSPPCallback", print("spp"));
        JSONObject spp = new JSONObject();
        spp.put("address", PEER);
        spp.put("uuid", SPP_UUID);
        spp.put("data", JSONArray.parseArray("[104, 105]"));
        call(bt, "connectSPP", spp);
        idle();
        call(bt, "writeSPPData", spp);
        // The test plays the peer end: it reads the two bytes writeSPPData sent and feeds a reply
        // back into the socket's input stream.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
        byte[] sent = new byte[2];
        System.out.println("  peer reads " + shadowOf(socket).getOutputStreamSink().read(sent) + " bytes: " + new String(sent));
        shadowOf(socket).getInputStreamFeeder().write("ok".getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        idle();
        call(bt, "closeSPP", spp);

        Path firmware = Files.createTempFile("firmware", ".bin");
        // 64 zero bytes in a temp file serve as the image for startOTAUpdate.
        Files.write(firmware, new byte[64]);
        JSONObject ota = new JSONObject();
        ota.put("address", PEER);
        ota.put("filePath", firmware.toString());
        ota.put("delayTime", 100);
        call(bt, "startOTAUpdate", ota, print("ota"));
        // startOTAUpdate opens its own GATT connection, so the newest recorded one is taken again.
        gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        // Built from the OTA SDK's own service and characteristic UUIDs, so the update path finds
        // the characteristic it writes to.
        BluetoothGattService otaService = new BluetoothGattService(FrBleOTASDK.OTA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        otaService.addCharacteristic(new BluetoothGattCharacteristic(FrBleOTASDK.OTA_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(otaService);
        shadowOf(gatt).notifyConnection(PEER);
        // Advances the main looper's clock by the same 100 ms as delayTime, so work posted with
        // that delay comes due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        idle();
    }

    private void map(UniSDKInstance page) throws Exception {
        // Created by its registered name, as a page tag does; the listener is attached before
        // createViewImpl so onViewCreated is not missed.
        UniComponent<?> mapComponent = UniSDKEngine.createComponent("velrotor_map_view", page);
        mapComponent.addEventListener("onViewCreated", print("event"));
        mapComponent.createViewImpl();
        call(mapComponent, "setMapCallback", print("map"));
        idle();
        JSONObject position = new JSONObject();
        position.put("latitude", 39.9042);
        position.put("longitude", 116.4074);
        JSONObject marker = new JSONObject();
        marker.put("markerId", "home");
        marker.put("position", position);
        call(mapComponent, "addMarker", marker, print("addMarker"));
        JSONObject polyline = new JSONObject();
        polyline.put("points", JSONArray.parseArray("[{latitude: 39.90, longitude: 116.40}, {latitude: 39.91, longitude: 116.41}]"));
        // An #AARRGGBB string in the form Color.parseColor accepts.
        polyline.put("color", "#FF3366FF");
        call(mapComponent, "addPolyline", polyline, print("addPolyline"));
        call(mapComponent, "getMarkerPosition", "home", print("getMarkerPosition"));

        // The map module also comes from package.json, under this class name.
        Object mapModule = modules.get("com.velrotor.map.VelrotorMapModule");
        call(mapModule, "checkLocationPermission", print("checkLocationPermission"));
        call(mapModule, "initialize");
        call(mapModule, "convertPointFromGPS", position);
    }
}
