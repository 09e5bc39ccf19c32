package com.valretro.common.activity;

public interface PermissionListener {
    /** All asked permissions are granted. */
    void onPermissionSuccess();

    /** Some asked permission was refused; does nothing unless overridden. */
    default void onPermissionFail() {
    }
}
