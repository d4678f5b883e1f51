package com.platform.core;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide singleton mapping a class to one service instance, kept in either a global or an
 * activity-scoped map. It holds no lock.
 */
public class ServiceRegistry
{
    private final static ServiceRegistry instance = new ServiceRegistry();

    private final Map<Class, Object> activityScoped = new HashMap<Class, Object>();
    private final Map<Class, Object> globalScoped   = new HashMap<Class, Object>();
    private Activity activity  = null;
    private Context context    = null;

    private ServiceRegistry() {
    }

    public static ServiceRegistry getInstance() {
        return instance;
    }

    /**
     * Clears only activity-scoped services. Global services stay registered after a reset.
     */
    @SuppressWarnings(value={"unused", "WeakerAccess" })
    public void reset() {
        activityScoped.clear();
        activity = null;
        context  = null;
    }

    /**
     * Returns null when the class was never registered in the map that applies. A class registered
     * before any activity was set stays global, because later registrations find it in
     * globalScoped.
     */
    @SuppressWarnings(value={"WeakerAccess" })
    public <T> T get(Class<T> serviceClass) {
        // If we haven't set an activity yet or this service is 'global', return the global instance of the service.
        if (activity == null || globalScoped.containsKey(serviceClass)) {
            return serviceClass.cast(globalScoped.get(serviceClass));
        }
        // Otherwise, return the activity-specific instance.
        else {
            return serviceClass.cast(activityScoped.get(serviceClass));
        }
    }

    @SuppressWarnings(value={"WeakerAccess" })
    public Activity getActivity() {
        return activity;
    }

    @SuppressWarnings(value={"unused", "WeakerAccess" })
    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    @SuppressWarnings(value={"WeakerAccess" })
    public Context getContext() {
        return context;
    }

    /**
     * A null serviceClass is ignored without any log.
     */
    @SuppressWarnings(value={"unused", "WeakerAccess" })
    public <T> void registerWithClass(Class<T> serviceClass, T service) {
        if (serviceClass != null) {
            // If we haven't set an activity yet or this service is 'global', register the service globally.
            if (activity == null || globalScoped.containsKey(serviceClass)) {
                globalScoped.put(serviceClass, service);
            }
            // Otherwise, register the service as activity-scoped.
            else {
                activityScoped.put(serviceClass, service);
            }
        }
    }

    /**
     * Keys by the runtime class, so a subclass instance is not found by get() on its base class.
     * service must not be null.
     */
    @SuppressWarnings(value={"WeakerAccess" })
    public <T> void registerInstance(T service) {
        // If we haven't set an activity yet or this service is 'global', register the service globally.
        if (activity == null || globalScoped.containsKey(service.getClass())) {
            globalScoped.put(service.getClass(), service);
        }
        // Otherwise, register the new instance as activity-scoped.
        else {
            activityScoped.put(service.getClass(), service);
        }
    }

    /**
     * The context is taken once, from the first non-null activity. Later activities and a null
     * activity leave it unchanged.
     */
    public void setActivity(Activity newActivity) {
        activity = newActivity;
        // Also set the application context, if it isn't known yet.
        if (context == null && activity != null) {
            context  = activity.getApplicationContext();
        }
    }

}
