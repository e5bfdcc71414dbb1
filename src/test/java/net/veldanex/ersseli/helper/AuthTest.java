package net.veldanex.ersseli.helper;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AuthTest extends AppTest {

    private final List<String> started = new ArrayList<>();
    private Activity splash;

    private void startApp() {
        started.clear();
        splash = start(SplashActivity.class, new Intent(context, SplashActivity.class)).get();
    }

    private boolean started(Class<?> screen) {
        for (Intent i; (i = nextStarted(splash)) != null; ) started.add(i.getComponent().getClassName());
        return started.contains(screen.getName());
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
            if (user.equals("amina")) prefs.setSessionToken("expired");
            startApp();
            await("the logout and restart", () -> !prefs.isLoggedIn() && started(SplashActivity.class));
            assertNull(prefs.getUsername());
            assertNull(prefs.getSessionToken());
        }
    }
}
