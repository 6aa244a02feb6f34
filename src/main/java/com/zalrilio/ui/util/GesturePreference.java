/*
 * Preference row drawn with a fixed layout and a title, carrying one payload that depends on the
 * constructor used: an arbitrary value, an Intent, or a Runnable. The class only stores the
 * Runnable and never runs it; the code that reads getAction decides when to call it.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.zalrilio.ProiTrader.R;

public class GesturePreference extends Preference {
    
    private Object value;
    private Runnable action;
    
    public GesturePreference(Context context, CharSequence title, Object value) {
        super(context);
        setupView(title);
        setValue(value);
    }

    public GesturePreference(Context context, CharSequence title, Intent intent) {
        super(context);
        setupView(title);
        setIntent(intent);
    }
    
    public GesturePreference(Context context, CharSequence title, Runnable runnable) {
        super(context);
        setupView(title);
        setAction(runnable);
    }
    
    private void setupView(CharSequence title) {
        // Every constructor shares this layout, so each row built from this class looks the same.
        setLayoutResource(R.layout.ges_preference_item);
        setTitle(title);
    }
    
    public Object getValue() {
        return this.value;
    }
    
    public Runnable getAction() {
        return this.action;
    }
    
    public void setValue(Object value) {
        this.value = value;
    }
    
    public void setAction(Runnable action) {
        this.action = action;
    }
}
