/*
 * Builds the settings screen from a preference XML and wires each entry to the screen or action
 * behind it. onCreate applies the saved language to the activity's resources, then inflates the
 * preferences. Logged-in users see the profile and logout entries; logged-out users see the town,
 * login and signup entries. Changing the language, logging in or signing up relaunches
 * SplashActivity and finishes the current activity. Changing town only refreshes the town summary.
 */
package net.veldanex.ersseli.fragment;

import static android.app.Activity.RESULT_OK;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.activity.AboutActivity;
import net.veldanex.ersseli.activity.ChooseTownActivity;
import net.veldanex.ersseli.activity.LoginActivity;
import net.veldanex.ersseli.activity.PreSignUpActivity;
import net.veldanex.ersseli.activity.ProfileActivity;
import net.veldanex.ersseli.activity.SplashActivity;
import net.veldanex.ersseli.helper.AuthManager;
import net.veldanex.ersseli.helper.PrefManager;

public class SettingsFragment extends PreferenceFragment {

    private static final int TOWN_REQUEST_CODE = 2;
    private static final int AUTH_REQUEST_CODE = 3;
    /**
     * Last value seen by the summary listener; while it is still empty, a call is taken as the
     * initial binding rather than a user change.
     */
    private String stringValue = "";
    /**
     * Once set it stays set, so every later call of the listener restarts the app.
     */
    private boolean changed;
    private PrefManager prefManager;
    private AuthManager authManager;
    /**
     * Kept as a field so onActivityResult can refresh its summary after a town change.
     */
    private Preference townPref;
    /**
     * Writes the value into the summary. For a list this is the visible entry label matching the
     * value, or no summary when the value is not one of the entries. Any call after a value has
     * been recorded relaunches SplashActivity and finishes this activity. Returning true lets the
     * framework store the new value.
     */
    private Preference.OnPreferenceChangeListener bindSummaryToValueListner = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (!stringValue.equals("")) {
                changed = true;
            }
            stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex >= 0) {
                    preference.setSummary(listPreference.getEntries()[prefIndex]);
                } else {
                    preference.setSummary(null);
                }
            } else {
                preference.setSummary(stringValue);
            }

            if (changed) {
                startActivity(new Intent(getActivity(), SplashActivity.class));
                getActivity().finish();
            }

            return true;
        }
    };


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(getActivity());
        authManager = new AuthManager(getActivity(), getActivity());

        // Arabic maps to region DZ, and every other code becomes a locale of that code. The update
        // comes before addPreferencesFromResource, so preference titles resolve in the chosen
        // language.
        String prefLang = prefManager.getSelectedLocale();
        Locale locale;
        if (prefLang.equals("ar")) {
            locale = new Locale("ar", "DZ");
        } else {
            locale = new Locale(prefLang);
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getActivity().getResources().updateConfiguration(config, getActivity()
                .getResources().getDisplayMetrics());

        addPreferencesFromResource(R.xml.settings);

        Preference appLang = findPreference(getString(R.string.app_language_pref));
        appLang.setOnPreferenceChangeListener(bindSummaryToValueListner);

        // Called directly with the stored value, or language_default_value when none is stored, so
        // the summary is filled on open. This first call only records stringValue and does not
        // trigger a restart.
        bindSummaryToValueListner.onPreferenceChange(appLang, PreferenceManager
                .getDefaultSharedPreferences(appLang.getContext())
                .getString(getString(R.string.app_language_pref), getString(R.string.language_default_value)));

        Preference profilePref = findPreference(getString(R.string.profile_pref));
        profilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), ProfileActivity.class));
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs after the launch.
                return false;
            }
        });

        Preference loginPref = findPreference(getString(R.string.login_pref));
        loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(new Intent(getActivity(), LoginActivity.class),
                        AUTH_REQUEST_CODE);
                return false;
            }
        });

        // Sign-up shares AUTH_REQUEST_CODE with login, so success from either leads to the same
        // restart in onActivityResult.
        Preference signupPref = findPreference(getString(R.string.signup_pref));
        signupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(new Intent(getActivity(), PreSignUpActivity.class),
                        AUTH_REQUEST_CODE);
                return false;
            }
        });

        // Demande de déconnexion.
        Preference logoutPref = findPreference(getString(R.string.logout_pref));
        logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Logout waits for confirmation: Yes calls AuthManager.logout and closes the
                // dialog, No only closes it.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.logout))
                        .setMessage(getString(R.string.logout_q))
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            authManager.logout();
                            dialog.dismiss();
                        })
                        .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                            dialog.dismiss();
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        });

        Preference aboutPref = findPreference(getString(R.string.about_pref));
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
                return false;
            }
        });

        townPref = findPreference(getString(R.string.town_pref));
        // The summary lists the town, daira and wilaya names in that order, joined by a comma and
        // a space.
        String townSummary = prefManager.getTownName() + ", " + prefManager.getDairaName() + ", " + prefManager.getWilayaName();
        townPref.setSummary(townSummary);
        townPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The change_town flag is set for the town chooser; RESULT_OK back from it
                // refreshes this summary.
                startActivityForResult(new Intent(getActivity(), ChooseTownActivity.class)
                        .putExtra("change_town", true), TOWN_REQUEST_CODE);
                return false;
            }
        });

        // Each login state hides the entries that do not apply to it, so only the matching set
        // stays on the screen.
        if (!prefManager.isLoggedIn()) {
            getPreferenceScreen().removePreference(profilePref);
            getPreferenceScreen().removePreference(logoutPref);
        } else {
            getPreferenceScreen().removePreference(townPref);
            getPreferenceScreen().removePreference(loginPref);
            getPreferenceScreen().removePreference(signupPref);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login or sign-up relaunches SplashActivity and finishes the activity
        // hosting this screen.
        if (requestCode == AUTH_REQUEST_CODE && resultCode == RESULT_OK) {
            startActivity(new Intent(getActivity(), SplashActivity.class));
            getActivity().finish();
        }
        if (resultCode == RESULT_OK && requestCode == TOWN_REQUEST_CODE) {
            // Rebuilt from PrefManager as in onCreate, so it shows whatever names are stored once
            // the chooser returns.
            String townSummary = prefManager.getTownName() + ", "
                    + prefManager.getDairaName() + ", " + prefManager.getWilayaName();
            townPref.setSummary(townSummary);
        }
    }
}
