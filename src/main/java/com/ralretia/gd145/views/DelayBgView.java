package com.ralretia.gd145.views;

import android.content.Context;
import android.view.View;

/**
 * Plain view; MainActivity only declares a field of this type.
 */
public class DelayBgView extends View {

    public DelayBgView(Context context) {
        super(context);
    }
}
