/*
 * Shows the stationery's open or closed status and its stNo text, read from the Firestore document
 * stationery/data, with a loader, an offline view and a retry button. onViewCreated binds the
 * views, wires the retry button, starts the load and then logs a stationary_open analytics event
 * tagged with the profile. loadStationaryData switches between three panels. A successful read
 * shows mainView; no connection, a missing document or a failed read shows offlineView. Retry
 * checks connectivity again and reruns the same load.
 */
package com.pelvobex.jueezy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

public class OtherFragment extends Fragment {

    /**
     * Only one panel is visible at a time: loader while fetching, mainView with data, offlineView
     * otherwise.
     */
    LinearLayout mainView, offlineView, loader;
    Button retryBtn;
    TextView stStatus, stNo;
    /**
     * Application object supplying the connectivity check and the Firestore handle database.
     */
    MyApplication myApplication;

    public OtherFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_other, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding happens here rather than in onCreateView, because assignVariables reads
        // getView(), which is only set after onCreateView returns.
        assignVariables();
        setup();
        loadStationaryData();

        if( getContext() == null )
            return ;

        Bundle bundle = new Bundle();
        Profile profile = PreferenceRepository.getProfile(getContext());
        // Event parameter formatted as "email:name".
        bundle.putString("person", profile.getEmail() + ":" + profile.getName());
        FirebaseAnalytics.getInstance(getContext()).logEvent("stationary_open", bundle);
    }

    private void loadStationaryData() {
        // Without a connection no request is made and the offline view is shown at once.
        if( !myApplication.isConnected() )
        {
            loader.setVisibility( View.GONE );
            offlineView.setVisibility( View.VISIBLE );
        }
        else {
            myApplication.database.collection( "stationery" ).document( "data" ).get()
                    .addOnSuccessListener( new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {

                            // The callback can arrive after the fragment has detached, when
                            // getContext() is null, so the view updates are skipped.
                            if( getContext() == null )
                                return ;

                            if( documentSnapshot.exists() )
                            {
                                if( getContext() == null )
                                    return ;

                                String stNo = documentSnapshot.getString( "moNo" );
                                boolean stOpen = documentSnapshot.getBoolean( "open" );
                                // Only a false open value switches the status to CLOSED; otherwise
                                // the status view keeps the text and background from its layout.
                                if( !stOpen )
                                {
                                    OtherFragment.this.stStatus.setText( "CLOSED" );
                                    OtherFragment.this.stStatus.setBackgroundResource( R.drawable.stationery_closed_bg );
                                }
                                OtherFragment.this.stNo.setText( stNo );

                                loader.setVisibility( View.GONE );
                                mainView.setVisibility( View.VISIBLE );
                            }
                            else
                            {
                                // A missing document is shown the same way as being offline, which
                                // leaves retry available.
                                loader.setVisibility( View.GONE );
                                offlineView.setVisibility( View.VISIBLE );
                            }
                        }
                    } )
                    .addOnFailureListener( new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                            // Same detach guard as the success path, so the toast and the retry
                            // view are only shown to an attached fragment.
                            if( getContext() == null )
                                return ;

                            Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_SHORT ).show();
                            loader.setVisibility( View.GONE );
                            offlineView.setVisibility( View.VISIBLE );
                        }
                    } );
        }
    }

    private void setup() {
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reloads only when connected; otherwise it shows a toast and keeps the
                // offline view.
                if( myApplication.isConnected() )
                {
                    // Shows the loader before fetching; the fetch's callbacks hide it again on
                    // every path.
                    offlineView.setVisibility( View.GONE );
                    loader.setVisibility( View.VISIBLE );
                    loadStationaryData();
                }
                else
                    Toast.makeText(getContext(), "You are still offline!", Toast.LENGTH_SHORT ).show();
            }
        });
    }

    private void assignVariables() {
        // The cast requires the app's Application class to be MyApplication.
        myApplication = (MyApplication) getActivity().getApplicationContext();
        mainView = getView().findViewById( R.id.main_view );
        offlineView = getView().findViewById( R.id.offline );
        loader = getView().findViewById( R.id.loader );
        retryBtn = getView().findViewById( R.id.retry );
        stStatus = getView().findViewById( R.id.st_status );
        stNo = getView().findViewById( R.id.st_no );
    }
}
