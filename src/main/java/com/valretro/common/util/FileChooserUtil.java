package com.valretro.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/** Lets the user pick a file; CommonBaseActivity.onActivityResult hands the answer back here. */
public class FileChooserUtil {

    public static final int REQUEST_CODE = 0x4643;

    private static OnFileChooseListener pending;

    public interface OnFileChooseListener {
        /** @param name display name, size in bytes (-1 when unknown) */
        void onChoose(Uri uri, String name, long size);

        void onCancel();
    }

    public static void chooseFile(Activity activity, OnFileChooseListener listener) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        pending = listener;
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            pending = null;
            listener.onCancel();
        }
    }

    /** Answers the pending chooser from an activity result; other request codes are ignored. */
    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) return;
        OnFileChooseListener listener = pending;
        pending = null;
        Uri uri = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            listener.onCancel();
            return;
        }
        String name = uri.getLastPathSegment();
        long size = -1;
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int iName = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int iSize = c.getColumnIndex(OpenableColumns.SIZE);
                if (iName >= 0 && !c.isNull(iName)) name = c.getString(iName);
                if (iSize >= 0 && !c.isNull(iSize)) size = c.getLong(iSize);
            }
        }
        listener.onChoose(uri, name, size);
    }
}
