package com.ralretia.gd145.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralretia.gd145.R;

/**
 * Animations the flight screen uses.
 */
public class AnimUtil {
    private static AnimUtil instance;
    private Context context;

    /**
     * Animations are loaded through the application of the context given last.
     */
    public static synchronized AnimUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AnimUtil();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * A new blink (fade out and back, repeating until cleared) for the red recording dot.
     */
    public Animation getRecordAnim() {
        return AnimationUtils.loadAnimation(context, R.anim.record_blink);
    }
}
