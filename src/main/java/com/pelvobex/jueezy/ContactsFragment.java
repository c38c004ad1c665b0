/*
 * Lets the user search a contact directory and view one entry. On view creation it parses a
 * bundled JSON list from a raw resource with Gson into contacts and copies each name into names,
 * which backs the autocomplete field's adapter. Each non-empty keystroke restarts a 1.3-second
 * delay; when it fires while online and no known name starts with the typed text, a Firestore
 * query appends up to five more contacts to contacts, names and the adapter. Picking a suggestion
 * maps its name back to a Contact and fills the details panel, with save and WhatsApp buttons only
 * when the contact has a number.
 */
package com.pelvobex.jueezy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvobex.jueezy.models.Contact;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;
import com.pelvobex.jueezy.widgets.InstantAutoCompleteTextView;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment {

    private LinearLayout introView;
    private LinearLayout contactView;
    private InstantAutoCompleteTextView searchFacultyTv;
    /**
     * Filled in step with names: initialize and loadSuggestions append a contact and its name
     * together, and the item click handler uses a name's position in names as the index into this
     * list.
     */
    private List<Contact> contacts = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private List<String> depsList;
    private ConnectivityManager connectivityManager;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; it only ever
     * runs the pending suggestion lookup.
     */
    private Handler suggestionsHandler = new Handler();
    /**
     * The lookup waiting in suggestionsHandler, kept so the next keystroke can cancel it before
     * scheduling a new one.
     */
    private Runnable suggestionsRunnable;
    private ProgressBar suggestionsLoader;
    private LinearLayout noAddView;
    private ImageButton searchClear;
    private String deviceId;
    private long falseCount;
    private FirebaseFirestore database;


    public ContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contacts_directory, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialize();
    }

    private void initialize() {
        database = FirebaseFirestore.getInstance();

        suggestionsLoader = getView().findViewById(R.id.suggestion_loader);

        searchFacultyTv = getView().findViewById(R.id.search_faculty);
        searchFacultyTv.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text schedules nothing, so clearing the field does not start a lookup.
                if (s.length() > 0) querySuggestions(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchFacultyTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing first leaves the field empty once the picked contact is shown.
                searchFacultyTv.setText("");

                // The adapter position is turned back into a name and then into an index in names,
                // because contacts and names share positions while the adapter's own order can
                // differ once filtered.
                String name = adapter.getItem(position);
                int contactIndex = names.indexOf(name);
                Contact contact = contacts.get(contactIndex);
                showContact(contact);
            }
        });

        searchClear = getView().findViewById(R.id.search_contact_clear);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFacultyTv.setText("");
            }
        });


        // Reads the whole resource into a buffer sized from available(), then Gson turns it into a
        // List of Contact through the TypeToken. On any failure contacts may be left as it was and
        // a toast is shown; the adapter is still built from whatever names holds.
        try (InputStream is = getResources().openRawResource(R.raw.c)) {
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) != -1) ;

            String json = new String(buffer);

            Type listType = new TypeToken<List<Contact>>() {
            }.getType();

            Gson gson = new Gson();

            contacts = gson.fromJson(json, listType);
            for(Contact contact: contacts){
                names.add(contact.getName());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_SHORT).show();
        }

        adapter = new ArrayAdapter<>(getContext(), R.layout.item_autocomplete_suggestion, R.id.item, names);
        searchFacultyTv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        introView = getView().findViewById(R.id.intro);
        contactView = getView().findViewById(R.id.contact_details);

        noAddView = getView().findViewById(R.id.no_add_view);

        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);


        // The info card is shown until the user taps got_it once; that tap records the one-time
        // flag so later views keep it hidden.
        if(!PreferenceRepository.isOneTimeDone(getContext(),"contacts_info")){
            getView().findViewById(R.id.info_card).setVisibility(View.VISIBLE);
        }
        getView().findViewById(R.id.got_it).setOnClickListener(v -> {
            if(getView() == null || getContext() == null) return;
            getView().findViewById(R.id.info_card).setVisibility(View.GONE);
            PreferenceRepository.logOneTimeDone(getContext(),"contacts_info");
        });
    }

    /**
     * Only R.id.intro shows the intro; any other id shows the contact details panel instead.
     */
    private void show(int layoutId) {
        if (layoutId == R.id.intro) {
            introView.setVisibility(View.VISIBLE);
            contactView.setVisibility(View.GONE);
        } else {
            introView.setVisibility(View.GONE);
            contactView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two analytics events are logged before any view changes: one keyed on the signed-in user's
     * email or "unknown", and one pairing the stored profile's email and name with the chosen
     * contact's name.
     */
    private void showContact(Contact contact) {
        {
            Bundle bundle = new Bundle();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            bundle.putString("person", user == null? "unknown": user.getEmail());
            FirebaseAnalytics.getInstance(getContext()).logEvent("contacts", bundle);
        }
        {
            Bundle bundle = new Bundle();
            Profile profile = PreferenceRepository.getProfile(getContext());
            bundle.putString("person", profile.getEmail()+":"+profile.getName());
            bundle.putString("contact", contact.getName());
            FirebaseAnalytics.getInstance(getContext()).logEvent("contacts_new", bundle);
        }
        String details;
        // Joins whichever of number and email are non-empty: number "123" with email "a@b" gives
        // "123, a@b", and an empty number gives just "a@b".
        if (contact.getNo().equals("")) details = contact.getEmail();
        else if (contact.getEmail().equals("")) details = contact.getNo();
        else details = contact.getNo() + ", " + contact.getEmail();
        ((TextView) getView().findViewById(R.id.faculty_name)).setText((contact.getSalutation() + " " + contact.getName()).trim());
        ((TextView) getView().findViewById(R.id.faculty_no)).setText(details);
        ((TextView) getView().findViewById(R.id.faculty_department)).setText(contact.getDepartment());
        // An empty department hides its row so no blank line remains in the panel.
        if (contact.getDepartment().equals(""))
            getView().findViewById(R.id.faculty_department).setVisibility(View.GONE);
        else
            getView().findViewById(R.id.faculty_department).setVisibility(View.VISIBLE);
        show(R.id.contact_details);
        // The save and WhatsApp buttons need a number, so noAddView is hidden without one. Their
        // listeners are set again on every call so they act on the contact now shown.
        if (!contact.getNo().equals("")) {
            noAddView.setVisibility(View.VISIBLE);
            ImageButton addContact = getView().findViewById(R.id.add);
            addContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent saveUser = new Intent(ContactsContract.Intents.Insert.ACTION);
                    saveUser.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                    saveUser.putExtra(ContactsContract.Intents.Insert.NAME, contact.getName());
                    saveUser.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getNo());
                    saveUser.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                    startActivity(saveUser);
                }
            });
            ImageButton whatsAppButton = getView().findViewById(R.id.wa);
            whatsAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isConnected()) {
                        // WhatsApp gets the number without its plus sign, so "+12 345" becomes "12
                        // 345".
                        String number = contact.getNo().replace("+", "");
                        openWhatsApp(number);
                    } else
                        Toast.makeText(getContext(), "You must be online in order to search the number on WhatsApp!", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            noAddView.setVisibility(View.GONE);
        }
    }

    private void openWhatsApp(String number) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            String url = "whatsapp://send/?text=Hi&phone=" + number;
            sendIntent.setData(Uri.parse(url));
            startActivity(sendIntent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(getContext(), "WhatsApp not installed!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts as online only when the Wi-Fi or mobile network reports connected; a null result for
     * a type counts as not connected.
     */
    private boolean isConnected() {
        NetworkInfo network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo data = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (network != null && network.isConnected()) || (data != null && data.isConnected());
    }

    /**
     * Debounces typing: the loader shows at once, any earlier pending lookup is dropped, and only
     * the last query typed within 1.3 seconds reaches loadSuggestions.
     */
    private void querySuggestions(String query) {
        suggestionsLoader.setVisibility(View.VISIBLE);
        if (suggestionsRunnable != null) suggestionsHandler.removeCallbacks(suggestionsRunnable);
        suggestionsRunnable = () -> loadSuggestions(query);
        suggestionsHandler.postDelayed(suggestionsRunnable, 1300);
    }

    private void loadSuggestions(String query) {
        // Offline, the loader is hidden and the field is cleared, unfocused and the keyboard
        // closed; clearing the text queues no new lookup because empty text is ignored.
        if (!isConnected()) {
            suggestionsLoader.setVisibility(View.GONE);
            Toast.makeText(getContext(), "You are offline!", Toast.LENGTH_SHORT).show();
            searchFacultyTv.setText("");
            searchFacultyTv.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchFacultyTv.getWindowToken(), 0);
            return;
        }
        boolean found = false;
        // A case-sensitive prefix match against a name already held locally means the adapter can
        // already suggest it, so the network query is skipped.
        for (String str : names)
            if (str.startsWith(query)) {
                suggestionsLoader.setVisibility(View.GONE);
                found = true;
                break;
            }
        if (!found) {
            // Strip a leading salutation before querying by name
            if (query.contains("Mr. ") || query.contains("Mrs. ") || query.contains("Dr. ")) {
                // Keeps only what follows the first dot, so "Dr. Name" is queried as "Name",
                // because stored names carry no salutation.
                query = query.substring(query.indexOf(".") + 1).trim();
            }
            // Returns up to five documents sorted by name, starting at the first name that sorts
            // at or after the query, so results need not begin with the query text.
            database.collection("contacts").orderBy("name").startAt(query).limit(5).get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            for (DocumentSnapshot doc : task.getResult()) {
                                if (doc.exists()) {
                                    Contact contact = doc.toObject(Contact.class);
                                    // Names already present are skipped, so a repeated query does
                                    // not add the same contact twice.
                                    if (!names.contains(contact.getName())) {
                                        contacts.add(contact);
                                        adapter.add(contact.getName());
                                        names.add(contact.getName());
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        // Runs after success and failure alike, so the loader never stays visible
                        // once the query returns.
                        suggestionsLoader.setVisibility(View.INVISIBLE);
                        searchFacultyTv.filter();
                    });
        }
    }
}
