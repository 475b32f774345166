package au.edu.dorbelia.uapply;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TableLayout;

import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.properties.UaProperty;
import au.edu.dorbelia.uapply.util.DateUtility;
import au.edu.dorbelia.uapply.util.HttpsConnectionHelper;
import au.edu.dorbelia.uapply.util.SharedPrefUtility;
import au.edu.dorbelia.uapply.util.parser.UpdateServiceParser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Launch screen. It uses the stored last-update date to decide whether to fetch course changes
 * from the web service before opening MainActivityMat.
 */
public class LaunchScreenActivity extends Activity
{
    private SharedPrefUtility   mPrefUtility;

    private TableLayout         mSpinner;

    private AppDataManager      mAppDataManager;

    private HttpsConnectionHelper mConnection;
    private UpdateServiceParser mParser;

    private boolean             isUpdateSuccessful;

    /**
     * Passed to HttpsConnectionHelper in this order: read timeout, then connect timeout.
     */
    private static final int  READ_TIMEOUT = 10000;
    private static final int CONNECT_TIMEOUT = 15000;
    public static final String REQUEST_GET = "GET";

    private static final String DEFAULT_DATE = "2019-04-03";
    private static final String DEFAULT_URL =
            "https://service.example/api/courses" + "?d=" + DEFAULT_DATE
                    + "&k=" + "YOUR_API_KEY";
    /**
     * URL_PREFIX + date + URL_SUFFIX has the same shape as DEFAULT_URL, with the stored date in
     * place of DEFAULT_DATE. The date is appended as stored, without encoding.
     */
    private static final String URL_PREFIX =
            "https://service.example/api/courses" + "?d=";
    private static final String URL_SUFFIX =
            "&k=" + "YOUR_API_KEY";

    /**
     * Delay in milliseconds before MainActivityMat is started, given to Handler.postDelayed.
     */
    private static final int TRANSITION_DELAY = 750;

    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.launcher_screen);

        mPrefUtility = new SharedPrefUtility(this);
        mSpinner = (TableLayout) findViewById(R.id.spinner_box_container);

        //  If the saved admission year is older than 2020, clear out the shared
        //  preferences that contain user choices and update the latter to 2020
        if (mPrefUtility.getAdmissionYear() < UaProperty.ADMISSION_YEAR)
        {
            mPrefUtility.clearSharedPrefs();
            mPrefUtility.setAdmissionYear(UaProperty.ADMISSION_YEAR);
        }

        // Below DB version 8, blanking the last-updated date sends the next step down the
        // first-run path, so the fetch starts from DEFAULT_DATE. Stamping 8 makes this run only
        // once.
        if (mPrefUtility.getDbVersion() < 8)
        {
            mPrefUtility.setDateLastUpdated("");
            mPrefUtility.setDbVersion(8);
        }

        //  Get last database update date
        String lastUpdated = mPrefUtility.getDateLastUpdated();

        // Compared by exact string equality, so this must use the same format that onPostExecute
        // stores through DateUtility.getTodayAsString().
        String todayDate = DateUtility.getTodayAsString();

        //  If run first time, i.e. last updated date has not yet been set,
        //  use default date to build URL;
        if (lastUpdated.equals(""))
        {
            // Set before the task starts because doInBackground and parseJson read it. The
            // "already updated today" branch never starts the task and leaves it unset.
            activity = this;
            new AsyncCourseUpdate().execute(DEFAULT_URL);
        }
        //  Transition immediately into Home screen if database has already been updated today.
        else if (lastUpdated.equals(todayDate))
        {
            transitionToHome();
        }
        //  In all other cases perform update from webservice and go into Home screen subsequently
        else
        {
            activity = this;
            String url = URL_PREFIX + lastUpdated + URL_SUFFIX;
            new AsyncCourseUpdate().execute(url);
        }
    }

    /**
     * Runs the network fetch and the DB update off the UI thread. onPreExecute and onPostExecute
     * run on the UI thread, so they can touch mSpinner. Home is always opened afterwards, whether
     * or not the update succeeded.
     */
    private class AsyncCourseUpdate extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            mAppDataManager = AppDataManager.get(activity);
            URL targetUrl = setUpdateServiceUrl(params[0]);
            if (connectToUpdateService(targetUrl))
            {
                // Stays false when the connection fails, so the last-updated date is not advanced.
                isUpdateSuccessful = processInputStreamAndUpdateLocalStore();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void string)
        {
            super.onPostExecute(string);
            // The date only moves forward after a full parse and store. On failure, the next
            // launch requests the same range again.
            if (isUpdateSuccessful)
                mPrefUtility.setDateLastUpdated(DateUtility.getTodayAsString());
            mSpinner.setVisibility(View.GONE);
            transitionToHome();
        }
    }

    /**
     *  Launch Main Activity instance after a short delay
     */
    private void transitionToHome()
    {
        final Intent intent = new Intent(LaunchScreenActivity.this, MainActivityMat.class);
        // The Handler is created on the calling thread, which is the UI thread in both callers, so
        // run() executes there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, TRANSITION_DELAY);
    }

    /**
     *   Try to turn String into URL object. If not return null
     *
     * @return  URL object
     */
    private URL setUpdateServiceUrl(String strUrl)
    {
        try
        {
            return createUrlFromString(strUrl);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /**
     *  Turn URL string into URL object
     *
     * @return  URL object
     * @throws MalformedURLException  if bad String convert to URL
     */
    private URL createUrlFromString(String strUrl) throws MalformedURLException
    {
        return new URL(strUrl);
    }

    /**
     *   Test if connection to the update Service is successful
     *
     * @return  true if it succeeds, false, if it throws an exception
     */
    private boolean connectToUpdateService(URL targetUrl)
    {
        try
        {
            mConnection = createHttpsConnection(targetUrl);
            mConnection.setConnectionParameters();
            mConnection.httpsConnect();
            // A non-OK response is turned into an IOException so that it takes the same false path
            // as a connection error.
            if (!mConnection.isHttpsResponseOK())
                throw new IOException();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     *   Gets Connection object set up
     *
     * @return  Connection object with all parameters set
     */
    private HttpsConnectionHelper createHttpsConnection(URL targetUrl)
    {
        return new HttpsConnectionHelper(targetUrl, READ_TIMEOUT, CONNECT_TIMEOUT, REQUEST_GET);
    }

    /**
     *  Invoke method to update local data store.
     *
     * @return  true if update is successful or false if Exception is caught
     */
    private boolean processInputStreamAndUpdateLocalStore()
    {
        // Starts true; only an IOException from parsing or reading the stream turns it false.
        boolean result = true;
        try
        {
            parseJson(setupNewJsonReader());
            updateLocalStoreFromProcessedInputStream();
        }
        catch (IOException e)
        {
            result = false;
        }
        finally
        {
            // Runs on success and on failure alike, so the connection is released before the
            // method returns.
            mConnection.httpsDisconnect();
        }
        return result;
    }

    /**
     *  Processes the input stream into JsonReader object
     *
     * @return  JsonReader instance parsing the input stream
     *
     * @throws  IOException from failing to retrieve input stream
     */
    private JsonReader setupNewJsonReader() throws IOException
    {
        return new JsonReader(new InputStreamReader(getUpdateServiceStream()));
    }

    /**
     *   Get open input stream from the update Service response
     *
     * @return  Connection stream
     *
     * @throws  IOException from failing to retrieve input stream
     */
    private InputStream getUpdateServiceStream() throws IOException
    {
        return mConnection.getHttpsConnectionInputStream();
    }

    /**
     *  Parses the unbuffered character stream. Calls
     *  a series of typed deserializers depending on the data items that need
     *  to be inserted in the database
     *
     * @param reader JsonReader instance parsing an input stream
     *
     * @throws IOException from issues with the the reader
     */
    private void parseJson(JsonReader reader) throws IOException
    {
        mParser = new UpdateServiceParser(reader, activity);
        mParser.consumeUpdateService();
    }

    /**
     *  Updates local DB from data processed from the input stream
     */
     private void updateLocalStoreFromProcessedInputStream()
     {
        // Each table is written only when the parser produced rows for it, so an empty list leaves
        // existing rows as they are. Order of writes: institutions, campuses, UAS courses,
        // offerings, published courses.
        if (hasDataToUpdate(mParser.getPubInstList()))
            mAppDataManager.qryUpdateWcmsInst(mParser.getPubInstList());

        if (hasDataToUpdate(mParser.getPubCampusList()))
            mAppDataManager.qryUpdateWcmsCampus(mParser.getPubCampusList());

        if (hasDataToUpdate(mParser.getUasCourseList()))
            mAppDataManager.qryUpdateUasCourse(mParser.getUasCourseList());

        if (hasDataToUpdate(mParser.getOfferingList()))
            mAppDataManager.qryUpdateUasCourseOffering(mParser.getOfferingList());

        if (hasDataToUpdate(mParser.getPubCourseList()))
            mAppDataManager.qryUpdateWcmsCourse(mParser.getPubCourseList());
     }

    /**
     *  To prevent updating local store with empty data
     *
     * @param list List to be tested
     * @return  true if list isn't empty
     */
    private boolean hasDataToUpdate(List list)
    {
        return (list.size() > 0);
    }

}
