/*
 * Returns five fixed palette colours in turn, from white to dark blue, and wraps after the last
 * one. The index is static, so all callers share one sequence.
 */
package com.larvalabs.photowall;

import android.graphics.Color;

public class FacebookColors {

    // Facebook palette colours, handed out in turn
    static final int[] colors =
            {Color.argb(255, 255, 255, 255), Color.argb(255, 216, 223, 234), Color.argb(255, 175, 189, 212),
                    Color.argb(255, 109, 132, 180), Color.argb(255, 59, 89, 152),};

    private static int colorIndex = 0;

    static int getRandomColor() {
        int color = colors[colorIndex];
        colorIndex = ++colorIndex % colors.length;
        return color;
    }
}
