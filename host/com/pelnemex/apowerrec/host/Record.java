package com.pelnemex.apowerrec.host;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.recordmodule.recorder.VideoEncoderService;
import com.pelnemex.recordmodule.service.RecordService;
import com.pelnemex.recordmodule.service.RecordServiceManager;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android side of a screen recording. Robolectric hosts one process and creates no service
 * by itself, so this plays the system: it starts the ':recordService' process the manifest
 * declares for RecordService when the app binds it (a second GlobalApplication, created while
 * the activity manager names that process for this pid, as Android does) and hands the app's
 * connection the service's binder across that boundary (a binder with no local interface, so
 * every call goes through a Parcel); it creates, starts, stops and destroys the services the
 * app starts; and it is the device: storage, microphone, codecs, the screen the encoder sees and
 * the media scanner.
 */
public class Record {

    public static final String PROCESS = "com.pelnemex.apowerrec:recordService";

    /** What the microphone hears; each read gives these bytes over and over. */
    public static final byte[] MIC = "MIC-PCM.".getBytes(StandardCharsets.US_ASCII);

    /** What the screen shows; each frame the display hands the encoder is these bytes. */
    public static final byte[] SCREEN = "SCREEN-FRAME....".getBytes(StandardCharsets.US_ASCII);

    /** The format the app configured the video encoder with, once it did. */
    public static volatile MediaFormat videoFormat;

    private static final Remote remote = new Remote();
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static boolean processStarted;
    private static int startId;

    /**
     * The device: free storage on the external volume, a working microphone and encoders for
     * AVC video and AAC audio; Android's binding of RecordService. Called once per run, before
     * the app starts.
     */
    public static void device(long freeBytes) throws IOException {
        // Statics are emptied first, before anything of the new run can register in them.
        freshProcess();
        running.clear();
        processStarted = false;
        // Drops the service bound in the last run, so the next call through the binder starts a
        // new record process and service.
        remote.bind(null, null);
        Scanner.reset();
        File volume = Host.mountStorage();
        // Whole blocks only, with the remainder below a block dropped. freeBytes of 8 blocks gives
        // 8 free, 8 available and 16 in all.
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(volume, blocks * 2, blocks, blocks);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = MIC[i % MIC.length];
                }
                // 16-bit mono at 44.1 kHz: the microphone delivers this much in this time.
                sleep(sizeInBytes * 1000L / 88200);
                return sizeInBytes;
            }
        });
        videoFormat = null;
        // Both encoders copy their input unchanged, so what the muxer writes is the MIC and SCREEN
        // bytes.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // Input and output buffers of 8192 bytes each.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        // Set on the codec's thread and read by the test thread, which is why the
                        // field is volatile.
                        videoFormat = format;
                    }
                }));
        Application app = Host.app();
        Intent bind = new Intent(app, RecordService.class);
        // The app's connection gets remote, not the service's own binder. The service is made only
        // when a call first goes through it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), remote);
        // Android calls onServiceDisconnected only when the service's process goes away.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Robolectric keeps the classes' static state from one test to the next in one JVM, where
     * Android starts each run in a new process: what the app keeps in statics across its
     * lifetime and would find empty in a new process is emptied here (the default EventBus with
     * its subscribers, and the proxy to a record process of the run before).
     */
    private static void freshProcess() {
        // These fields are set by name. With defaultInstance null, the next EventBus.getDefault()
        // builds a new bus with no subscribers.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setField(RecordServiceManager.getInstance(), "remoteService", null);
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        // The map is keyed by each controller's service class, which is what makes this cast hold.
        return controller == null ? null : (T) controller.get();
    }

    /** Ends the services still running, as Android does when the app's process goes away. */
    public static void end() {
        // Services are destroyed in the order they were started.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        processStarted = false;
    }

    /**
     * One pass of the system: starts what the app started or bound (the record process first,
     * when RecordService is bound), stops what it stopped, and ends the IntentServices that
     * stopped themselves.
     */
    public static void system() {
        Application app = Host.app();
        Intent intent;
        // Starts come before stops, so a service started and stopped between two passes is
        // created, started and then destroyed in one pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            destroy(intent.getComponent());
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
            // Robolectric does not destroy a service that called stopSelf; this pass does.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                destroy(new ComponentName(app, controller.get().getClass()));
            }
        }
        Host.idle();
    }

    /**
     * Lets the app run, as the system above, until the condition holds; false when it did not
     * within the time. Real threads (encoders, timers, the record handler) run meanwhile, and
     * the main looper's clock follows the wall clock.
     */
    public static boolean until(BooleanSupplier condition, long timeoutMillis) {
        // Each round sleeps 20 ms of real time and advances the looper 20 ms, so looper time keeps
        // pace with the wall clock. A condition that already holds returns after one system pass.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            system();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
            Host.advance(20);
        }
    }

    /** Runs the app for that long, as {@link #until}. */
    public static void run(long millis) {
        until(() -> false, millis);
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = running.get(type);
        // Starting a service that is already running only sends it another startCommand. It is not
        // created again.
        if (controller == null) {
            // The record process's Application is created once, before the first RecordService,
            // until end() or a new run.
            if (type == RecordService.class && !processStarted) {
                startRecordProcess();
            }
            controller = Robolectric.buildService(type, intent);
            running.put(type, controller);
            if (type == RecordService.class) {
                // bindService: the connection gets the binder onBind returns once it is created.
                remote.bind(controller.get(), intent);
            }
            controller.create();
            if (type == VideoEncoderService.class) {
                new Screen((VideoEncoderService) controller.get()).start();
            }
        }
        // RecordService is only bound, so it gets no onStartCommand. startId is shared by all
        // services and never reset.
        if (type != RecordService.class) {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static void destroy(ComponentName component) {
        for (Class<?> type : new ArrayList<>(running.keySet())) {
            if (type.getName().equals(component.getClassName())) {
                // Every running service whose class has that name is destroyed.
                running.remove(type).destroy();
            }
        }
    }

    /**
     * Android starts the process the manifest names for the service before creating it: the
     * process creates its Application, whose onCreate sees that process's name.
     */
    private static void startRecordProcess() {
        Application app = Host.app();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A copy, so the list can be put back afterwards.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = new ArrayList<>(am.getRunningAppProcesses());
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                PROCESS, android.os.Process.myPid(), new String[]{app.getPackageName()});
        // Only the record process is listed while its Application is created, so onCreate sees
        // that process's name for this pid.
        shadowOf(am).setProcesses(Collections.singletonList(info));
        try {
            GlobalApplication recordProcess = new GlobalApplication();
            // The record process's Application is attached to the main app's base context.
            ReflectionHelpers.callInstanceMethod(android.app.Application.class, recordProcess, "attach",
                    ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
            recordProcess.onCreate();
        } finally {
            // Restored even if onCreate throws, so the main process keeps its own name.
            shadowOf(am).setProcesses(appProcesses);
        }
        processStarted = true;
    }

    /**
     * RecordService's binder as another process sees it: no local interface, so the app's side
     * makes a proxy and each call is marshalled into a Parcel and handed over by transact.
     */
    static class Remote extends Binder {
        private Service service;
        private Intent intent;
        private IBinder target;

        synchronized void bind(Service service, Intent intent) {
            this.service = service;
            this.intent = intent;
            target = null;
        }

        private synchronized IBinder target() {
            // onBind runs once per bind, and the result is kept until bind is called again.
            if (target == null && service != null) {
                target = service.onBind(intent);
            }
            return target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // With no local interface, the stub's asInterface hands the app a proxy that marshals
            // each call.
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (service == null) {
                // Android creates a service bound with BIND_AUTO_CREATE, its process first, before
                // it hands the connection over; Robolectric hands it over at once, so the first
                // call through it has the system do that now.
                start(new Intent(Host.app(), RecordService.class));
            }
            IBinder binder = target();
            if (binder == null) {
                throw new RemoteException("the record process is not running");
            }
            return binder.transact(code, data, reply, flags);
        }
    }

    /**
     * The display the projection mirrors: while the video encoder runs, it draws a frame into
     * the encoder's input about 30 times a second. (Robolectric's codec has no input surface, so
     * the frames go into its input buffers.)
     */
    static class Screen extends Thread {
        private final VideoEncoderService service;

        Screen(VideoEncoderService service) {
            super("host-screen");
            setDaemon(true);
            this.service = service;
        }

        @Override
        public void run() {
            MediaCodec codec = null;
            // Polls every 5 ms, for up to 10 s, until the service has set mEncoder. If it never
            // does, codec stays null and no frames are drawn.
            long deadline = System.currentTimeMillis() + 10000;
            while (codec == null && System.currentTimeMillis() < deadline) {
                codec = ReflectionHelpers.getField(service, "mEncoder");
                Record.sleep(5);
            }
            int frame = 0;
            try {
                // Stops once the service replaces or clears mEncoder, compared by identity.
                while (ReflectionHelpers.getField(service, "mEncoder") == codec && codec != null) {
                    // Waits up to 10 ms (10000 µs) for a free input buffer.
                    int index = codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        buffer.put(SCREEN);
                        // Frames 0, 30, 60 and so on are key frames, about one a second at this
                        // rate.
                        int flags = frame % 30 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                        // The presentation time is in microseconds, from nanoTime / 1000.
                        codec.queueInputBuffer(index, 0, SCREEN.length, System.nanoTime() / 1000, flags);
                        frame++;
                    }
                    // 33 ms between frames gives about 30 a second, less the time spent waiting
                    // for a buffer.
                    Record.sleep(33);
                }
            } catch (RuntimeException released) {
                // the encoder was stopped and released: the display is gone with it
            }
        }
    }

    /**
     * The system's media scanner: it indexes each file it is asked to and then tells the caller,
     * on its own thread, with the file's content Uri (none for a file that is gone: its row
     * leaves the media store). The paths it was asked to scan are kept, in order. The duration it
     * indexes for a recording is the one the media framework reads from the file: the last
     * presentation time the app wrote into it ({@link Muxer}). Tests that scan files name it
     * among their shadows, tests that record name both.
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        public static final List<String> scanned = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            long[] rows = new long[paths.length];
            for (int i = 0; i < paths.length; i++) {
                scanned.add(paths[i]);
                // Each path gets its position in the list as its row id, from 1. Ids are assigned
                // on the caller's thread before the callback thread starts, and a path scanned
                // twice gets two ids.
                rows[i] = scanned.size();
            }
            new Thread(() -> {
                for (int i = 0; i < paths.length; i++) {
                    // Both maps key paths in absolute form, so a relative path given here still
                    // finds its recording.
                    Long endUs = Muxer.endUs.get(new File(paths[i]).getAbsolutePath());
                    if (endUs != null) {
                        ShadowMediaMetadataRetriever.addMetadata(paths[i], MediaMetadataRetriever.METADATA_KEY_DURATION,
                                String.valueOf(endUs / 1000));
                    }
                    if (callback != null) {
                        // Whether the file exists is checked at callback time, on the scanner
                        // thread.
                        callback.onScanCompleted(paths[i], new File(paths[i]).exists()
                                ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows[i]) : null);
                    }
                }
            }, "host-media-scanner").start();
        }

        /** A new run: nothing scanned and no recording made yet. */
        @Resetter
        public static void reset() {
            scanned.clear();
            Muxer.endUs.clear();
        }
    }

    /**
     * The device's MP4 writer: Robolectric's muxer writes each sample's bytes to the file; this
     * also keeps, for each file, the latest presentation time the app wrote, which is the length
     * a player reads from it.
     */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        private static final Map<Long, String> files = new ConcurrentHashMap<>();
        static final Map<String, Long> endUs = new ConcurrentHashMap<>();

        @RealObject
        private MediaMuxer muxer;

        @Override
        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            // Keyed by the native handle, because the static write call below receives only that.
            files.put(ReflectionHelpers.getField(muxer, "mNativeObject"), new File(path).getAbsolutePath());
        }

        @Implementation
        protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf,
                                                    int offset, int size, long presentationTimeUs, int flags) {
            ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
            // Math::max keeps the largest time across all tracks, so a later sample with an
            // earlier time does not shorten the length.
            endUs.merge(files.get(nativeObject), presentationTimeUs, Math::max);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again instead of throwing, so callers keep running and can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
