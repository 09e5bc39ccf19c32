package com.valretro.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Dialogs shown on the caller's Activity. */
public class DialogUtil {

    public interface OnAlertListener {
        void onDismiss();
    }

    public interface OnConfirmListener {
        /** @param ok true for the right (OK) button, false for the left (cancel) one */
        void onConfirm(boolean ok);
    }

    public interface OnListSelectListener {
        void onSelect(int index, String text);
    }

    public interface OnInputListener {
        void onInput(String text);
    }

    public interface OnDateSelectedListener {
        void onSelected(String text, long timestamp);
    }

    /** A dialog (not yet shown) holding the layout along the bottom, full width. */
    public static Dialog createBottomDialog(Activity activity, int layout) {
        Dialog dialog = createDialog(activity, layout);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /** A dialog (not yet shown) holding the layout in the centre. */
    public static Dialog createCenterDialog(Activity activity, int layout) {
        Dialog dialog = createDialog(activity, layout);
        dialog.getWindow().setGravity(Gravity.CENTER);
        return dialog;
    }

    private static Dialog createDialog(Activity activity, int layout) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    /** A spinner with the text (not yet shown); the listener (may be null) hears a cancel. */
    public static Dialog createLoading(Activity activity, String text, boolean cancelable, DialogInterface.OnCancelListener listener) {
        int pad = PixUtil.dip2px(activity, 16);
        LinearLayout box = new LinearLayout(activity);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        box.addView(new ProgressBar(activity));
        TextView label = new TextView(activity);
        label.setText(text);
        label.setPadding(pad, 0, 0, 0);
        box.addView(label);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(listener);
        return dialog;
    }

    public static void alert(Context context, String msg, OnAlertListener listener) {
        alert(context, msg, null, listener);
    }

    /** Shows msg with one button (OK when buttonText is null); listener (may be null) hears the dismiss. */
    public static void alert(Context context, String msg, String buttonText, final OnAlertListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(buttonText == null ? context.getString(android.R.string.ok) : buttonText, null)
                .create();
        if (listener != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    listener.onDismiss();
                }
            });
        }
        dialog.show();
    }

    public static void confirm(Activity activity, String msg, OnConfirmListener listener) {
        confirm(activity, msg, activity.getString(android.R.string.cancel), activity.getString(android.R.string.ok), listener);
    }

    /** Asks msg; the left button answers false, the right one true. It cannot be dismissed otherwise. */
    public static void confirm(Activity activity, String msg, String leftText, String rightText, final OnConfirmListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(leftText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onConfirm(false);
                    }
                })
                .setPositiveButton(rightText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onConfirm(true);
                    }
                })
                .show();
    }

    public static void list(Activity activity, String[] items, OnListSelectListener listener) {
        list(activity, null, items, listener);
    }

    /** A list of items under the title (none when null); a tap reports its index and text. */
    public static void list(Activity activity, String title, final String[] items, final OnListSelectListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onSelect(which, items[which]);
                    }
                })
                .show();
    }

    public static void input(Activity activity, String title, String defaultText, OnInputListener listener) {
        input(activity, title, defaultText, null, null, listener);
    }

    /**
     * A text box under msg, filled with defaultText; the button reports the text.
     * @param type "number", "password", "tel" or "email"; anything else is plain text
     * @param buttonText the button's text, OK when null
     */
    public static void input(Activity activity, String msg, String defaultText, String type, String buttonText, final OnInputListener listener) {
        final EditText edit = new EditText(activity);
        edit.setText(defaultText);
        if ("number".equals(type)) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if ("password".equals(type)) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if ("tel".equals(type)) {
            edit.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if ("email".equals(type)) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        new AlertDialog.Builder(activity)
                .setTitle(msg)
                .setView(edit)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(buttonText == null ? activity.getString(android.R.string.ok) : buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onInput(edit.getText().toString());
                    }
                })
                .show();
    }

    /**
     * Lets the user pick a month or a date.
     * @param mode fields as bits: 1 year, 2 month, 4 day; 3 picks a month, 7 a date
     * @param format SimpleDateFormat pattern of the reported text ("yyyy-MM" / "yyyy-MM-dd" when null)
     * @param time the time shown first in millis, 0 for now
     */
    public static void datepicker(Activity activity, int mode, String format, long time, final OnDateSelectedListener listener) {
        Calendar now = Calendar.getInstance();
        if (time > 0) now.setTimeInMillis(time);
        final boolean withDay = (mode & 4) != 0;
        final String pattern = StringUtil.isEmpty(format) ? (withDay ? "yyyy-MM-dd" : "yyyy-MM") : format;
        LinearLayout box = new LinearLayout(activity);
        box.setGravity(Gravity.CENTER);
        final NumberPicker year = numberPicker(box, 1900, 2100, now.get(Calendar.YEAR));
        final NumberPicker month = numberPicker(box, 1, 12, now.get(Calendar.MONTH) + 1);
        final NumberPicker day = withDay ? numberPicker(box, 1, now.getActualMaximum(Calendar.DAY_OF_MONTH), now.get(Calendar.DAY_OF_MONTH)) : null;
        if (withDay) {
            NumberPicker.OnValueChangeListener fitDays = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    day.setMaxValue(selected(year, month, null).getActualMaximum(Calendar.DAY_OF_MONTH));
                }
            };
            year.setOnValueChangedListener(fitDays);
            month.setOnValueChangedListener(fitDays);
        }
        new AlertDialog.Builder(activity)
                .setView(box)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Calendar c = selected(year, month, day);
                        listener.onSelected(new SimpleDateFormat(pattern, Locale.US).format(c.getTime()), c.getTimeInMillis());
                    }
                })
                .show();
    }

    private static NumberPicker numberPicker(LinearLayout box, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(box.getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        box.addView(picker);
        return picker;
    }

    /** Midnight of the picked day (the 1st when there is no day picker). */
    private static Calendar selected(NumberPicker year, NumberPicker month, NumberPicker day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year.getValue(), month.getValue() - 1, day == null ? 1 : day.getValue());
        return c;
    }
}
