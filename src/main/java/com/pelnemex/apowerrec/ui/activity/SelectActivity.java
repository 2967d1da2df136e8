/*
 * Screen where the delegate lists apps to choose from. Back finishes it, and every onPause saves
 * the delegate's selected packages as the protect list, so leaving by any route keeps the choice.
 */
package com.pelnemex.apowerrec.ui.activity;

import android.util.Log;
import android.view.View;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.ui.view.AppSelectDelegate;
import com.pelnemex.mvpframe.base.Callback;

public class SelectActivity extends BaseActivity<AppSelectDelegate> {

    @Override
    protected Class<AppSelectDelegate> getDelegateClass() {
        return AppSelectDelegate.class;
    }

    @Override
    protected void onPostSetup() {
        super.onPostSetup();
        delegate.setCallback(clickListener);
    }

    private Callback<View> clickListener = new Callback<View>() {
        @Override
        public void accept(View view) {
            if (view.getId() == R.id.iv_back) {
                finish();
            }
        }
    };

    @Override
    protected void onPause() {
        // This runs on every pause, not only on finish, so sending the app to the background also
        // saves the current picks.
        SettingManager.getInstance().setProtectList(delegate.getSelectedPackages());
        Log.d("SelectActivity", "onPause: size=" + SettingManager.getInstance().getProtectList().size());
        super.onPause();
    }

}
