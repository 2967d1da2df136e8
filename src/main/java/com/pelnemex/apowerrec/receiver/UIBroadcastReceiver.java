/*
 * Turns the app's own broadcast actions into EventBus posts: each matched action becomes a
 * ResultEvent code or a Counter on the default bus. The floating-window service registers this
 * receiver and subscribes to those events. An action that is missing or unmatched posts nothing.
 */
package com.pelnemex.apowerrec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.model.Counter;
import com.pelnemex.apowerrec.model.ProjectionSession;
import com.pelnemex.apowerrec.model.ResultEvent;

import org.greenrobot.eventbus.EventBus;

public class UIBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ResultEvent resultEvent = new ResultEvent();
        Counter counter = new Counter();

        // A null or empty action returns before any post, and the two objects built above are
        // discarded.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action){
            case "pelnemex_rec_notify_screen_record":
                Log.d("UIBroadcastReceiver", "onReceive: notify_screen_record");
                resultEvent.code = -3;
                // The first ProjectionSession argument stays null; only the save_path extra is
                // carried, and the service keeps it as the recording file path.
                resultEvent.data = new ProjectionSession(null, intent.getStringExtra("save_path"));
                EventBus.getDefault().post(resultEvent);
                break;
            case "pelnemex_rec_screen_set_listener":
                Log.d("UIBroadcastReceiver", "onReceive: screen_set_listener");
                counter.count = 259;
                EventBus.getDefault().post(counter);
                break;
            case "pelnemex_rec_screen_have_no_memory":
                resultEvent.code = 68;
                EventBus.getDefault().post(resultEvent);
                break;
            case "pelnemex_rec_screen_power_fail":
                resultEvent.code = 53;
                EventBus.getDefault().post(resultEvent);
                break;
            case "pelnemex_rec_record_service_recovery":
                Logger.d("UIBroadcastReceiver" ,"ACTION_RECORD_SERVICE_RECOVERY");

                // Three separate events are posted in the fixed order 35, 17, 9. The service
                // reacts to 9 by leaving foreground, resetting its timer and showing the waiting
                // notification.
                ResultEvent resultEvent1 = new ResultEvent();
                resultEvent1.code = 35;
                EventBus.getDefault().post(resultEvent1);

                ResultEvent resultEvent2 = new ResultEvent();
                resultEvent2.code = 17;
                EventBus.getDefault().post(resultEvent2);

                ResultEvent resultEvent3 = new ResultEvent();
                resultEvent3.code = 9;
                EventBus.getDefault().post(resultEvent3);

                break;
            default:
                break;
        }

    }
}
