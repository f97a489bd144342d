package testutil;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The host's part in tests: the host activity, a page instance, modules, and recording callbacks. */
public class Host {

    /** Singletons live as long as the class loader; each test starts from new ones. */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> clazz : classes) {
            java.lang.reflect.Field field = clazz.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static JSONObject json(Object... keyValues) {
        JSONObject obj = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.put((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /** Work on other threads posts to the main looper; run it until the events arrive. */
    public static List<Object> waitFor(Recorder recorder, String type, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (recorder.data(type).size() < count && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return recorder.data(type);
    }

    public static PandoraEntryActivity startActivity() {
        return Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
    }

    public static <T extends UniModule> T module(T module, Activity activity) {
        module.setUniSDKInstance(new UniSDKInstance(activity));
        return module;
    }

    /** Every answer a callback got, in order. */
    public static class Recorder implements UniJSCallback {
        public final List<Object> values = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }

        public Object last() {
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }

        /** The data of each {type, data} event of that type. */
        public List<Object> data(String type) {
            List<Object> result = new ArrayList<>();
            for (Object value : values) {
                if (value instanceof Map && type.equals(((Map<?, ?>) value).get("type"))) {
                    result.add(((Map<?, ?>) value).get("data"));
                }
            }
            return result;
        }
    }
}
