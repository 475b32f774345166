/*
 * Feeds Places API autocomplete predictions into a dropdown list. Filtering runs the query for the
 * typed text on the Filter's worker thread and blocks until the result arrives; publishResults
 * then swaps the frozen predictions into mResults on the UI thread. getCount, getItem and getView
 * read only mResults, not ArrayAdapter's own list. Queries use the bounds and filter held by the
 * adapter, and setBounds changes the bounds for later queries. A failed query returns no list and
 * may raise a single toast for the adapter's lifetime.
 */
package au.edu.dorbelia.uapply.util.location.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AddressAutocompAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private static final String TAG = "AddressAutocompAdapter";
    /**
     * One shared bold span, which getPrimaryText and getSecondaryText apply to the parts of each
     * prediction that match the query.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    private ArrayList<AutocompletePrediction> mResults;
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mFilter;
    /**
     * Cleared by the first failure whose code matches either toast case, so at most one toast is
     * ever shown by this adapter.
     */
    private boolean firstError = true;

    public AddressAutocompAdapter(Context context, GoogleApiClient googleClient, LatLngBounds bounds, AutocompleteFilter filter){
        // The built-in two-line row supplies the text1 and text2 views that getView fills with
        // primary and secondary text.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);

        this.mGoogleApiClient = googleClient;
        this.mBounds = bounds;
        this.mFilter = filter;
    }

    public void setBounds(LatLngBounds bounds){
        mBounds = bounds;
    }

    @Override
    public int getCount(){
        // mResults stays null until the first filter publishes, so the list reads as empty until
        // then.
        return mResults == null ? 0 : mResults.size();
    }

    @Override
    public AutocompletePrediction getItem(int position){
        return mResults.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // super inflates or reuses the row; its default text is then replaced with the styled
        // prediction text.
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);

        TextView primaryTV = (TextView) row.findViewById(android.R.id.text1);
        TextView secondaryTV = (TextView) row.findViewById(android.R.id.text2);
        primaryTV.setText(item.getPrimaryText(STYLE_BOLD));
        secondaryTV.setText(item.getSecondaryText(STYLE_BOLD));

        return row;
    }

    @Override
    public Filter getFilter(){
        Filter filter = new Filter(){
            @Override
            protected FilterResults performFiltering(CharSequence constraint){
                FilterResults results = new FilterResults();
                // A null constraint leaves the results with null values and a count of 0.
                if(constraint != null){
                    ArrayList<AutocompletePrediction> predictions = getAutocomplete(constraint);
                    if(predictions != null){
                        results.values = predictions;
                        results.count = predictions.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results){
                // The list changes here, on the UI thread that reads it
                mResults = results != null ? (ArrayList<AutocompletePrediction>) results.values : null;
                // A positive count refreshes the list; an empty but non-null result invalidates
                // it; null values send no notification.
                if(results != null && results.count > 0){
                    notifyDataSetChanged();
                }else{
                    if(mResults != null){
                        notifyDataSetInvalidated();
                    }
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue){
                if(resultValue instanceof AutocompletePrediction){
                    // The unstyled full text is what the field shows once a prediction is picked.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                }else{
                    return super.convertResultToString(resultValue);
                }
            }
        };
        return filter;
    }

    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint){
        // Without a connected client no query is made and null is returned, so nothing gets
        // published.
        if(mGoogleApiClient.isConnected()){
            PendingResult<AutocompletePredictionBuffer> result =
                    Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                            mBounds, mFilter);

            // Blocks the filter's worker thread for up to 60 seconds while waiting for the buffer.
            AutocompletePredictionBuffer autocompletePredictions = result.await(60, TimeUnit.SECONDS);
            final Status status = autocompletePredictions.getStatus();
            if(!status.isSuccess()){
                Log.e(TAG, "Error getting autocomplete prediction API call: " + status.getStatusCode());
                // The buffer is released here because no items will be copied from it on failure.
                autocompletePredictions.release();

                // Each status code has its own message, but both check and clear the same
                // firstError flag.
                if (status.getStatusCode() == 7 && firstError){
                    firstError = false;
                    Toast toast = Toast.makeText(getContext(), "Unable to connect to Google Play Services. Please check your internet connection and try again.",
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }

                if (status.getStatusCode() == 9001 && firstError){
                    firstError = false;
                    Toast toast = Toast.makeText(getContext(), "Service currently unavailable. Please try setting your preferred location later.",
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }

                return null;
            }

            // Copies the frozen predictions into an ArrayList and closes the buffer, so the list
            // outlives the buffer.
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        }
        Log.e(TAG, "Google API client is not connected for autocomplete query.");
        return null;
    }
}
