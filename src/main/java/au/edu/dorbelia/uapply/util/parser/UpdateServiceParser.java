/*
 * Reads one update response from a Gson JsonReader and sorts it by key into five lists: courses,
 * offerings, course pages, campuses and institutions. It also reads a few single settings.
 * consumeUpdateService walks the top-level object and hands each known key to a helper. Array keys
 * are converted element by element with Gson and appended to their list. The three URL keys and
 * the version key are written straight into SharedPrefUtility as soon as they are read. The reader
 * is closed at the end, so one instance parses one stream, and the list getters are read
 * afterwards. Unknown keys are skipped with their whole value.
 */
package au.edu.dorbelia.uapply.util.parser;

import android.content.Context;

import au.edu.dorbelia.uapply.model.dao.PubCampus;
import au.edu.dorbelia.uapply.model.dao.PubCourse;
import au.edu.dorbelia.uapply.model.dao.PubInst;
import au.edu.dorbelia.uapply.model.dao.UasCourse;
import au.edu.dorbelia.uapply.model.dao.UasCourseOffering;
import au.edu.dorbelia.uapply.util.SharedPrefUtility;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpdateServiceParser {

    private JsonReader mJsonReader;
    private Gson mGsonConverter;
    /**
     * Preference writes happen during the parse, so if a later part of the stream fails, the URLs
     * already read stay saved while the lists may be only partly filled.
     */
    private SharedPrefUtility mPrefUtility;

    //Course
    private static final String UAS_COURSE = "courses";
    private static final String OFFERING = "offerings";
    private static final String PUB_COURSE = "wcmsCourses";
    private static final String CAMPUS = "wcmsCampuses";
    private static final String INST = "wcmsInstitutions";

    //URL
    private static final String ATAR_URL = "atarUrl";
    private static final String PREF_URL = "prefUrl";
    private static final String OFFER_URL = "offersUrl";

    //App's version
    private static final String VERSION = "androidVersion";

    /**
     * Each list starts empty and only its own helper appends to it; a list whose key is absent
     * stays empty rather than null, and a repeated key appends a second batch.
     */
    private List<UasCourse> uasCourseList = new ArrayList<>();
    private List<UasCourseOffering> offeringList = new ArrayList<>();
    private List<PubCourse> pubCourseList = new ArrayList<>();
    private List<PubCampus> pubCampusList = new ArrayList<>();
    private List<PubInst> pubInstList = new ArrayList<>();
    private JsonToken mJsonToken;


    public UpdateServiceParser(JsonReader jr, Context context){
        mJsonReader = jr;
        mGsonConverter = new Gson();
        mPrefUtility = new SharedPrefUtility(context);
    }

    public void consumeUpdateService() throws IOException{
        mJsonReader.beginObject();

        while(mJsonReader.hasNext()){
            String name = mJsonReader.nextName();
            switch (name) {
                case UAS_COURSE:
                    consumeUasCourseUpdates();
                    break;
                case OFFERING:
                    consumeOfferingUpdates();
                    break;
                case PUB_COURSE:
                    consumePubCourseUpdates();
                    break;
                case CAMPUS:
                    consumePubCampusUpdates();
                    break;
                case INST:
                    consumeInstUpdates();
                    break;
                case ATAR_URL:
                    consumeAtarUrlUpdate();
                    break;
                case PREF_URL:
                    consumePrefUrlUpdate();
                    break;
                case OFFER_URL:
                    consumeOfferUrlUpdate();
                    break;
                case VERSION:
                    consumeAndroidVersionUpdate();
                    break;
                default:
                    // skipValue consumes nested arrays and objects as well, so the loop resumes at
                    // the next name.
                    mJsonReader.skipValue();
            }
        }

        mJsonReader.endObject();
        // Closing also closes the underlying reader, so calling consumeUpdateService twice on one
        // instance fails.
        mJsonReader.close();
    }

    private void consumeUasCourseUpdates() throws IOException{
        mJsonReader.beginArray();

        while(mJsonReader.hasNext()){
            // Gson consumes exactly one element from the shared reader and leaves the cursor on
            // the next element or the closing bracket; endArray then succeeds only because every
            // element was read.
            UasCourse uc = mGsonConverter.fromJson(mJsonReader, UasCourse.class);
            uasCourseList.add(uc);
        }

        mJsonReader.endArray();
    }

    private void consumeOfferingUpdates() throws IOException{
        mJsonReader.beginArray();

        while(mJsonReader.hasNext()){
            UasCourseOffering co = mGsonConverter.fromJson(mJsonReader, UasCourseOffering.class);
            offeringList.add(co);
        }

        mJsonReader.endArray();
    }

    private void consumePubCourseUpdates() throws IOException{
        mJsonReader.beginArray();

        while(mJsonReader.hasNext()){
            PubCourse co = mGsonConverter.fromJson(mJsonReader, PubCourse.class);
            pubCourseList.add(co);
        }

        mJsonReader.endArray();
    }

    private void consumePubCampusUpdates() throws IOException{
        mJsonReader.beginArray();

        while(mJsonReader.hasNext()){
            PubCampus cp = mGsonConverter.fromJson(mJsonReader, PubCampus.class);
            pubCampusList.add(cp);
        }

        mJsonReader.endArray();
    }

    private void consumeInstUpdates() throws IOException{
        mJsonReader.beginArray();

        while(mJsonReader.hasNext()){
            PubInst in = mGsonConverter.fromJson(mJsonReader, PubInst.class);
            pubInstList.add(in);
        }

        mJsonReader.endArray();
    }

    private void consumeAtarUrlUpdate() throws IOException{
        // nextString needs a string or number token; a JSON null here raises IllegalStateException
        // and stops the whole parse, including any keys after this one.
        String url = mJsonReader.nextString();
        mPrefUtility.setAtarUrl(url);
    }

    private void consumePrefUrlUpdate() throws IOException{
        String url = mJsonReader.nextString();
        mPrefUtility.setPreferencesUrl(url);
    }

    private void consumeOfferUrlUpdate() throws IOException{
        String url = mJsonReader.nextString();
        mPrefUtility.setOfferUrl(url);
    }

    private void consumeAndroidVersionUpdate() throws IOException{
        // The flag is worked out from the text alone and saved at once, so if the key repeats, the
        // preference reflects the last value seen.
        boolean isNewVersion = compareCurrVersionWithInstalledVersion(mJsonReader.nextString());
        mPrefUtility.setNewVersion(isNewVersion);
    }

    //A new version is reported whenever the latest version differs from the installed one
    private boolean compareCurrVersionWithInstalledVersion(String latestVersion){
        // Plain string equality, not a numeric comparison: "1.2.9" gives true and "1.2.8" gives
        // false, but an older "1.2.7" or "1.2.8 " with a trailing space also gives true.
        return !"1.2.8".equals(latestVersion);
    }

    /**
     * The getters return the parser's own lists, so changes a caller makes are seen through this
     * instance too.
     */
    public List<UasCourse> getUasCourseList(){
        return this.uasCourseList;
    }

    public List<UasCourseOffering> getOfferingList(){
        return this.offeringList;
    }

    public List<PubCourse> getPubCourseList(){
        return this.pubCourseList;
    }

    public List<PubCampus> getPubCampusList(){
        return this.pubCampusList;
    }

    public List<PubInst> getPubInstList(){
        return this.pubInstList;
    }
}
