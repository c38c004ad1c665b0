/*
 * Lists the stored notification messages as cards, lets the user delete each one or open a
 * message's button links in a Custom Tab, and shows a banner ad underneath. onCreate forces night
 * mode, binds the views, builds the list and then loads the ad. showNotifications reads the
 * messages from PreferenceRepository, sorts them with Message.MessageComparator and inflates one
 * card per message. The size field counts the cards still on screen; the first build and every
 * delete handler share it, so the empty view appears once the last card is removed. Both the back
 * key and the toolbar up arrow return to MainActivity.
 */
package com.pelvobex.jueezy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.pelvobex.jueezy.models.Message;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.util.Collections;
import java.util.List;

public class NotificationsActivity extends AppCompatActivity {

    private LinearLayout notificationsList, notFoundView;
    /**
     * Number of cards currently shown. For example, with 3 messages, three deletes take it from 3
     * to 0 and swap in the not-found view.
     */
    private int size = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets dark mode as the app-wide default before the layout is set, so this screen inflates
        // with night resources.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        setContentView(R.layout.activity_notifications);

        // Views must be bound first, because showNotifications writes to notificationsList and
        // notFoundView.
        assignVariables();
        showNotifications();
        loadAds();
    }

    private void loadAds() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        final AdView mAdView = findViewById( R.id.adView );
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Hides the banner when loading fails, so no empty ad space is left on screen.
        mAdView.setAdListener( new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                mAdView.setVisibility(View.GONE);
            }
        } );
    }

    private void assignVariables() {
        // Relies on the activity theme providing a support action bar; the up arrow it enables is
        // handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        notificationsList = findViewById(R.id.list);
        notFoundView = findViewById(R.id.not_found);
    }

    private void showNotifications() {
        List <Message> notifications = PreferenceRepository.getAllNotifications(this);
        size = notifications.size();
        // With nothing stored, only the not-found view is shown and the sorting and inflation are
        // skipped.
        if( notifications.size() == 0)
        {
            notificationsList.setVisibility(View.GONE);
            notFoundView.setVisibility(View.VISIBLE);
            return ;
        }

        // Sorts before any card is added, so the on-screen order is the comparator's order.
        Collections.sort( notifications, new Message.MessageComparator() );

        for ( final Message message : notifications )
        {
            // Inflated without a parent. The item layout's root is a LinearLayout whose first
            // child is the card, which is what getChildAt(0) depends on.
            LinearLayout layout = ( LinearLayout ) LayoutInflater.from( this ).inflate( R.layout.item_single_notification, null, false );
            MaterialCardView card = (MaterialCardView) layout.getChildAt( 0 );

            final TextView title = card.findViewById( R.id.title );
            TextView date = card.findViewById( R.id.date );
            TextView body = card.findViewById( R.id.body );
            final ImageButton delete = card.findViewById( R.id.delete );
            final MaterialButton positiveButton = card.findViewById( R.id.positive_button );
            final MaterialButton negativeButton = card.findViewById( R.id.negative_button );

            title.setText( message.getTitle() );
            date.setText( message.getDate() );
            body.setText( message.getBody() );

            delete.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes this card from the list and passes the message to the repository for
                    // deletion in its Gson JSON form.
                    notificationsList.removeView( layout );
                    PreferenceRepository.deleteNotification(NotificationsActivity.this, new Gson().toJson( message ) );
                    size --;
                    // Removing the last card gives the same screen as starting with no messages.
                    if( size == 0 )
                    {
                        notFoundView.setVisibility( View.VISIBLE );
                        notificationsList.setVisibility( View.GONE );
                    }
                }
            } );

            // Empty button text hides the button, so only a non-empty label gets a click handler
            // that opens getAction1 (or getAction2 below).
            if( message.getPositiveBtnTxt().equals( "" ) )
                positiveButton.setVisibility( View.GONE );
            else
            {
                positiveButton.setText( message.getPositiveBtnTxt() );
                positiveButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendIntent(message.getAction1());
                    }
                } );
            }

            if( message.getNegativeBtnTxt().equals( "" ) )
                negativeButton.setVisibility( View.GONE );
            else
            {
                negativeButton.setText( message.getNegativeBtnTxt() );
                negativeButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendIntent(message.getAction2());
                    }
                } );
            }

            notificationsList.addView( layout );
        }
    }

    /**
     * Opens the url in a Custom Tab with a colorSecondaryDark toolbar. If no activity can handle
     * it, the ActivityNotFoundException becomes an "Invalid url!" toast instead of a crash.
     */
    private void sendIntent( String url )
    {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(getResources().getColor( R.color.colorSecondaryDark ) );
        CustomTabsIntent  customTabsIntent = builder.build();
        try {
            customTabsIntent.launchUrl(NotificationsActivity.this, Uri.parse(url));
        }
        catch ( ActivityNotFoundException  anf )
        {
            Toast.makeText( this, "Invalid url!", Toast.LENGTH_SHORT ).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the toolbar up arrow through onBackPressed, so both paths end at MainActivity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent( this, MainActivity.class );
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and clears anything
        // above it, instead of stacking a new instance.
        i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity( i );
        finish();
    }
}
