/*
 * A RelativeLayout that stacks an icon image filling it under a centred white text label.
 * applyType maps an integer type to an icon, and for some types it also sets or clears the text or
 * shrinks the icon. setScale resizes the icon and the text, and setAlpha fades each part
 * separately. After every layout pass, the registered LayoutListener is told. release empties and
 * detaches both children, and the view cannot be used after that.
 */
package com.pelnemex.apowerrec.ui.fab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.util.DisplayUtils;

public class FabImageView extends RelativeLayout {
    private final int viewId = 4548489;
    private ImageView iconView;
    private TextView textView;
    /**
     * The full icon size, read from resources. It is used when the scale returns to 1.0, and as
     * the base size while the icon still matches its parent.
     */
    private int bigWidth;
    private int bigHeight;
    private int smallSize;
    /**
     * The last applied type code. It starts at 0, so applyType(0) on a new view changes nothing.
     */
    private int type;

    public FabImageView(Context context) {
        super(context);
        initViews(context);
    }

    public FabImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FabImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    public void setAlpha(float alpha) {
        // Fades the background drawable, the icon image and the text directly, so each part's own
        // alpha follows the view's; the view itself is not faded again on top of them. The alpha
        // range 0..1 maps to 0..255, e.g. 0.5 becomes 127.
        Drawable drawable = getBackground();
        int alphaValue = (int) (255 * alpha);
        if (drawable != null) {
            drawable.setAlpha(alphaValue);
        }
        if (iconView != null) {
            iconView.setImageAlpha(alphaValue);
        }
        if (textView != null) {
            textView.setAlpha(alpha);
        }
    }

    /**
     * The current scale factor; 1.0 means the icon is at its big size.
     */
    float scale = 1.0f;

    public void setScale(float scale) {
        // Repeating the current scale does nothing. Other factors multiply the icon's current
        // size (the big size while the icon still fills the layout), so scaling twice by 0.5 ends
        // at a quarter. Only 1.0 restores the full big size.
        if (scale == this.scale) {
            return;
        }
        this.scale = scale;
        if (scale == 1.0f) {
            LayoutParams params = (LayoutParams) iconView.getLayoutParams();
            params.width = bigWidth;
            params.height = bigHeight;
            // Adding the centre rule again keeps the fixed-size icon in the middle instead of in
            // the top-left corner.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            iconView.setLayoutParams(params);
        } else if (iconView == null) {
            return;
        } else {
            LayoutParams params = (LayoutParams) iconView.getLayoutParams();
            // Negative layout sizes are MATCH_PARENT or WRAP_CONTENT, so the big size is used in
            // their place; for example, a bigWidth of 200 at scale 0.5 gives 100.
            params.width = (int) ((params.width < 0 ? bigWidth : params.width) * scale);
            params.height = (int) ((params.height < 0 ? bigHeight : params.height) * scale);
            iconView.setLayoutParams(params);
        }
        // The text size always starts from the base dimension, so it does not compound like the
        // icon does: after 0.5 and then 0.8, the icon is at 0.4 of its big size but the text is at
        // 0.8 of its base size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.fab_imgV_textSize) * scale);
    }

    /**
     * Each constructor calls this before any setter runs, so later methods can rely on iconView
     * and textView until release. The icon is added first, so the text is drawn above it.
     */
    private void initViews(Context context) {
        iconView = new ImageView(context);
        iconView.setId(viewId);
        textView = new TextView(context);
        smallSize = getResources().getDimensionPixelSize(R.dimen.fab_imgV_small);
        bigHeight = getResources().getDimensionPixelSize(R.dimen.fab_imgV_bigH);
        bigWidth = getResources().getDimensionPixelSize(R.dimen.fab_imgV_bigW);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textView.setLayoutParams(params);
        textView.setTextColor(context.getResources().getColor(R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.fab_imgV_textSize));
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(textView);
    }

    /**
     * Clears the image and the text, detaches both children and sets their fields to null.
     * setText, getText, applyType and setScale must not be called after this.
     */
    public void release() {
        iconView.setImageBitmap(null);
        textView.setText("");
        removeAllViews();
        textView = null;
        iconView = null;
    }

    public void setType(int type) {
        applyType(type);
    }

    public int getType() {
        return this.type;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public String getText() {
        return textView.getText().toString();
    }

    /**
     * Passing the current type returns early, so the icon and text are not reset. Codes that have
     * no case are still stored but leave the icon unchanged. Only 8 and 9 clear the text and only
     * 16 writes 00:00; every other case keeps whatever text was already set.
     */
    public void applyType(int type) {
        if (this.type == type) {
            return;
        }
        this.type = type;
        switch (type) {
            // Types 2 and 3 show the same icon.
            case 2: {
                iconView.setImageResource(R.mipmap.fab_record_camera);
                break;
            }
            case 3: {
                iconView.setImageResource(R.mipmap.fab_record_camera);
                break;
            }
            case 9: {
                //开始
                iconView.setImageResource(R.mipmap.fab_record_start);
                textView.setText("");
            }
            break;
            case 8: {
                //停止
                iconView.setImageResource(R.mipmap.fab_recording_stop);
                textView.setText("");
            }
            break;
            case 7: {
                //暂停
                iconView.setImageResource(R.mipmap.fab_recording_pause);
            }
            break;
            case 5:
            case 6: {
                //继续
                iconView.setImageResource(R.mipmap.fab_recording_resume);
            }
            break;
            case 4: {
                iconView.setImageResource(R.mipmap.fab_recording_hide);
            }
            break;
            case 16: {
                //录制中
                iconView.setImageResource(R.mipmap.fab_recording_menu);
                textView.setText("00:00");
            }
            break;
            case 17: {
                iconView.setImageResource(R.mipmap.fab_recording_hide);
            }
            break;
            case 19: {
                iconView.setImageResource(R.mipmap.fab_shot);
                // Shrinks the icon to a 32 dp square (for example, 96 px at a density of 3) and
                // adds a background. The smaller size stays for later types, because no other case
                // sets the size back.
                ViewGroup.LayoutParams lp = iconView.getLayoutParams();
                lp.height = DisplayUtils.dip2px(GlobalApplication.getAppContext(), 32);
                lp.width = lp.height;
                iconView.setLayoutParams(lp);
                iconView.setBackgroundResource(R.drawable.bg_shot_fab);
            }
            break;
            case 21: {
                iconView.setImageResource(R.mipmap.fab_intelli);
                // The same 32 dp square as type 19, but without the background.
                ViewGroup.LayoutParams lp = iconView.getLayoutParams();
                lp.height = DisplayUtils.dip2px(GlobalApplication.getAppContext(), 32);
                lp.width = lp.height;
                iconView.setLayoutParams(lp);
            }
            break;
        }
    }

    LayoutListener layoutListener;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs after super has laid out the children, so the listener sees their final positions.
        // It fires on every layout pass, whether or not anything changed.
        super.onLayout(changed, l, t, r, b);
        Log.d("FabImageView", "onLayout");
        if (layoutListener != null) {
            layoutListener.onLayoutDone();
        }
    }

    /**
     * Only one listener is kept, so setting a new one replaces the old one.
     */
    public void setLayoutListener(LayoutListener l) {
        this.layoutListener = l;
    }

    public void clearLayoutListener() {
        this.layoutListener = null;
    }

    public interface LayoutListener {
        void onLayoutDone();
    }
}
