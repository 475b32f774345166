/*
 * Tests the sign-in panel of the main screen against the local admissions server. `setUp` resets
 * the app, starts the server, builds MainActivityMat and opens the user item of the drawer.
 * `signIn` fills the reference number and PIN fields and presses the login button. Success is
 * detected by the pin preference becoming non-empty and failure by a toast, and `shownSide`
 * rebuilds the activity to see which side of the user switcher survives a configuration change.
 */
package au.edu.dorbelia.uapply.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import admissions.AdmissionsServer;

import au.edu.dorbelia.uapply.AppTestSupport;
import au.edu.dorbelia.uapply.MainActivityMat;
import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.util.helper.AesEncryptionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private AdmissionsServer mServer;
    /**
     * Kept so `shownSide` can recreate the activity; `mMain` is replaced on each recreate, so
     * later lookups must go through the new instance.
     */
    private ActivityController<MainActivityMat> mController;
    private MainActivityMat mMain;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        mServer = AppTestSupport.server();
        mController = Robolectric.buildActivity(MainActivityMat.class).setup();
        mMain = mController.get();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mMain);
        ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_user, 0);
        AppTestSupport.idleFor(500);
    }

    private void signIn(String refNum, String pin) throws Exception {
        ((EditText) mMain.findViewById(R.id.ref_num_edit)).setText(refNum);
        ((EditText) mMain.findViewById(R.id.pin_view)).setText(pin);
        mMain.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void goodCredentialsShowTheApplicantAndStoreTheEncryptedPin() throws Exception {
        signIn("123456789", "1234");
        // With an empty default, the wait lasts until any PIN has been stored; the 500 ms idle
        // then lets the screen show the applicant before it is read.
        AppTestSupport.waitFor(() -> !mPrefs.getString("pin", "").equals(""));
        AppTestSupport.idleFor(500);

        assertEquals("Ms Alex Citizen", ((TextView) mMain.findViewById(R.id.app_name_view)).getText().toString());
        assertEquals("123456789", ((TextView) mMain.findViewById(R.id.ref_num_view)).getText().toString());
        assertEquals("123456789", mPrefs.getString("ref_num", ""));
        String stored = mPrefs.getString("pin", "");
        // The stored value must differ from the typed PIN yet decrypt back to it with the stored
        // salt, so both the pin and salt preferences are needed to recover it.
        assertNotEquals("1234", stored);
        assertEquals("1234", AesEncryptionHelper.doDecryptPin(stored, mPrefs.getString("salt", "")));
        // The PIN goes in the body, not in the address
        assertEquals(List.of("POST /services/api/auth"), mServer.getRequests());

        // Turned, the screen still shows the signed-in side
        assertEquals(1, shownSide());

        // Signing out forgets the PIN and its salt
        mMain.findViewById(R.id.logout_button).performClick();
        // Signing out first asks for confirmation, and the stored values are only checked after
        // the positive button of that dialog is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleFor(100);
        // The "x" default tells a stored empty string apart from a missing key, so both
        // preferences must exist and hold "" after signing out.
        assertEquals("", mPrefs.getString("pin", "x"));
        assertEquals("", mPrefs.getString("salt", "x"));
        // Together with the earlier check, this shows child 1 of the switcher is the signed-in
        // side and child 0 the signed-out side.
        assertEquals(0, shownSide());
    }

    /** The side of the user switcher shown after the screen is turned */
    private int shownSide() {
        // `recreate` runs the destroy and create cycle of a configuration change and yields a new
        // activity instance, so the field is reassigned before any `findViewById`.
        mMain = mController.recreate().get();
        AppTestSupport.idleFor(100);
        return ((ViewSwitcher) mMain.findViewById(R.id.user_switcher)).getDisplayedChild();
    }

    @Test
    public void malformedServiceAddressFailsTheSignIn() throws Exception {
        // With a `pref_url` that is not a URL, the sign-in must end in the same failure toast as a
        // wrong PIN, and no PIN may be stored.
        mPrefs.edit().putString("pref_url", "not a url").commit();
        signIn("123456789", "1234");
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Authentication failed"));
        assertEquals("", mPrefs.getString("pin", ""));
    }

    @Test
    public void wrongPinFailsAndStoresNothing() throws Exception {
        // A wrong PIN gets an answer with `authed` false, after which neither pin nor ref_num may
        // be stored.
        signIn("123456789", "9999");
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Authentication failed"));
        assertEquals("", mPrefs.getString("pin", ""));
        assertEquals("", mPrefs.getString("ref_num", ""));
    }

    @Test
    public void referenceNumberOfOtherThanNineDigitsIsRefusedWithoutARequest() throws Exception {
        // A five-digit number is refused by the screen itself: the field shows the error and the
        // server's request log stays empty.
        signIn("12345", "1234");
        AppTestSupport.idleFor(500);
        assertEquals("Your UAC reference number is 9 digits",
                ((EditText) mMain.findViewById(R.id.ref_num_edit)).getError().toString());
        assertTrue(mServer.getRequests().isEmpty());
    }
}
