/*
 * Shows a page holding a barcode scanner button and forces landscape while the page is visible.
 * The first visible call stores the activity's requested orientation and switches to landscape,
 * and the next hidden call restores it. The button is looked up once the view exists and is
 * exposed to the host.
 */
package com.brivivik.cocosales.article;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.brivivik.cocosales.R;

public class BarcodeScannerFragment extends Fragment {

    protected Button butBarcodeScanner;
    protected View rootView;

    protected int orientation;
    private boolean orientationSaved;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Before attachment there is no activity, so nothing is saved or changed and the flag
        // keeps its value.
        if (getActivity() == null) {
            return;
        }

        if (isVisibleToUser) {
            // Saves the orientation requested before this page became visible.
            if (!orientationSaved) {
                orientation = getActivity().getRequestedOrientation();
                // The flag keeps repeated visible calls from storing landscape itself as the
                // orientation to return to.
                orientationSaved = true;
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientationSaved) {
            getActivity().setRequestedOrientation(orientation);
            orientationSaved = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_barcode_scanner, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        butBarcodeScanner = (Button) rootView.findViewById(R.id.butBarcodeScanner);

    }

    /**
     * Returns null until onViewCreated has run.
     */
    public Button getBarcodeScannerButton() {
        return this.butBarcodeScanner;
    }
}
