/*
 * Builds the home screen: a grid of app features ordered by weight, two buttons that log an
 * analytics event and open web portals in a Custom Tab, and an announcement card filled from
 * Firestore. onViewCreated wires the buttons and fetches announcements once. onResume rebuilds the
 * grid each time, so the values read from the 'features' preferences are current. The announcement
 * card switches between a loader, an offline panel with a retry button, and the text, driven by
 * connectivity and by two independent queries that both write to the same text view. A version
 * value from the server can raise an update dialog that cannot be closed.
 */
package com.pelvobex.jueezy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pelvobex.jueezy.models.Announcement;
import com.pelvobex.jueezy.models.AppFeature;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;
import com.pelvobex.jueezy.widgets.MyGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment {

    /**
     * Set in assignVariables; fetchAnnouncements reads its connectivity check and Firestore
     * database, so onViewCreated assigns it before fetching.
     */
    private MyApplication myApplication;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        assignVariables();
        setup();
        fetchAnnouncements();
    }

    private void setupGrid() {
        boolean isFirstTimeUser;
        SharedPreferences featuresPref = getContext().getSharedPreferences("features", Context.MODE_PRIVATE);
        // When the flag is missing (the first call ever), it is cleared and a seven-day window
        // starts from now; later calls test whether that window has passed.
        isFirstTimeUser = featuresPref.getBoolean("isFirstTime", true);
        boolean isCurrentTimeLessThanExpiry = true;
        if (isFirstTimeUser) {
            SharedPreferences.Editor editor = featuresPref.edit();
            editor.putBoolean("isFirstTime", false);
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits in an int before being added to
            // the long current time.
            editor.putLong("newFeatureExpiry", Calendar.getInstance().getTimeInMillis() + 7 * 24 * 60 * 60 * 1000);
            editor.apply();
        } else {
            // A missing expiry defaults to 0, so the comparison is false and the window counts as
            // over.
            isCurrentTimeLessThanExpiry = Calendar.getInstance().getTimeInMillis() < featuresPref.getLong("newFeatureExpiry", 0);
        }

        List<AppFeature> appFeatures = new ArrayList<>();
        // The boolean argument is the window result for the first three features and false for the
        // rest; the last argument is an int stored under the feature's own title key, 0 if absent.
        appFeatures.add(new AppFeature("AUTO ERP ACCESS", "ERP access that saves time", isCurrentTimeLessThanExpiry, R.drawable.ic_erp, 1, featuresPref.getInt("AUTO ERP ACCESS", 0)));
        appFeatures.add(new AppFeature("PASS FAIL DETECTOR", "Know how much to score", isCurrentTimeLessThanExpiry, R.drawable.ic_pass_fail_detector, 3, featuresPref.getInt("PASS FAIL DETECTOR", 0)));
        appFeatures.add(new AppFeature("BLOGS", "Share your knowledge", isCurrentTimeLessThanExpiry, R.drawable.ic_blogs, 3, featuresPref.getInt("BLOGS", 0)));
        appFeatures.add(new AppFeature("STUDY MATERIAL (β)", "Notes, question papers, etc.", false, R.drawable.ic_study_material, 2, featuresPref.getInt("STUDY MATERIAL (β)", 0)));
        appFeatures.add(new AppFeature("CAMPUS GUIDE", "Location of LTs, Labs, LHs, etc.", false, R.drawable.ic_campus_guide, 2, featuresPref.getInt("CAMPUS GUIDE", 0)));
        appFeatures.add(new AppFeature("CONTACT'S DIRECTORY", "Email id of faculties", false, R.drawable.ic_contacts_directory, 2, featuresPref.getInt("CONTACT'S DIRECTORY", 0)));
        appFeatures.add(new AppFeature("MESS FOOD MENU", "Daily menu updates", false, R.drawable.ic_menu, 2, featuresPref.getInt("MESS FOOD MENU", 0)));
        appFeatures.add(new AppFeature("MENU NOTIFICATIONS", "Timely notifications", false, R.drawable.ic_notifications, 1, featuresPref.getInt("MENU NOTIFICATIONS", 0)));
        appFeatures.add(new AppFeature("OTHER", "Stationery status and no.", false, R.drawable.ic_other, 2, featuresPref.getInt("OTHER", 0)));
        appFeatures.add(new AppFeature("GOOGLE ACTION", "Access Campus Guide & Menu", false, R.drawable.ic_google_assistant, 3, featuresPref.getInt("GOOGLE ACTION", 0)));

        // Subtracting o1 from o2 sorts by getWeight in descending order, so heavier features come
        // first; Collections.sort is stable, so equal weights keep the order listed above.
        Collections.sort(appFeatures, (o1, o2) -> o2.getWeight() - o1.getWeight());

        MyGridView gridView = getView().findViewById(R.id.gridview);
        gridView.setAdapter(new FeaturesAdapter(getContext(), appFeatures));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, not only when the view is created, so values changed in the
        // 'features' preferences show up when the user returns.
        setupGrid();
    }

    private void assignVariables() {
        // Does nothing if the fragment has no context or view yet.
        if (getContext() == null || getView() == null) return;
        myApplication = (MyApplication) getContext().getApplicationContext();

        // Each portal button logs an event whose 'person' parameter is the stored profile's email
        // and name joined by a colon, then opens the portal page in a Custom Tab.
        getView().findViewById(R.id.erp).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            Profile user = PreferenceRepository.getProfile(getContext());
            bundle.putString("person", user.getEmail() + ":" + user.getName());
            FirebaseAnalytics.getInstance(getContext()).logEvent("open_erp", bundle);
            openCustomTab("http://jecrc.academiaerp.com");
        });

        getView().findViewById(R.id.parent_portal).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            Profile user = PreferenceRepository.getProfile(getContext());
            bundle.putString("person", user.getEmail() + ":" + user.getName());
            FirebaseAnalytics.getInstance(getContext()).logEvent("open_parent_portal", bundle);
            openCustomTab("http://sws.jecrcuniversity.edu.in/parentlogin/");
        });
    }

    private void setup() {

    }

    private void fetchAnnouncements() {
        if (getContext() == null || getView() == null) return;
        CardView announcementCard = getView().findViewById(R.id.announcement_card);

        LinearLayout offline = announcementCard.findViewById(R.id.announcement_offline);
        ProgressBar loader = announcementCard.findViewById(R.id.announcement_loader);
        TextView textView = announcementCard.findViewById(R.id.announcement_text);
        Button retry = announcementCard.findViewById(R.id.announcement_retry);
        // Retry hides the offline panel, shows the loader and runs this method again, which also
        // sets this listener again.
        retry.setOnClickListener(v -> {
            offline.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            fetchAnnouncements();
        });

        // Without a connection, neither query is made and only the offline panel is shown.
        if (!myApplication.isConnected()) { // no internet
            offline.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            loader.setVisibility(View.GONE);
        } else { // make network calls
            // Reads the single dashboard/meta document; its announcement field is shown with each
            // ';' turned into a line break, e.g. 'A;B' becomes two lines, and its targetVC field
            // is passed to checkVC.
            myApplication.database.collection("dashboard")
                    .document("meta").get().addOnSuccessListener(snapshot -> {
                // A missing document leaves the card as it was.
                if (!snapshot.exists()) return;
                if (snapshot.contains("announcement")) {
                    textView.setText(snapshot.getString("announcement").replace(";", "\n"));
                    textView.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                    announcementCard.setVisibility(View.VISIBLE);
                }
                if (snapshot.contains("targetVC")) checkVC(snapshot.getLong("targetVC"));
            }).addOnFailureListener(Throwable::printStackTrace);
            // Fetches only announcements whose expiryTs is later than now, so the query itself
            // drops expired ones.
            myApplication.database.collection("announcements")
                    .whereGreaterThan("expiryTs", Calendar.getInstance().getTimeInMillis())
                    .get()
                    .addOnSuccessListener(snapshots -> {
                        List<Announcement> announcements = new ArrayList<>();
                        for (DocumentSnapshot snapshot : snapshots) {
                            if (snapshot.exists()) {
                                announcements.add(new Announcement(snapshot.getString("message"),
                                        snapshot.getLong("announcedTs"),
                                        snapshot.getLong("expiryTs")));
                            }
                        }
                        // With no live announcements the whole card is hidden; otherwise they are
                        // sorted with the Announcement comparator and listed. Because both
                        // callbacks set the same text view, the text shown comes from whichever of
                        // the two runs last.
                        if (announcements.size() == 0) {
                            announcementCard.setVisibility(View.GONE);
                        } else {
                            Collections.sort(announcements, new Announcement.SortByAnnouncedTs());
                            showAnnouncements(textView, announcements);
                            loader.setVisibility(View.GONE);
                            textView.setVisibility(View.VISIBLE);
                            announcementCard.setVisibility(View.VISIBLE);
                        }
                    }).addOnFailureListener(e -> {
                        offline.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);
                        loader.setVisibility(View.GONE);
                    });
        }
    }

    private void checkVC(Long targetVC) {
        if (getContext() == null) return;
        // Only a targetVC above 40 raises the dialog: 41 shows it, 40 or less does nothing.
        if (40L < targetVC) {
            // The click listener is set on the button after show() rather than through
            // setPositiveButton, so tapping UPDATE opens the store page without dismissing the
            // dialog; with setCancelable(false), the dialog cannot be closed.
            new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setTitle("Version not supported")
                    .setMessage("Kindly update the app because this version is no longer supported!")
                    .setPositiveButton("UPDATE", null)
                    .show()
                    .getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view1 -> {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvobex.jueezy"));
                        startActivity(i);
                    });
        }
    }

    private void showAnnouncements(TextView textView, List<Announcement> announcements) {
        StringBuilder builder = new StringBuilder();
        // Formats each time as the hour with AM/PM, then the day and short month name in English,
        // e.g. a 3 PM timestamp begins '03 PM, '.
        SimpleDateFormat format = new SimpleDateFormat("hh a, dd MMM", Locale.ENGLISH);
        boolean isFirst = true;
        for (Announcement announcement : announcements) {
            // A blank line goes between entries but not before the first, giving lines shaped '•
            // <time>: <message>'.
            if (isFirst) isFirst = false;
            else builder.append("\n\n");
            builder.append("• ")
                    .append(format.format(new Date(announcement.getAnnouncedTs())))
                    .append(": ")
                    .append(announcement.getMessage());
        }
        textView.setText(builder.toString());
    }

    private void openCustomTab(String link) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // Colors the toolbar from the colorSecondaryDark resource before the intent is built.
        builder.setToolbarColor(getResources().getColor(R.color.colorSecondaryDark));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(getContext(), Uri.parse(link));
    }
}
