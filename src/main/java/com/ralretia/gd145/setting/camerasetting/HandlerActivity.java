/*
 * Base activity that keeps the most recently created instance in a static field so getContext can
 * hand it out. It also tracks whether the activity sits between onPause and onResume.
 */
package com.ralretia.gd145.setting.camerasetting;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

public abstract class HandlerActivity extends Activity {
    /**
     * Shared by every subclass: onCreate sets it to the new instance and onDestroy sets it to
     * null, so getContext returns null after any subclass is destroyed.
     */
    protected static HandlerActivity mSingleton = null;
    private boolean isPause = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSingleton = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }

    public boolean isPause() {
        return isPause;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }

    public static Context getContext() {
        return mSingleton;
    }

    /**
     * Determine whether it is horizontal screen
     *
     * @return is horizontal
     */
    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
