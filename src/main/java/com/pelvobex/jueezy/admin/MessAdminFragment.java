/*
 * Builds one meal's menu on a mess admin screen and stores it in Firestore. On view creation the
 * fields are wired first, a cached list from the last upload can be reloaded, and the meal type is
 * guessed from the clock. That guess sets the spinner's earliest selectable meal and which
 * fixed-item checkboxes show. Typed items go into finalItems and appear as TextViews with an
 * edit/delete context menu, and editingMode tracks at most one pending edit. confirm caches the
 * typed list, merges it into per-first-character suggestion documents, adds checked boxes,
 * leftover text and the admin's email, and merges the comma-joined string into that date's menu
 * document under the meal name.
 */
package com.pelvobex.jueezy.admin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.firebase.MenuUploader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessAdminFragment extends Fragment {
    private ViewGroup itemsLinearLayout;
    /**
     * 0 when no edit is pending; 1 while selectedItemView shows "Editing..." and the edit box
     * holds its old text, until addItem, reset or a new selection ends it.
     */
    private int editingMode = 0;
    private FirebaseAuth firebaseAuth;
    private AutoCompleteTextView itemEditText;
    /**
     * Item view whose context menu was last opened while no edit was pending; editItem and
     * deleteItem act on it.
     */
    private TextView selectedItemView;
    private Button addButton, resetButton, confirmButton,loadButton;
    FirebaseFirestore database;
    /**
     * Indexed by the MILK..RAITA constants 0 to 8; confirm and viewCheckboxes both loop over
     * exactly nine entries.
     */
    private CheckBox[] checkBoxes;
    ConnectivityManager connectivityManager;
    ImageButton notifsBtn;
    /**
     * These values double as spinner positions and as indexes into types, so their order must
     * match the spinner labels in configureSpinner.
     */
    public static final int BREAKFAST = 0, LUNCH = 1, REFRESHMENT = 2, DINNER = 3,BREAKFAST_TOMORROW = 4;
    private static final int MILK = 0, TEA = 1, COFFEE = 2, SHARBAT = 3, ROTI = 4, RICE = 5, PICKLE = 6, SALAD = 7, RAITA = 8;
    /**
     * Field names written to the menu document, indexed by spinner position; confirm rewrites
     * "tomBreakfast" to "Breakfast" with the next day's date.
     */
    private String[] types = {"Breakfast", "Lunch", "Refreshment", "Dinner","tomBreakfast"};
    /**
     * Meal type to the checkbox indexes shown for that meal.
     */
    Map<Integer, List<Integer>> map;
    /**
     * Text of each listed item, kept in step with itemsLinearLayout by addItem,
     * onContextItemSelected and reset.
     */
    List<String> finalItems;
    /**
     * Counts suggestion groups newly written by uploadSuggestions; updateNoOfFoodItems adds it to
     * the stored total and sets it back to 0.
     */
    private int noOfNewFoodItems = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin_mess,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run first: every later step reads fields it sets, such as map, checkBoxes,
        // itemEditText and database.
        assignVariables();
        checkForPreviousMenu();
        // One guess from the clock seeds both the spinner's lowest enabled position and the
        // visible checkboxes.
        int predictedType = predictType();

        configureSpinner(predictedType);
        viewCheckboxes(predictedType);
        configureEditText();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //keep the keypad hidden

        updateName();

        // When the edit box loses focus the keyboard is hidden, using the window token of the
        // fragment's root view.
        itemEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view1, boolean b) {
                if(!b) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }

    private void updateName() {
        // Requires a signed-in user; getCurrentUser() returns null otherwise and this line would
        // throw.
        String name = firebaseAuth.getCurrentUser().getDisplayName();
        TextView adminName = getView().findViewById(R.id.admin_name);
        adminName.setText("Hello "+name+" !");
    }

    /**
     * Reports online only when the Wi-Fi or mobile network info says connected; any other
     * transport counts as offline here.
     */
    private boolean isConnected()
    {
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifiNetwork != null && wifiNetwork.isConnected())
            return true;

        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(mobileNetwork != null && mobileNetwork.isConnected())
            return true;

        return false;
    }

    /**
     * Checkbox states are left as they are. A pending edit ends with the removed views.
     */
    public void reset()
    {
        itemsLinearLayout.removeAllViews();
        itemEditText.setText("");
        finalItems.clear();
        editingMode = 0;

    }

    public void confirm()
    {
        // Returns before anything is cached or uploaded, so offline confirms leave the cache and
        // Firestore untouched.
        if(!isConnected())
        {
            Toast.makeText(getContext(),"You are currently offline",Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getContext(),"Uploading Menu...", Toast.LENGTH_SHORT).show();

        // An item whose text is the edit placeholder is dropped; items is then a copy, so the
        // checkbox labels, leftover text and email appended below never enter finalItems or the
        // cache.
        finalItems.remove("Editing...");
        List<String> items = new ArrayList<>(finalItems);

        // Caches only the typed items as JSON; checkForPreviousMenu reads the same "others" file
        // and "menuCache" key back.
        SharedPreferences preferences = getContext().getSharedPreferences("others",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(items, new TypeToken<List<String>>() {}.getType());
        editor.putString("menuCache",json);
        editor.apply();
        // Suggestions see only typed items, before checkbox labels and the email are appended.
        uploadSuggestions(items);

        Spinner spinner = getView().findViewById(R.id.food_type_spinner);
        String choice = types[spinner.getSelectedItemPosition()];

        // Only boxes that are both checked and visible count, so a box left checked under another
        // meal type is skipped.
        for (int i = 0; i < 9; i++)
            if (checkBoxes[i].isChecked() && checkBoxes[i].getVisibility() == View.VISIBLE)
                items.add(checkBoxes[i].getText().toString());

        // Text typed but never added is still included when it is non-blank after trimming.
        String editTextValue = itemEditText.getText().toString().trim();
        if (editTextValue.length() > 0) {
            items.add(editTextValue);
        }

        // The email always ends the list, after every food item.
        items.add(firebaseAuth.getCurrentUser().getEmail());

        Calendar calendar = Calendar.getInstance();
        Date currDate = calendar.getTime();

        // Tomorrow's breakfast is stored under key "Breakfast" in the next day's document;
        // Calendar.add rolls the month and year over when needed.
        if (choice.equals("tomBreakfast"))
        {
            Calendar tomDate = Calendar.getInstance(); tomDate.setTime(currDate);
            tomDate.add(Calendar.DAY_OF_MONTH,1);
            currDate = tomDate.getTime();
            choice = "Breakfast";
        }
        // The document id's month abbreviation in "dd-MMM-yyyy" is English whatever the device's
        // language, so every reader of "menus" finds it.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        String date = format.format(currDate);

        Map<String, Object> foodItems = new HashMap<>();
        // List.toString gives "[Poha, Tea, <email>]"; stripping the brackets and turning ", " into
        // "," yields "Poha,Tea,<email>". Brackets or ", " inside an item are changed the same way.
        String value = items.toString().replace("[", "").replace("]", "").replace(", ", ",");

        // With SetOptions.merge only this meal's field is replaced, so other meals already stored
        // for that date remain.
        foodItems.put(choice, value);
        new MenuUploader().uploadMenu(getContext(),choice,value);
        database.collection("menus").document(date)
                .set(foodItems, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    // These toasts report only the outcome of the menu document write.
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(getContext(), "Menu Uploaded Successfully!", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getContext(), "Sorry, Something went wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Groups items by their first character into one comma-joined string per character, e.g.
     * ["Poha","Paratha","Idli"] gives {"P":"Poha,Paratha","I":"Idli"}. Keys are case-sensitive.
     * Items come from addItem, which rejects blank text, so charAt(0) always has a character.
     */
    private void uploadSuggestions(List<String> items)
    {
        Map<String,String> map = new HashMap<>();
        for(String itemStr : items)
        {
            String key = ""+itemStr.charAt(0);
            if(map.containsKey(key))
                map.put(key,map.get(key)+","+itemStr);
            else
                map.put(key,itemStr);
        }

        // Each entry's position in issue order is captured so that the callback for the entry
        // issued last (index ITERATIONS-1) calls updateNoOfFoodItems, with whatever count has been
        // reached when it runs.
        final int ITERATIONS = map.size();
        int index = 0;
        for (Map.Entry<String,String> entry : map.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();

            final int ITERATOR_INDEX = index;

            final String originLetter = key,itemsValue = value;

            database.collection("itemSuggestions").document(key).get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if(task.isSuccessful())
                            {
                                DocumentSnapshot documentSnapshot = task.getResult();
                                Map<String,Object> data = new HashMap<>();
                                if(documentSnapshot.exists())
                                {
                                    data = documentSnapshot.getData();
                                    String oldSuggestions = (String) data.get("suggestions");
                                    // contains is a substring test on the whole group: with old
                                    // "Poha,Paratha", group "Poha" changes nothing, but group
                                    // "Poha,Puri" is appended whole, giving
                                    // "Poha,Paratha,Poha,Puri".
                                    if(!oldSuggestions.contains(itemsValue))
                                    {
                                        String newSuggestions = oldSuggestions+","+itemsValue;
                                        data.remove("suggestions");
                                        data.put("suggestions",newSuggestions);
                                        // Increments once per group appended, not once per item in
                                        // it.
                                        noOfNewFoodItems++;
                                    }
                                    if(ITERATOR_INDEX == ITERATIONS-1)
                                        updateNoOfFoodItems();
                                }
                                else
                                {
                                    data.put("suggestions",itemsValue);
                                    noOfNewFoodItems++;

                                    if(ITERATOR_INDEX == ITERATIONS-1)
                                        updateNoOfFoodItems();
                                }
                                // Runs for both branches, so an unchanged existing document is
                                // written back too; a failed read writes nothing and skips the
                                // counter update.
                                addSuggestion(data,originLetter);
                            }
                        }
                    });
            index++;
        }
    }

    /**
     * Nothing happens when no new groups were counted, or when analytics/stats is missing or its
     * read fails; in those cases the count is kept for a later call.
     */
    private void updateNoOfFoodItems() {
        if (noOfNewFoodItems > 0)
        {
            database.collection("analytics").document("stats").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if(task.isSuccessful())
                            {
                                DocumentSnapshot snapshot = task.getResult();
                                if(snapshot.exists())
                                {
                                    Map<String,Object> data = snapshot.getData();
                                    // Firestore returns integer fields as Long, hence the cast;
                                    // the field must exist, since unboxing a missing value throws.
                                    long noOfFoodItems = (long) data.get("noOfFoodItems") + noOfNewFoodItems;
                                    // Clearing leaves only the counter, so the merge touches no
                                    // other stats field.
                                    data.clear();
                                    data.put("noOfFoodItems",noOfFoodItems);
                                    database.collection("analytics").document("stats").set(data,SetOptions.merge());
                                    noOfNewFoodItems = 0;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * set without merge replaces the whole document; callers pass the full field map they read.
     */
    private void addSuggestion(Map<String, Object> data,String keystr )
    {
        database.collection("itemSuggestions").document(keystr)
                .set(data);
    }

    /**
     * mealType must be a key of map, otherwise the list lookup returns null.
     */
    private void viewCheckboxes(int mealType) {
        List<Integer> integerList = map.get(mealType);

        // Nine is the checkbox count; each box is shown or removed from layout by membership in
        // the meal's list.
        for(int i = 0;i < 9;i++)
        {
            if(integerList.contains(i))
                checkBoxes[i].setVisibility(View.VISIBLE);
            else
                checkBoxes[i].setVisibility(View.GONE);
        }
    }

    //Explicitly assigns values to all the variables we may need
    private void assignVariables(){

        firebaseAuth = FirebaseAuth.getInstance();
        database = FirebaseFirestore.getInstance();
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        itemsLinearLayout = getView().findViewById(R.id.items_linear_layout);
        itemEditText = getView().findViewById(R.id.item_edit_text);

        addButton = getView().findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addItem();
            }
        });

        resetButton = getView().findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });

        confirmButton = getView().findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });

        checkBoxes = new CheckBox[9];
        checkBoxes[MILK] = getView().findViewById(R.id.milk_check_box);
        checkBoxes[TEA] = getView().findViewById(R.id.tea_check_box);
        checkBoxes[COFFEE] = getView().findViewById(R.id.coffee_check_box);
        checkBoxes[SHARBAT] = getView().findViewById(R.id.sharbat_check_box);
        checkBoxes[ROTI] = getView().findViewById(R.id.roti_check_box);
        checkBoxes[RICE] = getView().findViewById(R.id.rice_check_box);
        checkBoxes[PICKLE] = getView().findViewById(R.id.pickle_check_box);
        checkBoxes[SALAD] = getView().findViewById(R.id.salad_check_box);
        checkBoxes[RAITA] = getView().findViewById(R.id.raita_check_box);

        // Meal type to visible checkboxes; breakfast and tomorrow's breakfast offer the same two
        // drinks.
        map = new HashMap<>();
        List<Integer> breakfast = new ArrayList<>(Arrays.asList(MILK, TEA));
        List<Integer> lunch = new ArrayList<>(Arrays.asList(ROTI, RICE, PICKLE, SALAD, RAITA));
        List<Integer> refreshment = new ArrayList<>(Arrays.asList(TEA, COFFEE, SHARBAT));
        List<Integer> dinner = new ArrayList<>(Arrays.asList(ROTI, RICE, PICKLE, SALAD));
        List<Integer> tomorrow = new ArrayList<>(Arrays.asList(MILK,TEA));
        map.put(BREAKFAST,breakfast);
        map.put(LUNCH,lunch);
        map.put(REFRESHMENT,refreshment);
        map.put(DINNER,dinner);
        map.put(BREAKFAST_TOMORROW,tomorrow);

        finalItems = new ArrayList<>();
        notifsBtn = getView().findViewById(R.id.notif);

        notifsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the admin notifications screen.
                startActivity(new Intent(getActivity(),MessAdminNotificationsActivity.class));
            }
        });
    }

    /**
     * The load button is shown only when a cache exists; its list is parsed once here, so a cache
     * written by a later confirm is not offered until the view is created again.
     */
    private void checkForPreviousMenu() {
        SharedPreferences preferences = getContext().getSharedPreferences("others", Context.MODE_PRIVATE);
        String json = preferences.getString("menuCache", "");

        if(!json.equals(""))
        {
            loadButton = getView().findViewById(R.id.load);
            loadButton.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            List<String> items = gson.fromJson(json,new TypeToken<List<String>>() {}.getType());

            loadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // reset first so loading replaces the current list instead of appending;
                    // checkbox states stay as they are.
                    reset();
                    finalItems.addAll(items);
                    LayoutInflater inflater;
                    for (String item : finalItems) {
                        inflater = LayoutInflater.from(getContext());
                        TextView textView = (TextView) inflater.inflate(R.layout.item_text_view, itemsLinearLayout, false);
                        textView.setText(item);
                        registerForContextMenu(textView);
                        itemsLinearLayout.addView(textView);
                        // Hidden inside the loop, so an empty cached list leaves the button
                        // visible.
                        loadButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Adds the trimmed text as a new item, or writes it into the item being edited. The duplicate
     * test is exact and case-sensitive and runs before the blank test.
     */
    public void addItem(){

        String value = itemEditText.getEditableText().toString().trim();

        if(finalItems.contains(value))
        {
            Toast.makeText(getContext(), value+" already exists!", Toast.LENGTH_SHORT).show();
            return;
        }

        if(value.trim().length() > 0){
            finalItems.add(value);

            // In edit mode the old text was already removed from finalItems by
            // onContextItemSelected, so the edited text replaces it in both list and view; e.g.
            // "Poha" edited to "Upma" leaves only "Upma".
            if(editingMode == 1)
            {
                selectedItemView.setText(value);
                editingMode = 0;
                Toast.makeText(getContext(), "Item Edited Successfully!", Toast.LENGTH_SHORT).show();
            }
            else {
                TextView textView;
                LayoutInflater inflater;

                inflater = LayoutInflater.from(getContext());
                textView = (TextView) inflater.inflate(R.layout.item_text_view, itemsLinearLayout, false);
                textView.setText(value);
                registerForContextMenu(textView);
                itemsLinearLayout.addView(textView);
            }
           // Clearing the box makes the TextWatcher disable the add button until text is typed
           // again.
           itemEditText.setText("");
        }

    }

    /**
     * The old text moves into the edit box and the view shows a placeholder until addItem writes
     * the new text back.
     */
    private void editItem()
    {
        if(editingMode == 1)
            Toast.makeText(getContext(), "Please complete pending editing first!", Toast.LENGTH_SHORT).show();
        else {
            itemEditText.setText(selectedItemView.getText());
            selectedItemView.setText("Editing...");
            editingMode = 1;
        }
    }
    /**
     * Removes only the view; its text was already taken out of finalItems by
     * onContextItemSelected.
     */
    private void deleteItem()
    {
        itemsLinearLayout.removeView(selectedItemView);
        Toast.makeText(getContext(), "Item Deleted Successfully!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if(editingMode == 0) {
            selectedItemView = (TextView) view;
            if (view.getId() == R.id.item_text_view) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.activity_admin, menu);
            }
        }
        else
            Toast.makeText(getContext(),"Firstly edit the item, then modify thereafter.",Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The selected text leaves finalItems before either action: delete keeps it out, while
        // edit puts the new text back through addItem.
        finalItems.remove(selectedItemView.getText().toString());

        int itemId = item.getItemId();
        if (itemId == R.id.dlt)
            deleteItem();
        else if (itemId == R.id.edit)
            editItem();
        return true;
    }

    private void configureEditText()
    {
        // The keyboard's Go action works like pressing Add.
        itemEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                if(i == EditorInfo.IME_ACTION_GO)
                {
                    addButton.performClick();
                    return true;
                }

                return false;
            }
        });

        // Picking an autocomplete suggestion fills the box and adds it at once.
        itemEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String value = "";
                value = itemEditText.getText().toString();
                addButton.performClick();
            }
        });

        itemEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Suggestions are fetched when the trimmed text is exactly one character, e.g.
                // typing "Poha" fetches for "P" once; deleting back to one character fetches
                // again.
                String value = charSequence.toString().trim(); int textLength = value.length();

                if(textLength > 0) {
                    addButton.setEnabled(true);
                    if(textLength == 1)
                        loadSuggestions(value);
                }
                else
                    addButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The document id is that single character, matching the keys written by uploadSuggestions.
     */
    private void loadSuggestions(String value) {
        database.collection("itemSuggestions").document(value).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if(task.isSuccessful())
                        {
                            DocumentSnapshot documentSnapshot = task.getResult();
                            if(documentSnapshot.exists())
                            {
                                addSuggestions(documentSnapshot.getData());
                            }
                        }
                    }
                });
    }

    /**
     * Splits the stored string on commas into an autocomplete adapter that replaces any previous
     * one.
     */
    private void addSuggestions(Map<String,Object> data)
    {
        String suggestion = (String) data.get("suggestions");
        if(suggestion != null)
        {
            String[] suggestions = suggestion.split(",");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, suggestions);
            itemEditText.setAdapter(adapter);
        }
    }

    /**
     * Local time ranges: before 08:30 breakfast, 08:30–13:59 lunch, 14:00–17:59 refreshment,
     * 18:00–21:59 dinner, and from 22:00 tomorrow's breakfast; e.g. 15:10 returns REFRESHMENT (2).
     */
    public static int predictType(){
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        if((hour < 8) || (hour == 8 && minute < 30)) // before 0830 hrs
            return BREAKFAST;
        else if((hour == 8 && minute>=30)|| (hour > 8))  // from 0830 hrs
        {
            if(hour < 14)
                return LUNCH;
            else if(hour>=14 && hour < 18)
                return REFRESHMENT;
            else if(hour>=18 && hour < 22)
                return DINNER;
        }

        return BREAKFAST_TOMORROW;
    }

    /**
     * Positions below the predicted type are disabled and greyed; e.g. with a prediction of 2,
     * Breakfast and Lunch cannot be chosen.
     */
    private void configureSpinner(final int typePredicted)
    {
        final Spinner spinner = getView().findViewById(R.id.food_type_spinner);

        final List<CharSequence> options = new ArrayList<>();
        options.add("Breakfast");
        options.add("Lunch");
        options.add("Refreshment");
        options.add("Dinner");
        // Label order must match the meal constants and types.
        options.add("Breakfast (Tomorrow)");

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.support_simple_spinner_dropdown_item,options)
        {
            @Override
            public boolean isEnabled(int position) {
                if(position < typePredicted)
                    return false;
                else
                    return true;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;

                if(position < typePredicted)
                    textView.setTextColor(getResources().getColor(R.color.spinnerItemDisabled));
                else
                    textView.setTextColor(getResources().getColor(R.color.spinnerItemEnabled));

                return textView;
            }
        };
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(typePredicted);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if(position < typePredicted)
                {
                    Toast.makeText(getContext(),"Oops! The time for "+options.get(position)+" is gone.", Toast.LENGTH_SHORT).show();
                    // Reverting the selection fires onItemSelected again with typePredicted, which
                    // shows that meal's checkboxes.
                    spinner.setSelection(typePredicted);
                }
                else
                    viewCheckboxes(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}
