/*
 * Stand-in for the phone's toasts, as a phone gives them to an app that targets SDK 29: a toast
 * made from text carries its own view, a LinearLayout with the text in android.R.id.message, which
 * Util.showToast styles. Robolectric's own toast has no view. Named in robolectric.properties.
 */
package com.sydalix.standin;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@Implements(Toast.class)
public class ShadowPhoneToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        layout.addView(message);
        toast.setView(layout);
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }

    @Implementation
    @Override
    protected void setText(CharSequence text) {
        super.setText(text);
        if (getView() != null) {
            ((TextView) getView().findViewById(android.R.id.message)).setText(text);
        }
    }
}
