/*
 * Exercises the offers list and the offer details screens against the local admissions server.
 * `setUp` fixes the default time zone, resets the app, starts the server, sets `offer_url` and
 * signs an applicant in, so every test opens OfferActivity already signed in. The helpers open the
 * list and wait for loading to end, build a row straight from the adapter, and click a row to
 * build OfferDetailActivity from the intent the list started for a result. A further helper
 * presses the positive button of the latest dialog.
 */
package au.edu.dorbelia.uapply.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import admissions.AdmissionsServer;

import au.edu.dorbelia.uapply.AppTestSupport;
import au.edu.dorbelia.uapply.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OfferTest {

    /**
     * Captured when the class loads, before `setUp` changes it, so `tearDown` can restore the
     * JVM's own zone for later test classes.
     */
    private static final TimeZone DEFAULT_ZONE = TimeZone.getDefault();

    private AdmissionsServer mServer;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        // A fixed zone keeps the shown dates, such as 24-Feb-2020, independent of the machine
        // running the tests. The answer test builds its "today" string in this same zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        AppTestSupport.resetApp();
        mServer = AppTestSupport.server();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // `commit` writes synchronously, so the address is stored before any activity reads it.
        mPrefs.edit().putString("offer_url", "https://service.example/offers").commit();
        AppTestSupport.signedInAs("123456789", "1234");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(DEFAULT_ZONE);
    }

    private static OfferActivity openOffers() throws Exception {
        OfferActivity offers = Robolectric.buildActivity(OfferActivity.class).setup().get();
        // The progress container going GONE marks the end of the load, whether it ended in the
        // list, the no-offer view or the error view; the tests below rely on this for all three.
        AppTestSupport.waitFor(() -> offers.findViewById(R.id.prog_bar_container).getVisibility() == View.GONE);
        return offers;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(OfferActivity offers, int position) {
        ListView list = (ListView) offers.findViewById(R.id.offer_listview);
        // Passing no convertView makes the adapter inflate a fresh row, so rows can be read
        // without the ListView laying them out.
        return list.getAdapter().getView(position, null, list);
    }

    private static OfferDetailActivity openDetails(OfferActivity offers, int position) {
        ListView list = (ListView) offers.findViewById(R.id.offer_listview);
        list.performItemClick(row(offers, position), position, 0);
        // This only peeks, so the intent stays recorded and the answer test can later take it with
        // `getNextStartedActivityForResult` to pass the result back.
        Intent details = shadowOf(offers).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(OfferDetailActivity.class, details).setup().get();
    }

    private static void confirmDialog() {
        // Idles first so that the confirmation dialog opened by the button click exists before its
        // positive button is pressed.
        AppTestSupport.idleFor(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void offersListShowsCountCodeDateCourseAndStatus() throws Exception {
        OfferActivity offers = openOffers();
        assertEquals("3 offers", text(offers, R.id.offer_count_view));

        View first = row(offers, 0);
        assertEquals("511001", ((TextView) first.findViewById(R.id.offer_code_view)).getText().toString());
        assertEquals("24-Feb-2020", ((TextView) first.findViewById(R.id.offer_date_view)).getText().toString());
        assertEquals("Bachelor of Science at Dorbelia City campus",
                ((TextView) first.findViewById(R.id.offer_course_view)).getText().toString());
        // Row 0 is unanswered and shows no status icon, while row 2 is already accepted and shows
        // the filled check glyph.
        assertEquals(View.GONE, first.findViewById(R.id.offer_status_icon_main).getVisibility());

        TextView accepted = (TextView) row(offers, 2).findViewById(R.id.offer_status_icon_main);
        assertEquals(View.VISIBLE, accepted.getVisibility());
        assertEquals(offers.getString(R.string.ion_check_circ_filled), accepted.getText().toString());
    }

    @Test
    public void applicantWithoutOffersSeesTheNoOfferView() throws Exception {
        // Overrides the sign-in from `setUp` with an applicant who has no offers, so the empty
        // state replaces the list.
        AppTestSupport.signedInAs("987654321", "4321");
        OfferActivity offers = openOffers();
        assertEquals(View.VISIBLE, offers.findViewById(R.id.no_offer_cont).getVisibility());
        assertEquals(View.GONE, offers.findViewById(R.id.offer_listview).getVisibility());
    }

    @Test
    public void serviceDownShowsTheErrorViewAndRetryLoadsTheList() throws Exception {
        // With the server stopped the first load fails into the error view; starting it again
        // before pressing retry lets the second load reach it.
        AppTestSupport.stopServer();
        OfferActivity offers = openOffers();
        assertEquals(View.VISIBLE, offers.findViewById(R.id.offer_conn_err).getVisibility());

        AppTestSupport.server();
        offers.findViewById(R.id.conn_retry_button).performClick();
        AppTestSupport.waitFor(() -> offers.findViewById(R.id.prog_bar_container).getVisibility() == View.GONE);
        assertEquals("3 offers", text(offers, R.id.offer_count_view));
    }

    @Test
    public void acceptAndRejectAreSentShownAndPassedBackToTheList() throws Exception {
        // Formatted with the default locale and the zone set in `setUp`, in the same dd-MMM-yyyy
        // form that the status line uses.
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        String[][] answers = {{"accept", "Accepted on "}, {"reject", "Rejected on "}};
        for (String[] answer : answers) {
            // Both passes answer the offer in row 0, which the server refuses once it has been
            // answered. Each pass therefore relies on `server()` returning a server whose
            // applicants have been read afresh.
            mServer = AppTestSupport.server();
            OfferActivity offers = openOffers();
            OfferDetailActivity details = openDetails(offers, 0);
            details.findViewById(answer[0].equals("accept") ? R.id.accept_offer_button : R.id.reject_offer_button)
                    .performClick();
            confirmDialog();
            AppTestSupport.waitFor(() -> details.findViewById(R.id.offer_status_view).getVisibility() == View.VISIBLE);

            // The status line is the fixed prefix followed by today's date. In the request log,
            // entry 0 is the list load and entry 1 the answer, which is why the path check below
            // reads index 1.
            assertEquals(answer[1] + today, text(details, R.id.offer_status_view));
            assertEquals(View.GONE, details.findViewById(R.id.accept_offer_button).getVisibility());
            // The PIN goes in the body, not in the address
            assertEquals("POST /offers/api/offers/respond", mServer.getRequests().get(1));

            // Robolectric does not return a started activity's result to its caller, so the list's
            // recorded intent and the details screen's result code and data are handed to the list
            // by hand.
            shadowOf(offers).receiveResult(shadowOf(offers).getNextStartedActivityForResult().intent,
                    shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
            assertEquals(View.VISIBLE, row(offers, 0).findViewById(R.id.offer_status_icon_main).getVisibility());

            // The service keeps the answer
            OfferActivity reopened = openOffers();
            // Built as a new activity, this list loads its offers from the server again rather
            // than from the result passed above.
            assertEquals(View.VISIBLE, row(reopened, 0).findViewById(R.id.offer_status_icon_main).getVisibility());
        }
    }

    @Test
    public void refusedAnswerShowsTheErrorDialogAndKeepsTheStatus() throws Exception {
        OfferActivity offers = openOffers();
        OfferDetailActivity details = openDetails(offers, 0);
        // Changing the stored PIN after the details are open makes the answer request fail
        // authentication while the screen still shows the offer.
        AppTestSupport.signedInAs("123456789", "9999");
        details.findViewById(R.id.accept_offer_button).performClick();
        confirmDialog();
        // The wait needs three things together: loading has ended, a dialog exists, and that
        // dialog has the error title. The earlier confirmation dialog would satisfy the second
        // check on its own.
        AppTestSupport.waitFor(() -> details.findViewById(R.id.prog_bar_container).getVisibility() == View.GONE
                && ShadowDialog.getLatestDialog() != null
                && details.getString(R.string.dialog_error_title).equals(
                        shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString()));
        assertEquals(View.VISIBLE, details.findViewById(R.id.accept_offer_button).getVisibility());
        // RESULT_CANCELED is what an activity reports when it never set a result, so the list gets
        // nothing to change.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
    }

    @Test
    public void infoButtonOpensTheBrochureOrTheDefaultPage() throws Exception {
        OfferActivity offers = openOffers();
        // Offer 1 has no brochure link, so the web view must load the default page on the offers
        // site.
        OfferDetailActivity details = openDetails(offers, 1);
        details.findViewById(R.id.offer_info_button).performClick();
        OfferWebViewActivity page = Robolectric.buildActivity(OfferWebViewActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals("https://offers.example/offers/staticPages/no_brochure_link.html",
                shadowOf((WebView) page.findViewById(R.id.atar_view)).getLastLoadedUrl());
    }

    @Test
    public void offerThatCantBeAcceptedOnlineShowsPendingTextAndNoButtons() throws Exception {
        OfferActivity offers = openOffers();
        OfferDetailActivity details = openDetails(offers, 1);
        assertEquals(details.getString(R.string.offer_accept_online_false), text(details, R.id.offer_status_view));
        assertEquals(View.GONE, details.findViewById(R.id.accept_offer_button).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.reject_offer_button).getVisibility());
    }
}
