/*
 * Stand-in for Google Play services (not served by any reachable registry): only the members
 * that uApply calls, doing their work on this machine.
 */
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final Place mPlace;

    public AutocompletePrediction(Place place) {
        mPlace = place;
    }

    public String getPlaceId() {
        return mPlace.getId();
    }

    public CharSequence getPrimaryText(CharacterStyle style) {
        return styled(mPlace.getName(), style);
    }

    public CharSequence getSecondaryText(CharacterStyle style) {
        return styled(mPlace.getAddress(), style);
    }

    public CharSequence getFullText(CharacterStyle style) {
        return styled(mPlace.getName() + ", " + mPlace.getAddress(), style);
    }

    private static CharSequence styled(CharSequence text, CharacterStyle style) {
        if (style == null) {
            return text.toString();
        }
        SpannableString spannable = new SpannableString(text);
        // This stub styles the whole text, whereas Places applies the style only to the parts that
        // match the query.
        spannable.setSpan(CharacterStyle.wrap(style), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
