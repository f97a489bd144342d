/*
 * Registers the velrotor_map_view native component with the uni-app engine when the application is
 * created, then relays the lifecycle events of one host activity to the VelrotorMapManager
 * singleton. Each callback turns the activity into its class name, mapping a null activity to an
 * empty string so the comparison cannot throw. It returns early unless that name equals
 * io.dcloud.PandoraEntryActivity. The Bundle from onActivityCreated is handed to the manager, and
 * the later start, resume, pause, stop, save and destroy events follow in the order Android
 * delivers them.
 */
package com.velrotor.map;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velrotor.map.mapview.VelrotorMapComponent;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

/**
 * Hooks uni-app startup to register the map component and forward the host activity's lifecycle to
 * VelrotorMapManager.
 */
public class VelrotorMapAppProxy implements UniAppHookProxy {
    
    @Override
    public void onCreate(Application application) {
        // A failed registration is only printed, so the lifecycle forwarding below is still
        // installed even if the component could not be registered.
        try {
            UniSDKEngine.registerUniComponent("velrotor_map_view", VelrotorMapComponent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Callbacks registered on the Application fire for every activity in the process; the
        // class-name checks narrow them to the entry activity.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // A null activity becomes an empty string, which never matches the entry class and
                // so returns early.
                String classname = activity == null ? "" : activity.getClass().getName();
                if(!"io.dcloud.PandoraEntryActivity".equals(classname)) {
                    return;
                }

                // The Bundle is null on a fresh launch and non-null when the activity is
                // recreated; it is passed on unchanged in both cases.
                VelrotorMapManager.getInstance().setSavedInstanceState(savedInstanceState);
            }
            @Override
            public void onActivityStarted(Activity activity) {
                String classname = activity == null ? "" : activity.getClass().getName();
                if(!"io.dcloud.PandoraEntryActivity".equals(classname)) {
                    return;
                }

                VelrotorMapManager.getInstance().onActivityStarted();
            }
            @Override
            public void onActivityResumed(Activity activity) {
                String classname = activity == null ? "" : activity.getClass().getName();
                if(!"io.dcloud.PandoraEntryActivity".equals(classname)) {
                    return;
                }

                VelrotorMapManager.getInstance().onActivityResumed();
            }
            @Override
            public void onActivityPaused(Activity activity) {
                String classname = activity == null ? "" : activity.getClass().getName();
                if(!"io.dcloud.PandoraEntryActivity".equals(classname)) {
                    return;
                }

                VelrotorMapManager.getInstance().onActivityPaused();
            }
            @Override
            public void onActivityStopped(Activity activity) {
                String classname = activity == null ? "" : activity.getClass().getName();
                if(!"io.dcloud.PandoraEntryActivity".equals(classname)) {
                    return;
                }

                VelrotorMapManager.getInstance().onActivityStoped();
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                String classname = activity == null ? "" : activity.getClass().getName();
                if(!"io.dcloud.PandoraEntryActivity".equals(classname)) {
                    return;
                }

                // Gives the manager the Bundle Android is about to keep for this activity, so it
                // can add its own state.
                VelrotorMapManager.getInstance().onActivitySaveInstanceState(outState);
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
                String classname = activity == null ? "" : activity.getClass().getName();
                if(!"io.dcloud.PandoraEntryActivity".equals(classname)) {
                    return;
                }

                VelrotorMapManager.getInstance().onActivityDestroyed();
            }
        });
    }
    
    /**
     * No component or lifecycle callback is registered when the hook runs for a sub-process.
     */
    @Override
    public void onSubProcessCreate(Application application) {

    }
}
