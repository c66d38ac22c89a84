package com.evletix.fwatch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.evletix.fwatch.activity.LoginActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.LocationService;
import com.evletix.fwatch.socket.ChatSocketClient;
import com.evletix.fwatch.talk.ChatManager;
import com.litesuits.http.LiteHttp;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import backend.BackendServer;
import io.netty.util.concurrent.FastThreadLocalThread;

/** The test's hands on the phone: waits as the phone would, follows started screens, reads texts. */
public final class Phone {
    /** The services running, by class name, as the system keeps them: one instance each. */
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;
    /** Whether the test runs (from switchOn to switchOff): the services get what the app sends them. */
    private static boolean on;
    /** FileDownloader's download service (a process of its own on a phone). */
    private static FileDownloadService.SeparateProcessService downloads;
    /** The screens next() started, with their lifecycles. */
    private static final Map<Activity, ActivityController<?>> screens = new WeakHashMap<>();

    private Phone() {
    }

    /**
     * The phone's media provider as far as a file handed to the camera needs it: the system scans a
     * targetSdk-22 app's file uri into a content uri (call scan_file), which the camera writes to.
     */
    public static final class MediaScanner extends ContentProvider {
        private static final List<File> scanned = new ArrayList<>();

        /** The file behind a content uri the scan handed out. */
        public static File file(Uri uri) {
            return scanned.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (scanned.size() - 1)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The application of the tests (robolectric.properties): the end of each test ends what the app
     * started, before the next test of the class sets up (see switchOff).
     */
    public static final class App extends FWApplication {
        @Override
        public void onTerminate() {
            switchOff();
            super.onTerminate();
        }
    }

    /**
     * Starts the backend stand-in in this JVM (once), grants what install grants a targetSdk-22 app,
     * and lets bindService reach the app's LocationService and FileDownloader's service as the system would.
     */
    public static void boot() {
        BackendServer.start();
        switchOn();
    }

    /** The phone's part of boot() alone, for when the backend stand-in runs elsewhere (LaunchApp). */
    public static void switchOn() {
        Application app = RuntimeEnvironment.getApplication();
        LocationService location = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), location.onBind(null));
        services.clear();
        services.put(LocationService.class.getName(), location);
        on = true;
        // FileDownloader's service runs in a process of its own (":filedownloader") and sends its
        // progress back over its binder. Here both sides share one JVM and so one message flow: the
        // service's messages are pointed at the app's side, which is where that binder delivers them.
        // Like FileDownloader's own state in the app, that process lives as long as the JVM.
        if (downloads == null) {
            downloads = Robolectric.setupService(FileDownloadService.SeparateProcessService.class);
            MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, FileDownloadService.SeparateProcessService.class),
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloads.onBind(null));
        services.put(FileDownloadService.SeparateProcessService.class.getName(), downloads);
        shadowOf(app).grantPermissions(
                "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
                "android.permission.RECORD_AUDIO", "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage is there
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // The app's task is the one on screen (AppUtils.isAppInBackground asks the running tasks).
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, LoginActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /**
     * Ends what the app started, as the end of its process does: the services Phone runs are destroyed,
     * the chat socket is closed, and the app's requests still in flight (and the poll threads that send
     * them) are answered now, not in the next test of the class, whose main looper is this one.
     */
    private static void switchOff() {
        on = false;
        for (Service service : services.values()) {
            if (service != downloads) { // FileDownloader's process lives as long as the JVM (switchOn)
                service.onDestroy();
            }
        }
        services.clear();
        if (ChatSocketClient.instance != null) {
            ChatSocketClient.instance.destroyInstance();
        }
        // each step runs what is due now, without letting time pass
        waitUntil("the app's requests and threads to end", () -> shadowOf(Looper.getMainLooper()).idle(), () ->
                LiteHttp.requestsInFlight() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && !appThreadsAlive());
        // the chat manager (its store, its receivers) goes with the process: the next login makes a new one
        if (ChatManager.getSocketReceiver() != null) {
            ChatManager.getInstance().close();
        }
        ChatManager.destroy();
    }

    /** The chat socket's threads (until its event loop has shut down) and the location poll threads. */
    private static boolean appThreadsAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && (t instanceof FastThreadLocalThread || t instanceof LocationService.PollThread)) {
                return true;
            }
        }
        return false;
    }

    /** Lets time pass (main looper and clock) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)), condition);
    }

    /** Takes the step, then checks the condition, until it holds (20 s at most). */
    private static void waitUntil(String what, Runnable step, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < end) {
            step.run();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * startService and stopService as the system delivers them to the services Phone runs (robolectric.properties):
     * each a main-looper message, in the order the app made them. A started service is created if it is
     * not running, then handed the intent; a stopped one is destroyed. Nothing is delivered once the test
     * has ended (switchOff).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceIntents extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!on) {
                    return;
                }
                String name = intent.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            });
            return intent.getComponent();
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Service service = services.remove(intent.getComponent().getClassName());
                if (on && service != null) {
                    service.onDestroy();
                }
            });
            return true;
        }
    }

    /** Whether a service of the type runs (started and not yet stopped). */
    public static boolean running(Class<? extends Service> type) {
        return services.containsKey(type.getName());
    }

    /** Waits for the next screen the app starts, and starts it as the phone would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        Intent[] started = new Intent[1];
        waitUntil("a screen to start", () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!expected.getName().equals(started[0].getComponent().getClassName())) {
            fail("started " + started[0].getComponent().getClassName() + ", expected " + expected.getName());
        }
        ActivityController<T> screen = Robolectric.buildActivity(expected, started[0]).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** The lifecycle of a screen started by next(), to take it through what the phone does (pause, resume...). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> screen(T activity) {
        return (ActivityController<T>) screens.get(activity);
    }

    /** Logs in on the login screen as a user would and returns the home screen it opens. */
    public static MainActivity login(String mobile, String password) {
        return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), mobile, password);
    }

    /** Logs in on this login screen (e.g. the one a logout opened). */
    public static MainActivity login(LoginActivity login, String mobile, String password) {
        ((EditText) login.findViewById(R.id.et_number)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return next(MainActivity.class);
    }

    /** Taps a visible text as a finger would: the view listening for the tap, or its row in a list. */
    public static void tapText(View root, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View v = find(root, text);
        if (v == null) { // below the fold: scroll the lists down
            scrollLists(root);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            v = find(root, text);
        }
        if (v == null) {
            fail("no visible text " + text + " in " + texts(root));
        }
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        fail("nothing takes a tap on " + text);
    }

    private static void scrollLists(View v) {
        if (v instanceof AbsListView) {
            ((AbsListView) v).setSelection(((AbsListView) v).getCount() - 1);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                scrollLists(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts of a view tree. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
