package com.valretro.common.activity;

/** Hears EventBus events of type T while its CommonBaseActivity lives (addEventHandler). */
public interface EventHandler<T> {
    void onEventPost(T event);
}
