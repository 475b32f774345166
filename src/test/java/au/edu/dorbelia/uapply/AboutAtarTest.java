/*
 * Robolectric tests of the About section, the Help page and the ATAR sign-in screen. The About
 * test opens the section through the navigation drawer and checks the version text. It then
 * follows the privacy and legal buttons by taking each next-started intent and building the target
 * activity from it. The ATAR test drives the sign-in button's enabled state by editing the two
 * fields, checks the estimator address built from number, PIN and state, and then reopens the
 * screen. On reopening, the number and state are restored, and a stored "atar_url" preference
 * replaces the address's base.
 */
package au.edu.dorbelia.uapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import au.edu.dorbelia.uapply.ui.view.AtarHostActivity;
import au.edu.dorbelia.uapply.ui.view.AtarWebViewActivity;
import au.edu.dorbelia.uapply.ui.view.HelpActivity;
import au.edu.dorbelia.uapply.ui.view.LegalActivity;
import au.edu.dorbelia.uapply.ui.view.PrivacyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutAtarTest {

    @Before
    public void setUp() throws Exception {
        // Clears the static data manager and course fragment a previous test left in the same
        // process.
        AppTestSupport.resetApp();
    }

    @Test
    public void aboutShowsTheVersionAndOpensPrivacyAndLegal() {
        MainActivityMat main = Robolectric.buildActivity(MainActivityMat.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        // Runs the main looper for 500 ms so the posted section switch finishes before the view is
        // read.
        AppTestSupport.idleFor(500);
        assertEquals("Version: 1.2.8", ((TextView) main.findViewById(R.id.version_view)).getText().toString());

        main.findViewById(R.id.privacy_button).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // Building the privacy activity from the captured intent checks that it starts without
        // error.
        Robolectric.buildActivity(PrivacyActivity.class, privacy).setup();

        main.findViewById(R.id.legal_button).performClick();
        // getNextStartedActivity removes the intent it returns, so this reads the legal intent,
        // not the privacy one.
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(legal.getString(R.string.legal_no_licence),
                ((TextView) legal.findViewById(R.id.about_legal_content)).getText().toString());
    }

    @Test
    public void helpLoadsItsPage() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Help loads its page address directly rather than fetched HTML.
        assertEquals("https://www.dorbelia.edu.au/mobile/help/help_android.shtml",
                shadowOf((WebView) help.findViewById(R.id.course_webview)).getLastLoadedUrl());
    }

    @Test
    public void atarSignInIsCheckedStoredAndOpensTheEstimator() {
        AtarHostActivity host = Robolectric.buildActivity(AtarHostActivity.class).setup().get();
        EditText number = (EditText) host.findViewById(R.id.atar_ref_num);
        EditText pin = (EditText) host.findViewById(R.id.atar_pin);
        // The NSW radio button starts checked, and the button starts disabled with both fields
        // empty.
        assertEquals(R.id.nsw_radio, ((RadioGroup) host.findViewById(R.id.atar_radio_group)).getCheckedRadioButtonId());
        assertFalse(host.findViewById(R.id.atar_sign_in).isEnabled());

        // A four-character PIN alone leaves sign-in disabled.
        pin.setText("12ab");
        assertFalse(host.findViewById(R.id.atar_sign_in).isEnabled());
        // The number typed after the PIN
        number.setText("12345678");
        // Eight digits plus a four-character PIN enable the button. Shortening the PIN to three
        // characters disables it, and restoring four re-enables it, so the check reruns on each
        // field's change.
        assertTrue(host.findViewById(R.id.atar_sign_in).isEnabled());
        pin.setText("12a");
        assertFalse(host.findViewById(R.id.atar_sign_in).isEnabled());
        pin.setText("12ab");
        assertTrue(host.findViewById(R.id.atar_sign_in).isEnabled());

        ((RadioGroup) host.findViewById(R.id.atar_radio_group)).check(R.id.act_radio);
        // Signs in with the ACT radio button checked.
        host.findViewById(R.id.atar_sign_in).performClick();
        Intent estimator = shadowOf(host).getNextStartedActivity();
        AtarWebViewActivity web = Robolectric.buildActivity(AtarWebViewActivity.class, estimator).setup().get();
        // The address carries the number, the PIN and state=2 for the ACT choice.
        assertEquals("https://www3.admissions-centre.example/atar/api/atar?studentNum=12345678&pin=12ab&state=2",
                shadowOf((WebView) web.findViewById(R.id.atar_view)).getLastLoadedUrl());

        // Next time: the number and state are shown, and the estimator is where the update said
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the second screen sees the stored base.
        prefs.edit().putString("atar_url", "https://service.example/atar").commit();
        AtarHostActivity again = Robolectric.buildActivity(AtarHostActivity.class).setup().get();
        // The reopened screen shows the stored number and ACT choice but not the PIN.
        assertEquals("12345678", ((EditText) again.findViewById(R.id.atar_ref_num)).getText().toString());
        assertEquals(R.id.act_radio, ((RadioGroup) again.findViewById(R.id.atar_radio_group)).getCheckedRadioButtonId());
        // Reuses the first intent; only the prefix is checked, because the base now comes from the
        // preference.
        web = Robolectric.buildActivity(AtarWebViewActivity.class, estimator).setup().get();
        assertTrue(shadowOf((WebView) web.findViewById(R.id.atar_view)).getLastLoadedUrl()
                .startsWith("https://service.example/atar/api/atar?"));
    }
}
