/*
 * Checks session handling at start and at login: a logged-in start refreshes the stored profile
 * and posts the push token, an expired token or a refused account logs out and restarts at the
 * splash screen, and login sends the password in the POST body. The started list gathers every
 * intent the splash activity starts, because nextStarted removes each one it returns. appTokenOf()
 * reads the token straight from the backend's live data, since the API never returns it.
 */
package net.veldanex.ersseli.helper;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;
import net.veldanex.ersseli.activity.LoginActivity;
import net.veldanex.ersseli.activity.SplashActivity;
import net.veldanex.ersseli.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AuthTest extends AppTest {

    /**
     * Keeps intents across polls, so a screen started before an earlier wait can still be found by
     * a later one.
     */
    private final List<Intent> started = new ArrayList<>();
    private Activity splash;

    private void startApp() {
        // Cleared on each start, so intents from the previous loop round cannot satisfy this
        // round's waits.
        started.clear();
        splash = start(SplashActivity.class, new Intent(context, SplashActivity.class)).get();
    }

    private Intent started(Class<?> screen) {
        // All newly started intents are drained first; the search then returns the first one for
        // the screen, or null.
        for (Intent i; (i = nextStarted(splash)) != null; ) started.add(i);
        for (Intent i : started) if (i.getComponent().getClassName().equals(screen.getName())) return i;
        return null;
    }

    /** The app token that the backend holds for the user (the API does not show it). */
    private String appTokenOf(String username) {
        for (JsonElement u : backend().data().getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.get("username").getAsString().equals(username))
                return user.has("apptoken") ? user.get("apptoken").getAsString() : null;
        }
        return null;
    }

    @Test
    public void startLoggedInRefreshesTheSessionAndSendsTheAppToken() {
        logInAs("amina", 1);
        startApp();
        String appToken = FirebaseInstanceId.getInstance().getToken();
        await("the app token on the backend", () -> appToken.equals(appTokenOf("amina")));
        await("the stored profile", () -> "Amina Benali".equals(prefs.getName()));
        assertEquals("0551234567", prefs.getPhone());
        assertTrue(prefs.isLoggedIn());
    }

    @Test
    public void sessionCheckLogsOutAnExpiredTokenOrABlockedAccount() {
        for (String user : new String[]{"amina", "yacine"}) {
            logInAs(user, 1);
            // amina's token is replaced so the check meets an expired token; yacine keeps a valid
            // login, so the backend's answer for that account decides.
            if (user.equals("amina")) prefs.setSessionToken("expired");
            startApp();
            await("the logout and restart", () -> !prefs.isLoggedIn() && started(SplashActivity.class) != null);
            // The first start's main screen, whenever it comes, gives way to the restart's.
            await("the first start's main screen", () -> started(WelcomeActivity.class) != null);
            // Masking keeps only these two flags, so other flags on the intent do not matter, but
            // both must be set.
            int replacesTheTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            assertEquals(replacesTheTask, started(WelcomeActivity.class).getFlags() & replacesTheTask);
            assertNull(prefs.getUsername());
            assertNull(prefs.getSessionToken());
        }
    }

    @Test
    public void logInSendsThePasswordInTheBodyNotInTheUrl() {
        chooseTown(1);
        // Every call gets a 401 with an empty body and is recorded as "METHOD url body".
        List<String> calls = answerEveryCall(401, "");
        Activity login = start(LoginActivity.class, new Intent(context, LoginActivity.class)).get();
        ((EditText) login.findViewById(R.id.username)).setText("amina");
        ((EditText) login.findViewById(R.id.password)).setText("amina123");
        login.findViewById(R.id.login).performClick();
        await("the login call", () -> !calls.isEmpty());
        // A limit of 3 keeps any spaces in the body inside the last part.
        String[] call = calls.get(0).split(" ", 3);
        // The URL must not carry the password, while the body must.
        assertFalse(calls.get(0), call[1].contains("amina123"));
        assertEquals("POST", call[0]);
        assertTrue(call[2], call[2].contains("password=amina123"));
    }
}
