package com.calretor.arisankita;

import android.content.Context;
import android.view.View;

public class Utils {

    /**
     * Shows the progress view in place of the content view, or the other way round. Fragments
     * call it before their views exist, so either view may be null.
     */
    public static void showProgress(Context context, View progress, View content, boolean show) {
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (content != null) {
            content.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
