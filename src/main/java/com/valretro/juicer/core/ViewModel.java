/*
 * Inflates a layout once and binds clicks to model methods named in view tags. The constructor
 * keeps the inflated root, and getView looks views up inside it. setClickModel walks the whole
 * tree, resolves each click:method tag to a public method that takes a View, and sets a listener
 * that invokes that method reflectively.
 */
package com.valretro.juicer.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Inflates a layout and wires its {@code click:method} tags to a model (see the package Javadoc).
 */
public class ViewModel {
    private static final String CLICK = "click:";
    private final View rootView;

    public ViewModel(Context context, int layout) {
        rootView = LayoutInflater.from(context).inflate(layout, null);
    }

    public View getRootView() {
        return rootView;
    }

    public View getView(int id) {
        return rootView.findViewById(id);
    }

    public <T extends View> T getView(int id, Class<T> clazz) {
        // A missing id gives null, which cast passes through; a view of another type throws
        // ClassCastException.
        return clazz.cast(rootView.findViewById(id));
    }

    /**
     * Every view in the tree tagged {@code click:method} calls model.method(View) when clicked. An
     * exception thrown by the method reaches the caller of the click.
     */
    public void setClickModel(Object model) {
        wire(rootView, model);
    }

    private void wire(View view, final Object model) {
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).startsWith(CLICK)) {
            final Method method;
            try {
                // The lookup happens once, at wiring time, so a tag naming a missing or non-public
                // method fails inside setClickModel rather than on the click.
                method = model.getClass().getMethod(((String) tag).substring(CLICK.length()), View.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        method.invoke(model, v);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper so the click's caller sees the method's
                        // own exception; only checked exceptions get wrapped in RuntimeException.
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        // The walk continues below a tagged view, so tagged children inside it get their own
        // listeners.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                wire(group.getChildAt(i), model);
            }
        }
    }
}
