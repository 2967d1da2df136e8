/*
 * Screen for automatic recording of chosen apps. It links to the system accessibility settings,
 * opens SelectActivity to add apps, and reloads the chosen apps on a pool thread at every resume.
 * Because of that reload, changes made in SelectActivity show on return.
 */
package com.pelnemex.apowerrec.ui.activity;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.common.thread.ThreadPoolManager;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.ui.view.IntelliRecordDelegate;
import com.pelnemex.apowerrec.util.PermissionChecker;
import com.pelnemex.mvpframe.base.Callback;

public class IntelliRecordActivity extends BaseActivity<IntelliRecordDelegate> {
    Callback<View> clickListener = new Callback<View>() {
        @Override
        public void accept(View view) {
            switch (view.getId()) {
                case R.id.tv_permission_setting:
                    // Opens the system accessibility settings, where the accessibility service can
                    // be switched on.
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(intent);
                    break;

                case R.id.iv_add_app:
                    // Without the accessibility service the toast only warns, and SelectActivity
                    // still opens.
                    if (!PermissionChecker.isAccessibilityServiceEnabled(IntelliRecordActivity.this)) {
                        Toast.makeText(IntelliRecordActivity.this, R.string.toast_permission_tip, Toast.LENGTH_SHORT).show();
                    }
                    startActivity(new Intent(IntelliRecordActivity.this, SelectActivity.class));
                    break;

                case R.id.iv_back:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected Class<IntelliRecordDelegate> getDelegateClass() {
        return IntelliRecordDelegate.class;
    }

    @Override
    protected void onPostSetup() {
        super.onPostSetup();
        delegate.setCallback(clickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loadSelectedApps runs on the shared pool rather than the main thread, after
        // super.onResume has done BaseActivity's grant checks.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                delegate.loadSelectedApps();
            }
        });
    }
}
