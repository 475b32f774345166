/*
 * Reads one JSON response from a Gson JsonReader in a single streaming pass and keeps the parsed
 * values in fields for the getters. consumeOfferService expects a top-level object whose "offers"
 * array is turned into CourseOffer objects. consumeOfferResponseService expects one with "authed",
 * "error" and a nested "respondedOffer" object that carries a response code and date. Both entry
 * points open the top-level object and close the reader at the end, so an instance can run only
 * one of them, once, and the getters are meaningful only afterwards. Unknown keys are skipped
 * along with their whole value.
 */
package au.edu.dorbelia.uapply.util.parser;

import au.edu.dorbelia.uapply.model.CourseOffer;
import au.edu.dorbelia.uapply.util.DateUtility;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OfferServiceParser {

    //Parser path #1
    private static final String OFFER = "offers";

    //Parser path #2
    private static final String AUTH = "authed";
    private static final String ERROR = "error";
    private static final String RES_OFFER = "respondedOffer";

    //Parser path #3
    private static final String RES_CODE = "responseCode";
    private static final String RES_DATE = "responseDate";

    //Offer object
    private static final String CODE = "courseCode";
    private static final String REF_NUM = "refNum";

    /**
     * Shared cursor: each consume method starts where the previous one stopped, so each must read
     * exactly the value that belongs to its key.
     */
    private JsonReader mJsonReader;
    private Gson mGsonConverter;

    /**
     * Filled only by consumeOfferStream; a repeated "offers" key appends its array to the first,
     * and the getter hands out this same list.
     */
    private List<CourseOffer> offerList = new ArrayList<>();
    /**
     * Fields that are never set keep their Java defaults of false, 0 and null, so a missing
     * "authed" reads as not authed and a missing date reads as 0.
     */
    private boolean isAuthed, hasError;
    private long offerResponseDate;
    private String offerResponseCode;

    public OfferServiceParser(JsonReader jr){
        mJsonReader = jr;
        mGsonConverter = new Gson();
    }

    //Main method to consume the JSON stream and retrieve all the offers object
    public void consumeOfferService() throws IOException{
        mJsonReader.beginObject();

        while(mJsonReader.hasNext()){
            String name = mJsonReader.nextName();
            switch (name) {
                case OFFER:
                    consumeOfferStream();
                    break;
                default:
                    // skipValue consumes the whole value, including nested arrays or objects, so
                    // the loop lands on the next name.
                    mJsonReader.skipValue();
                    break;
            }
        }

        mJsonReader.endObject();
        // Closing also closes the underlying reader, so a second consume call on this instance
        // fails.
        mJsonReader.close();
    }

    private void consumeOfferStream() throws IOException{
        mJsonReader.beginArray();

        //Each offer is its own object, so we are able to call on Gson to handle
        //the deserialisation into our model class
        while(mJsonReader.hasNext()){
            // Gson reads exactly one array element from the shared reader and leaves it on the
            // next element or on the array end.
            CourseOffer offer = mGsonConverter.fromJson(mJsonReader, CourseOffer.class);
            offerList.add(offer);
        }

        mJsonReader.endArray();
    }

    //Main method to consume the JSON stream and obtain the response code and date
    public void consumeOfferResponseService() throws IOException{
        mJsonReader.beginObject();

        while(mJsonReader.hasNext()){
            String name = mJsonReader.nextName();
            switch (name) {
                case AUTH:
                    //consume boolean object
                    consumeAuthedObj();
                    break;
                case ERROR:
                    //consume boolean object
                    consumeErrorObj();
                    break;
                case RES_OFFER:
                    consumeRespondedOfferDetailsObj();
                    break;
                default:
                    mJsonReader.skipValue();
                    break;
            }
        }

        mJsonReader.endObject();
        mJsonReader.close();
    }

    private void consumeAuthedObj() throws IOException{
        // nextBoolean accepts only a JSON boolean; a string such as "true" or a null raises
        // IllegalStateException and stops the parse.
        isAuthed = mJsonReader.nextBoolean();

    }

    private void consumeErrorObj() throws IOException{
        hasError = mJsonReader.nextBoolean();
    }

    private void consumeRespondedOfferDetailsObj() throws IOException{
        mJsonReader.beginObject();

        while(mJsonReader.hasNext()){
            String name = mJsonReader.nextName();
            switch (name) {
                case RES_DATE:
                    consumeResponseDateObj();
                    break;
                case RES_CODE:
                    consumeResponseCodeObj();
                    break;
                default:
                    mJsonReader.skipValue();
                    break;
            }
        }

        mJsonReader.endObject();
    }

    //Parses formatted date into milliseconds
    private void consumeResponseDateObj() throws IOException{
        // Only the first ten characters are kept, so a value with a time part after the date still
        // fits the yyyy-MM-dd pattern; a string shorter than ten characters throws
        // StringIndexOutOfBoundsException before any conversion.
        offerResponseDate = DateUtility.getDateStringAsLong(mJsonReader.nextString().substring(0,10).trim(), "yyyy-MM-dd");
    }

    private void consumeResponseCodeObj() throws IOException{
        // nextString also accepts a JSON number and returns its text, so a numeric code is stored
        // as a string.
        offerResponseCode = mJsonReader.nextString();
    }

    public List<CourseOffer> getOfferList(){
        return this.offerList;
    }

    public boolean isAuthed(){
        return this.isAuthed;
    }

    public boolean hasError(){
        return this.hasError;
    }

    public long getOfferResponseDate(){
        return this.offerResponseDate;
    }

    public String getOfferResponseCode(){
        return this.offerResponseCode;
    }
}
