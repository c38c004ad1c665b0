/*
 * Shows the daily meal menu read from Firestore. onViewCreated binds views, reorders the meal
 * cards by the current hour, then fetches the document for today's date from the menus collection;
 * after that fetch succeeds it fetches tomorrow's document. showData and addChipsForMenu turn each
 * meal field, a comma-separated string, into chip views inside the matching card and make that
 * card visible. The noMenuForToday and firstLoad flags carry state between the two fetches and a
 * delayed timeout, and decide when the loader gives way to the not-found view. Pulling to refresh
 * hands the reload to the host MainActivity.
 */
package com.pelvobex.jueezy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MenuFragment extends Fragment {

    private Context context;

    private FirebaseFirestore database;
    private ConnectivityManager connectivityManager;
    private LottieAnimationView loader;

    private LinearLayout breakfastView;
    private LinearLayout lunchView;
    private LinearLayout refreshmentView;
    private LinearLayout dinnerView;
    private LinearLayout tomBreakfastView;
    private LinearLayout noInternetConnectionView;
    /**
     * Shown when today's fetch fails, when neither today's nor tomorrow's menu is available, or
     * when no chips have appeared five seconds after a showData call.
     */
    private FrameLayout notFoundView;

    /**
     * Written by the today callback before it starts the tomorrow fetch, its only reader; stays
     * false when today's document exists.
     */
    private boolean noMenuForToday = false;
    /**
     * Stays 1 until the first chips are added, then becomes 0. While it is 1, addChipsForMenu
     * hides the loader and shows the note card, and a pending showData timeout switches to the
     * not-found view.
     */
    private int firstLoad = 1;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // assignVariables must run first. repositionCards needs the view, and the fetch and the
        // refresh listener use the database, connectivity manager, loader and refresh layout that
        // it stores.
        assignVariables();
        repositionCards();
        loadDataForToday();
        configureRefreshLayout();
    }

    private void configureRefreshLayout() {
        // The spinner is stopped as soon as the request is passed on, so it never waits for new
        // data. If the host is not a MainActivity, a pull only stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                /*
                Refresh menu request
                 */
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).refreshMenu();
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Keeps only the Breakfast field of tomorrow's document, renamed tomBreakfast so that showData
     * puts it in the tomorrow card and not in today's breakfast card.
     */
    private void loadDataForTomorrow() {
        //Get an instance of calendar
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        String todayAsString = formatter.format(today);

        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        // Calendar.add carries into month and year, so the last day of a month yields the first of
        // the next in the same id format.
        cal.add(Calendar.DATE, 1);
        today = cal.getTime();
        todayAsString = formatter.format(today);

        DocumentReference docRef = database.collection("menus").document(todayAsString);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Map<String, Object> data = new HashMap<>();
                        if (document.contains("Breakfast"))
                            data.put("tomBreakfast", document.getData().get("Breakfast"));
                        showData(data);
                    } else {
                        // The not-found view appears only when today's document is missing too,
                        // here and when this fetch fails.
                        if (noMenuForToday) {
                            loader.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (noMenuForToday) {
                    loader.setVisibility(View.GONE);
                    notFoundView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Document ids must match this pattern: two-digit day, abbreviated month name, four-digit
     * year. The month name is English whatever the device's language, as the admin screen writes it.
     */
    private void loadDataForToday() {
        // When offline, no request is made and the offline view replaces the loader.
        if (isConnected()) {

            //Get an instance of calendar
            Date today = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            String todayAsString = formatter.format(today);

            DocumentReference docRef = database.collection("menus").document(todayAsString);
            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // On success, tomorrow's fetch always follows, whether or not today's document
                    // exists. A failed fetch ends the chain with the not-found view, and tomorrow
                    // is never requested.
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            showData(document.getData());
                        } else {
                            noMenuForToday = true;
                        }
                        loadDataForTomorrow();
                    } else {
                        loader.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            loader.setVisibility(View.GONE);
            noInternetConnectionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once per fetched document, so each call posts its own five-second timeout on the
     * calling thread's looper. When the timeout fires it checks firstLoad: if no chips were added
     * by then, the not-found view is shown. Each value is cast to String, so a meal field must be
     * stored as a string.
     */
    private void showData(Map<String, Object> data) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (firstLoad == 1) {
                    loader.setVisibility(View.GONE);
                    notFoundView.setVisibility(View.VISIBLE);
                }
            }
        }, 5000);
        if (data.containsKey("Breakfast"))
            addChipsForMenu(breakfastView, (String) data.get("Breakfast"));
        if (data.containsKey("Lunch"))
            addChipsForMenu(lunchView, (String) data.get("Lunch"));
        if (data.containsKey("Refreshment"))
            addChipsForMenu(refreshmentView, (String) data.get("Refreshment"));
        if (data.containsKey("Dinner"))
            addChipsForMenu(dinnerView, (String) data.get("Dinner"));
        if (data.containsKey("tomBreakfast"))
            addChipsForMenu(tomBreakfastView, (String) data.get("tomBreakfast"));
    }

    /**
     * Splits the menu string at commas and adds chips to parent. It then makes the view two levels
     * above parent visible, so parent must sit inside a wrapper inside its card.
     */
    private void addChipsForMenu(LinearLayout parent, String menu) {

        String[] chips = menu.split(",");

        for (int i = 0; i < chips.length - 1; i++) {
            String chip = chips[i];
            TextView chipView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_menu_chip, lunchView, false);
            chipView.setText(chip);
            parent.addView(chipView);
        }

        ((ViewGroup)parent.getParent().getParent()).setVisibility(View.VISIBLE);

        // The first card to receive chips hides the loader and may show the info note. Clearing
        // firstLoad makes later cards skip this and turns any pending timeout into a no-op.
        if (firstLoad == 1) {
            loader.setVisibility(View.GONE);
            showNoteCard();
            firstLoad = 0;
        }
    }

    /**
     * Assigned in assignVariables and read by the listener set in configureRefreshLayout.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Keeps the first child of cards_root on top and puts the card predicted for the current hour
     * right after it. The cards after that one follow, then the earlier ones in reverse. At 16:00,
     * for example, predictType gives 2, pos is 3, and the order becomes 0, 3, 4, 5, 2, 1. Only the
     * first six children are kept.
     */
    private void repositionCards() {
        if (getView() == null) {
            return;
        }

        LinearLayout root = getView().findViewById(R.id.cards_root);

        View[] cards = {root.getChildAt(0), root.getChildAt(1), root.getChildAt(2),
                root.getChildAt(3), root.getChildAt(4), root.getChildAt(5)};

        root.removeAllViews();
        root.addView(cards[0]);
        int pos = predictType() + 1; //Added 1 to take into account the OFFSET of other views
        root.addView(cards[pos]); //Predicted card comes right after the first view
        for (int i = pos + 1; i < 6; i++)
            root.addView(cards[i]);

        for (int i = pos - 1; i >= 1; i--)
            root.addView(cards[i]);
        root.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the hour of day to a card index with inclusive upper bounds: hours up to 10 give 0, 11
     * to 15 give 1, 16 and 17 give 2, 18 to 21 give 3, and 22 or 23 give 4. For example, 10:59 has
     * hour 10 and yields 0.
     */
    private static int predictType() {
        int type = 0;
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        cal.get(Calendar.MINUTE);

        if (hours <= 10) {
            type = 0;
        } else if (hours <= 15) {
            type = 1;
        } else if (hours <= 17) {
            type = 2;
        } else if (hours <= 21) {
            type = 3;
        } else {
            type = 4;
        }

        return type;
    }


    /**
     * Only the Wi-Fi and mobile network types are checked; any other network type counts as
     * offline.
     */
    private boolean isConnected() {
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());
    }

    /**
     * Returns early if the fragment has no view, context or activity, which leaves every field
     * null. Otherwise it binds the views and logs two analytics events: menu, with the signed-in
     * user's email or unknown, and menu_new, with the saved profile's email and name joined by a
     * colon.
     */
    private void assignVariables() {
        if (getView() == null || getContext() == null || getActivity() == null) {
            return;
        }

        MyApplication application = (MyApplication) getActivity().getApplicationContext();
        database = FirebaseFirestore.getInstance();
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        breakfastView = getView().findViewById(R.id.breakfast_view);
        lunchView = getView().findViewById(R.id.lunch_view);
        loader = getView().findViewById(R.id.loader);
        refreshmentView = getView().findViewById(R.id.refreshment_view);
        dinnerView = getView().findViewById(R.id.dinner_view);
        tomBreakfastView = getView().findViewById(R.id.tom_breakfast_view);
        noInternetConnectionView = getView().findViewById(R.id.offline);
        notFoundView = getView().findViewById(R.id.not_found);

        swipeRefreshLayout = getView().findViewById(R.id.refresh);

        Bundle bundle = new Bundle();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        bundle.putString("person", user == null ? "unknown" : user.getEmail());
        FirebaseAnalytics.getInstance(getContext()).logEvent("menu", bundle);

        Bundle bundle2 = new Bundle();
        Profile profile = PreferenceRepository.getProfile(getContext());
        bundle2.putString("person", profile.getEmail() + ":" + profile.getName());
        FirebaseAnalytics.getInstance(getContext()).logEvent("menu_new", bundle2);
    }

    /**
     * Shows the info card until the user has tapped got it once. That tap hides the card and
     * records the one-time flag menu_info, so later loads keep it hidden. The click listener is
     * set even when the card stays hidden.
     */
    private void showNoteCard() {
        if (getContext() == null || getView() == null) {
            return;
        }

        if (!PreferenceRepository.isOneTimeDone(getContext(), "menu_info")) {
            getView().findViewById(R.id.info_card).setVisibility(View.VISIBLE);
        }

        getView().findViewById(R.id.got_it).setOnClickListener(view -> {
            if (getView() == null || getContext() == null) {
                return;
            }

            getView().findViewById(R.id.info_card).setVisibility(View.GONE);
            PreferenceRepository.logOneTimeDone(getContext(), "menu_info");
        });
    }


}
