/*
 * Reacts to system trim-memory callbacks by level. The running levels and the background level are
 * only logged. MODERATE and COMPLETE, sent when the process sits in the background list the system
 * kills from, post two EventBus events, but only while a recording is active, paused or in
 * screensaver state.
 */
package com.pelnemex.apowerrec.util;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.model.Counter;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordServiceManager;

import org.greenrobot.eventbus.EventBus;

public class TrimMemoryUtil {
    public static void onTrimMemory(int level){
        Logger.log("TrimMemoryUtil","doLowLevel:"+level);
            switch (level) {
                case TRIM_MEMORY_RUNNING_MODERATE:
                case TRIM_MEMORY_RUNNING_LOW:
                case TRIM_MEMORY_RUNNING_CRITICAL:
                case TRIM_MEMORY_BACKGROUND:
                    break;
                case TRIM_MEMORY_MODERATE:
                    postRecordEvents();
                    break;

               case TRIM_MEMORY_COMPLETE:
                   postRecordEvents();
                    break;
                default:
                    break;
            }
    }

    private static void postRecordEvents(){
        if(RecordServiceManager.getInstance().getRecordState() == RecordState.RECORDING || RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED ||RecordServiceManager.getInstance().getRecordState() == RecordState.SCREENSAVER){
            // Posting runs on a new thread, so subscribers using EventBus's POSTING mode run there
            // instead of inside the trim callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Counter event = new Counter();
                    // The Counter is posted before the ResultEvent; subscribers react to the count
                    // and code values set here.
                    event.count = 9;
                    EventBus.getDefault().post(event);

                    ResultEvent event2 = new ResultEvent();

                    event2.code = 68;
                    EventBus.getDefault().post(event2);
                }
            }).start();
        }
    }
}
