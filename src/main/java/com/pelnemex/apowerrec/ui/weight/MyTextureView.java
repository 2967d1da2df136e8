/*
 * TextureView that behaves like the platform class but logs each dispatchDraw and onLayout call
 * under the "MyTextureView" tag. Its four constructors pass their arguments straight through.
 */
package com.pelnemex.apowerrec.ui.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

public class MyTextureView extends TextureView {
    public MyTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextureView(Context context) {
        super(context);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        Log.i("MyTextureView", "dispatchDraw");
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Values are joined without separators: a layout with changed true and bounds 0, 0, 1080,
        // 1920 logs "onLayout changed:trueleft:0top:0right:1080bottom:1920".
        Log.i("MyTextureView", "onLayout changed:" + changed + "left:" + left + "top:" + top + "right:" + right + "bottom:" + bottom);
        super.onLayout(changed, left, top, right, bottom);
    }
}
