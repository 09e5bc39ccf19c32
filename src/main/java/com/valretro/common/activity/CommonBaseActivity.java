package com.valretro.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.valretro.common.util.FileChooserUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** The maker's base Activity: typed views, state listeners, EventBus handlers and permissions. */
public class CommonBaseActivity extends Activity {

    private final List<OnActivityStateListener> stateListeners = new ArrayList<>();
    private final List<EventSubscriber> subscribers = new ArrayList<>();

    public interface OnActivityStateListener {
        void onResume();

        void onPause();
    }

    /** The view with that id, as cls. */
    public <T extends View> T getView(int id, Class<T> cls) {
        return cls.cast(findViewById(id));
    }

    /** The listener hears this activity's onResume and onPause. */
    public void addOnActivityStateListener(OnActivityStateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Events of the handler's type T posted on EventBus (on any thread) reach it, on the posting
     * thread, until this activity is destroyed. T is read from the handler's class, so pass an
     * (anonymous) class that names it, e.g. new EventHandler&lt;BroadcastEvent&gt;() {...}.
     */
    public <T> void addEventHandler(EventHandler<T> handler) {
        EventSubscriber subscriber = new EventSubscriber(handler);
        subscribers.add(subscriber);
        EventBus.getDefault().register(subscriber);
    }

    /**
     * Asks for those permissions not yet granted, then answers the listener: at once with
     * onPermissionSuccess when none is missing (also for an empty list).
     */
    public void needPermissions(PermissionListener listener, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionSuccess();
        } else {
            requestPermissions(missing.toArray(new String[0]), PermissionUtil.register(listener));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (OnActivityStateListener listener : new ArrayList<>(stateListeners)) {
            listener.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (OnActivityStateListener listener : new ArrayList<>(stateListeners)) {
            listener.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (EventSubscriber subscriber : subscribers) {
            EventBus.getDefault().unregister(subscriber);
        }
        subscribers.clear();
        stateListeners.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FileChooserUtil.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(requestCode, grantResults);
    }

    /** EventBus subscriber for one handler: takes every event, passes on those of the handler's type. */
    public static class EventSubscriber {
        private final EventHandler<Object> handler;
        private final Class<?> type;

        @SuppressWarnings("unchecked")
        EventSubscriber(EventHandler<?> handler) {
            this.handler = (EventHandler<Object>) handler;
            this.type = eventType(handler.getClass());
        }

        @Subscribe
        public void onEvent(Object event) {
            if (type.isInstance(event)) {
                handler.onEventPost(event);
            }
        }

        /** The T of the EventHandler&lt;T&gt; the class (or a superclass) implements; Object when unnamed. */
        private static Class<?> eventType(Class<?> cls) {
            for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
                for (Type t : c.getGenericInterfaces()) {
                    if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == EventHandler.class) {
                        Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                        if (arg instanceof Class) return (Class<?>) arg;
                        if (arg instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) arg).getRawType();
                    }
                }
            }
            return Object.class;
        }
    }
}
