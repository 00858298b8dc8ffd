package com.wellebex.khylib.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The loading view shown over the whole page while it loads: a spinner and a line of text,
 * centred in the given width and height (pixels).
 */
public class LLoading extends LinearLayout {

    public LLoading(Context context, int width, int height) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        setMinimumWidth(width);
        setMinimumHeight(height);
        addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中...");
        text.setTextColor(Color.DKGRAY);
        addView(text);
    }
}
