// Stand-in for the Google Play services maps API (com.google.android.gms.maps): not served by any
// registry here, and the maps service behind it (a host program and renderer) cannot run here. It
// draws no map: it keeps what it is given and SupportMapFragment shows that as plain text lines.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Its view is a TextView filling the container that shows GoogleMap's text, redrawn on every
 * change. A click on it is passed to the map's click listener. getMapAsync hands the map over at
 * once when the view exists, otherwise when onViewCreated (or onActivityCreated) runs.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap = new GoogleMap();
    private List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private TextView mTextView;

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady(mMap);
        } else {
            mPendingCallbacks.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTextView = new TextView(inflater.getContext());
        mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.performMapClick();
            }
        });
        mMap.setOnChangeListener(new Runnable() {
            @Override
            public void run() {
                showMap();
            }
        });
        showMap();
        return mTextView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverPendingCallbacks();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            deliverPendingCallbacks();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap.setOnChangeListener(null);
        mTextView = null;
    }

    private void showMap() {
        if (mTextView != null) {
            mTextView.setText(mMap.getText());
        }
    }

    private void deliverPendingCallbacks() {
        List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
        mPendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mMap);
        }
    }
}
