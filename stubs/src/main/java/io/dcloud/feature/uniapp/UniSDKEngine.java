// Stand-in for the uni-app SDK engine: the registry of components the host creates by name.
package io.dcloud.feature.uniapp;

import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;
import java.util.Map;

public class UniSDKEngine {
    private static final Map<String, Class<? extends UniComponent>> sComponents = new HashMap<>();

    public static void registerUniComponent(String name, Class<? extends UniComponent> clazz) throws Exception {
        if (name == null || clazz == null) {
            throw new IllegalArgumentException("component name and class are required");
        }
        sComponents.put(name, clazz);
    }

    public static Class<? extends UniComponent> getComponentClass(String name) {
        return sComponents.get(name);
    }

    /** What the host does for a tag in a page: builds the registered class with the page's instance. */
    public static UniComponent createComponent(String name, UniSDKInstance instance) throws Exception {
        Class<? extends UniComponent> clazz = sComponents.get(name);
        if (clazz == null) {
            throw new IllegalStateException("no component registered as " + name);
        }
        return clazz.getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, null, new AbsComponentData());
    }
}
