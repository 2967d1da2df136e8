/*
 * Image view that recycles the bitmap it last received through setImageBitmap before showing the
 * new one.
 */
package com.pelnemex.apowerrec.ui.weight;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ChangeImageView extends AppCompatImageView {
    Bitmap bitmap;

    public ChangeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChangeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangeImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Detaches the current bitmap first, so the view stops drawing it before it is recycled.
        super.setImageBitmap(null);
        if (bitmap != null && !bitmap.isRecycled()) {
            // A bitmap passed in earlier is recycled here, so the caller must not draw it after
            // replacing it.
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = bm;
        super.setImageBitmap(bitmap);

    }
}
