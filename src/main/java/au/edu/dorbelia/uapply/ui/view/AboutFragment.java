/*
 * Builds the about screen. It inflates the layout, fills a text view with a version label, and
 * wires two buttons. Each button starts its own activity, one for the privacy policy and one for
 * the legal notice. The fragment keeps no state between calls; each click builds a new explicit
 * intent.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;

/**
 * Displays information about the app including the build version number and
 * contains links to relevant legal disclaimers etc.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false leaves attaching the returned view to the fragment manager, which places
        // it in the container.
        View rootView = inflater.inflate(R.layout.fragment_uapply_about, container, false);

        TextView displayBuildVersionView = (TextView) rootView.findViewById(R.id.version_view);
        displayBuildVersionView.setText(getBuildVersionString());

        Button privacyButton = (Button) rootView.findViewById(R.id.privacy_button);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayPrivacyPolicyView();
            }
        });

        Button legalButton = (Button) rootView.findViewById(R.id.legal_button);
        legalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayLegalNoticeView();
            }
        });

        return rootView;
    }

    private void displayPrivacyPolicyView() {
        // The hosting activity serves as the Context for this explicit intent, so the fragment
        // must be attached when the button is clicked.
        Intent intent = new Intent(getActivity(), PrivacyActivity.class);
        startActivity(intent);
    }

    private void displayLegalNoticeView() {
        Intent intent = new Intent(getActivity(), LegalActivity.class);
        startActivity(intent);
    }

    private String getBuildVersionString() {
        // The version is a literal here and is not read from the installed package.
        String versionName = "1.2.8";
        // With the literal above, the label reads "Version: 1.2.8".
        return "Version: " + versionName;
    }

}
