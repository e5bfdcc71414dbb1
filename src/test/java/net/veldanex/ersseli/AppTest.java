package net.veldanex.ersseli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import net.veldanex.ersseli.helper.PrefManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in (stubs/server) runs on the port that
 * server_host_api names, with fresh data for every test; Picasso gets its provider as the
 * manifest would give it on a device.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected Context context;
    protected PrefManager prefs;
    protected String api;
    private BackendServer backend;
    private HttpServer fake;

    @Before
    public void startBackend() {
        context = RuntimeEnvironment.getApplication();
        api = context.getString(R.string.server_host_api);
        backend = new BackendServer(URI.create(api).getPort());
        backend.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        prefs = new PrefManager(context);
    }

    @After
    public void stopBackend() throws Exception {
        if (fake != null) fake.stop(0);
        backend.stop();
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** The backend's live state, for what its API does not show (such as the stored app token). */
    protected BackendServer backend() {
        return backend;
    }

    protected void stopBackendNow() {
        backend.stop();
    }

    protected void restartBackend() {
        backend = new BackendServer(URI.create(api).getPort());
        backend.start();
    }

    /** In the backend's place, a server that answers every call with this status and body; gives the calls ("METHOD uri body"). */
    protected List<String> answerEveryCall(int status, String body) {
        if (fake != null) fake.stop(0);
        else stopBackendNow();
        List<String> calls = new CopyOnWriteArrayList<>();
        try {
            fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(api).getPort()), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        fake.createContext("/", ex -> {
            String call = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
            calls.add(call);
        });
        fake.start();
        return calls;
    }

    /** Lets a second pass on the main looper, as for the screens' delayed cart updates. */
    protected static void oneSecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A town is chosen and the first launch is over, as after ChooseTownActivity. */
    protected void chooseTown(int town) {
        prefs.setFirstTimeLaunch(false);
        prefs.setTown(town);
    }

    /** The session that a login leaves in the preferences (users and tokens are in stubs/data.json). */
    protected void logInAs(String username, int town) {
        chooseTown(town);
        prefs.setLoggedIn(true);
        prefs.setUsername(username);
        prefs.setSessionToken("token-" + username);
    }

    /** Idles the main looper until the condition holds (Volley and Picasso answer on their own threads). */
    protected static void await(String what, BooleanSupplier condition) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("main thread only");
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls the backend directly (for what a test sets up or checks there); returns the body. */
    protected String http(String method, String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(api + path).toURL().openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) in.transferTo(body);
            return code < 400 ? body.toString(StandardCharsets.UTF_8) : "HTTP " + code;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The intent that the activity started last, as the system would receive it. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the list that the row starts, taps its entry at position, and hands the result back. */
    protected void pick(Activity chooser, int row, Class<? extends Activity> list, int position) {
        chooser.findViewById(row).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(chooser).getNextStartedActivityForResult();
        nextStarted(chooser);
        assertEquals(list.getName(), asked.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(list, asked.intent).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        await("the list", () -> rows.getChildCount() > position);
        tap(rows, rows.getChildAt(position));
        assertTrue(screen.isFinishing());
        shadowOf(chooser).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A tap on the view at its centre, through the RecyclerView's touch listeners. */
    protected static void tap(RecyclerView list, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        int[] listAt = new int[2];
        list.getLocationOnScreen(listAt);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            e.offsetLocation(-listAt[0], -listAt[1]);
            list.dispatchTouchEvent(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
