/*
 * Covers the settings tab of WelcomeActivity and the screens it leads to: town choice, login,
 * sign-up, profile, about, logout and language. openSettings must run first, since it fills the
 * welcome and settings fields that entries, strings, click and summary read. click taps a
 * preference by key and returns what it started; the test then builds that screen itself and
 * answers with receiveResult, so the round trip back into the tab is driven by hand. submit fills
 * a form and waits for its dialog to close, and snackbar reads the message a form showed.
 */
package net.veldanex.ersseli.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.veldanex.ersseli.AppTest;
import net.veldanex.ersseli.R;
import net.veldanex.ersseli.fragment.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    private Activity welcome;
    private SettingsFragment settings;

    /** WelcomeActivity as SplashActivity opens it, then its settings tab. */
    private void openSettings() {
        // Categories are fetched with the saved language and town and passed as category_list, the
        // extra WelcomeActivity is started with.
        String categories = http("GET", "category?lang=" + prefs.getSelectedLocale() + "&town=" + prefs.getTown(), null);
        welcome = start(WelcomeActivity.class, new Intent(context, WelcomeActivity.class).putExtra("category_list", categories)).get();
        ((BottomNavigationView) welcome.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_settings);
        // Idling after selecting the tab places SettingsFragment in frame_container; it is found
        // through the framework fragment manager, not the support one.
        ShadowLooper.idleMainLooper();
        settings = (SettingsFragment) welcome.getFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("only the settings show", 1, ((ViewGroup) welcome.findViewById(R.id.frame_container)).getChildCount());
    }

    private List<String> entries() {
        List<String> titles = new ArrayList<>();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Only top-level preferences are read, in screen order.
        for (int i = 0; i < screen.getPreferenceCount(); i++) titles.add(screen.getPreference(i).getTitle().toString());
        return titles;
    }

    private List<String> strings(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(welcome.getString(id));
        return out;
    }

    /** Taps the settings entry with this key; returns what it started. */
    private ShadowActivity.IntentForResult click(int key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Each list position is matched by identity against the preference with this key; a key
        // with no row clicks nothing.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == settings.findPreference(welcome.getString(key))) list.performItemClick(list.getChildAt(i), i, i);
        ShadowLooper.idleMainLooper();
        // Entries that open a dialog start nothing, so the logout and language callers ignore what
        // comes back.
        ShadowActivity.IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        nextStarted(welcome);
        return started;
    }

    private String summary(int key) {
        return String.valueOf(settings.findPreference(welcome.getString(key)).getSummary());
    }

    /** Fills the form's fields in order, taps the button and waits for the backend's answer. */
    private static Activity submit(Activity form, int button, int[] fields, String... texts) {
        // fields and texts pair by index, so texts needs at least as many entries as fields.
        for (int i = 0; i < fields.length; i++) ((EditText) form.findViewById(fields[i])).setText(texts[i]);
        form.findViewById(button).performClick();
        // The button must have shown a dialog; its closing is taken as the backend's answer, so
        // the wait relies on that dialog existing.
        await("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        oneSecond();
        return form;
    }

    private Activity logIn(Intent intent, String username, String password) {
        return submit(start(LoginActivity.class, intent).get(), R.id.login, new int[]{R.id.username, R.id.password}, username, password);
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Gives null when no snackbar is in the window.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void changingTheTownLoggedOutReturnsItAndUpdatesTheSummary() {
        chooseTown(1);
        openSettings();
        // Logged out, the list has these five entries in this order.
        assertEquals(strings(R.string.language, R.string.delivery_town, R.string.login, R.string.signup, R.string.about), entries());
        ShadowActivity.IntentForResult asked = click(R.string.town_pref);
        assertEquals(ChooseTownActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity choose = start(ChooseTownActivity.class, asked.intent).get();
        // Indexes 0, 1 and 1 in the wilaya, daira and town lists lead to town id 4, which the
        // result intent carries as JSON.
        pick(choose, R.id.wilaya, WilayasListActivity.class, 0);
        pick(choose, R.id.daira, DairasListActivity.class, 1);
        pick(choose, R.id.town, TownsListActivity.class, 1);
        choose.findViewById(R.id.save_town).performClick();
        assertTrue(choose.isFinishing());
        assertTrue(shadowOf(choose).getResultIntent().getStringExtra("town").contains("\"id\":4"));
        // The chosen town goes back to the tab by hand; the summary then lists town, daira and
        // wilaya, and the saved town becomes 4.
        shadowOf(welcome).receiveResult(asked.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("القبة, حسين داي, الجزائر", summary(R.string.town_pref));
        assertEquals(4, prefs.getTown());
    }

    @Test
    public void logInShowsItsErrorsThenRestartsTheApp() {
        chooseTown(1);
        Intent plain = new Intent(context, LoginActivity.class);
        // A wrong password and a blocked account each end in their own snackbar message and leave
        // the app logged out.
        assertEquals(context.getString(R.string.username_or_password_error), snackbar(logIn(plain, "amina", "wrong")));
        assertEquals(context.getString(R.string.blocked_account), snackbar(logIn(plain, "yacine", "yacine123")));
        assertFalse(prefs.isLoggedIn());

        openSettings();
        ShadowActivity.IntentForResult asked = click(R.string.login_pref);
        // Logging in through the settings entry finishes the login screen; handing its result back
        // makes the tab restart the app through SplashActivity and finish itself.
        Activity login = logIn(asked.intent, "amina", "amina123");
        assertTrue(login.isFinishing());
        shadowOf(welcome).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
        assertEquals(SplashActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The saved session token must be accepted for amina at the backend.
        assertTrue(http("GET", "user?username=amina&token=" + prefs.getSessionToken(), null).contains("Amina Benali"));
    }

    @Test
    public void signUpCreatesTheAccountButNotWithATakenUsername() {
        chooseTown(1);
        openSettings();
        int[] fields = {R.id.name, R.id.phone, R.id.username, R.id.password};
        Activity taken = start(PreSignUpActivity.class, new Intent(context, PreSignUpActivity.class)).get();
        // Username sara is already taken, so the form shows this two-language message.
        submit(taken, R.id.sign_up, fields, "Sara Bis", "0550000000", "sara", "other1");
        assertEquals("اسم المستخدم مستعمل / Ce nom d'utilisateur est déjà pris", snackbar(taken));

        ShadowActivity.IntentForResult asked = click(R.string.signup_pref);
        Activity signUp = start(PreSignUpActivity.class, asked.intent).get();
        // Female is picked before submit and stored as gender 1; the account takes the chosen town
        // 1, and the saved session token then works for nadia.
        signUp.findViewById(R.id.female).performClick();
        submit(signUp, R.id.sign_up, fields, "Nadia Saidi", "0555112233", "nadia", "nadia123");
        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        String user = http("GET", "user?username=nadia&token=" + prefs.getSessionToken(), null);
        assertTrue(user, user.contains("\"name\":\"Nadia Saidi\"") && user.contains("\"gender\":1") && user.contains("\"town\":{\"id\":1,"));
    }

    @Test
    public void loggedInSettingsOpenProfileAndAboutAndLogOut() {
        chooseTown(1);
        logIn(new Intent(context, LoginActivity.class), "amina", "amina123");
        openSettings();
        // Logged in, profile and logout appear, while the town, login and sign-up entries are
        // gone.
        assertEquals(strings(R.string.language, R.string.profile, R.string.about, R.string.logout), entries());
        // Each entry's intent is built into its screen by hand; profile shows amina's stored
        // details and about shows version 1.0.
        Activity profile = start(ProfileActivity.class, click(R.string.profile_pref).intent).get();
        assertEquals("Amina Benali", text(profile, R.id.profile_name));
        assertEquals("0551234567", text(profile, R.id.profile_phone));
        assertEquals("amina@example.com", text(profile, R.id.profile_email));
        assertEquals("باب الوادي", text(profile, R.id.profile_town));
        assertEquals(welcome.getString(R.string.gender_female), text(profile, R.id.profile_gender));
        Activity about = start(AboutActivity.class, click(R.string.about_pref).intent).get();
        assertEquals(welcome.getString(R.string.about_version, "1.0"), text(about, R.id.version));

        // Logout first asks with an androidx dialog, unlike the framework AlertDialog of the
        // language entry; accepting clears the login and token and restarts through
        // SplashActivity.
        click(R.string.logout_pref);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.isLoggedIn());
        assertEquals(null, prefs.getSessionToken());
        assertEquals(SplashActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
    }

    @Test
    public void frenchRestartsTheAppInFrench() {
        chooseTown(1);
        openSettings();
        assertEquals("العربية", summary(R.string.app_language_pref));
        click(R.string.app_language_pref);
        // Item 1 of the language list is French; choosing it saves "fr" and finishes the tab.
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(languages).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("fr", prefs.getSelectedLocale());
        assertTrue(welcome.isFinishing());

        Intent restart = nextStarted(welcome);
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The splash screen fetches categories in the new language and starts WelcomeActivity with
        // them, so French category names, title and tab labels show the switch took effect.
        Activity splash = start(SplashActivity.class, restart).get();
        await("the welcome screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = nextStarted(splash);
        assertTrue(next.getStringExtra("category_list").contains("Fruits et légumes"));
        Activity french = start(WelcomeActivity.class, next).get();
        assertEquals("Mon Marché", french.getTitle().toString());
        assertEquals("Catégories", ((BottomNavigationView) french.findViewById(R.id.navigation)).getMenu()
                .findItem(R.id.navigation_categories).getTitle().toString());
    }
}
