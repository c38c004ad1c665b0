/*
 * Runs a two-step form for targeting and writing an admin message, plus a separate announcement
 * form. Step one, generateSelectionHash, packs the section, hostel, year, role and sex choices
 * into a binary string and turns it into an int. If exclusion is on, it complements that int, then
 * stores it with the chosen courses in a new Message. Step two, validateMessageInfo, fills that
 * Message's texts and asks for confirmation. next and previous switch between the steps through
 * isFirstStep, and step two depends on the Message built in step one. The announcement button asks
 * for an expiry date and time, then writes an Announcement to the Firestore "announcements"
 * collection.
 */
package com.pelvobex.jueezy.admin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.common.base.Strings;
import com.pelvobex.jueezy.MyApplication;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.models.Announcement;
import com.pelvobex.jueezy.models.Message;
import com.pelvobex.jueezy.models.MessageRecipient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SendMessageFragment extends Fragment {

    private RadioGroup sexRg;
    private CheckBox roleAll, courseAll, yearAll, sectionAll;
    private AutoCompleteTextView courseEt;
    private ChipGroup courseChips;
    private EditText sectionsEt;
    private MaterialButton previousBtn, nextBtn;
    private SwitchMaterial excludeSwitch;
    private TextInputEditText titleNEt, bodyNEt, titleMEt, bodyMEt, btn1Txt, btn2Txt, btn1Action, btn2Action;

    private List<String> courses;
    private ArrayAdapter<String> coursesAdapter;
    /**
     * True while the targeting step is shown. next branches on it; generateSelectionHash clears it
     * and previous sets it again.
     */
    private boolean isFirstStep = true;
    /**
     * Created by generateSelectionHash and filled in by validateMessageInfo. It is null until step
     * one succeeds for the first time.
     */
    private Message message;
    private MyApplication myApplication;
    private LinearLayout step1View, step2View;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_send_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // assignVars must run first, because setup uses courseEt, previousBtn and nextBtn.
        assignVars();
        setup();
        setupAnnouncements();
    }

    private void setupAnnouncements() {
        // A message that is empty after trimming stops here. Otherwise a date dialog and then a
        // time dialog choose when the announcement expires.
        getView().findViewById(R.id.set).setOnClickListener(v -> {
            String msg = ((EditText) getView().findViewById(R.id.message)).getText().toString().trim();
            if (msg.length() == 0) {
                Toast.makeText(getContext(), "Empty message!", Toast.LENGTH_SHORT).show();
                return;
            }
            showExpiryDatePickerDialog((view, year, month, dayOfMonth) -> {
                showExpiryTimePickerDialog((view2, hourOfDay, minute) -> {
                    // Starts from the current moment, so seconds and milliseconds keep their
                    // current values; only the date, hour and minute come from the pickers.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, year);
                    c.set(Calendar.MONTH, month);
                    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    c.set(Calendar.MINUTE, minute);
                    Announcement announcement = new Announcement(msg, Calendar.getInstance().getTimeInMillis(), c.getTimeInMillis());
                    myApplication.showLoadingDialog(getContext());
                    // Stores the text, the creation time and the expiry, both in epoch
                    // milliseconds. document() with no id makes Firestore generate a new one, so
                    // each confirmation adds a separate announcement. The loading dialog is hidden
                    // on both success and failure.
                    myApplication.database.collection("announcements")
                            .document()
                            .set(announcement)
                            .addOnSuccessListener(unused -> {
                                myApplication.hideLoadingDialog();
                                Toast.makeText(getContext(), "Announced!", Toast.LENGTH_SHORT).show();
                            })
                            .addOnFailureListener(e -> {
                                myApplication.hideLoadingDialog();
                                Toast.makeText(getContext(), "ERROR : " + e.toString(), Toast.LENGTH_SHORT).show();
                            });
                });
            });


        });
    }

    private void showExpiryDatePickerDialog(DatePickerDialog.OnDateSetListener onDateSetListener) {
        // Opens on today's date. The listener receives a zero-based month, which is the same
        // convention Calendar.MONTH uses.
        new DatePickerDialog(getContext(), onDateSetListener, Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showExpiryTimePickerDialog(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        // Suggests the next whole hour in 12-hour mode; for example, 14:20 offers 15:00.
        new TimePickerDialog(getContext(), onTimeSetListener, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1, 0, false).show();
    }


    /**
     * If the view or activity is gone, nothing is assigned and every field stays null.
     */
    private void assignVars() {
        if (getView() == null || getActivity() == null)
            return;
        myApplication = (MyApplication) getActivity().getApplicationContext();
        sexRg = getView().findViewById(R.id.sex_rg);
        roleAll = getView().findViewById(R.id.role_all);
        courseAll = getView().findViewById(R.id.course_all);
        yearAll = getView().findViewById(R.id.year_all);
        sectionAll = getView().findViewById(R.id.section_all);
        courseEt = getView().findViewById(R.id.course_et);
        courseChips = getView().findViewById(R.id.course_chips);
        sectionsEt = getView().findViewById(R.id.sections);
        previousBtn = getView().findViewById(R.id.previous);
        nextBtn = getView().findViewById(R.id.next);
        step1View = getView().findViewById(R.id.step_1);
        step2View = getView().findViewById(R.id.step_2);
        titleNEt = getView().findViewById(R.id.title_n);
        bodyNEt = getView().findViewById(R.id.body_n);
        titleMEt = getView().findViewById(R.id.title);
        bodyMEt = getView().findViewById(R.id.body);
        btn1Txt = getView().findViewById(R.id.btn_1);
        btn2Txt = getView().findViewById(R.id.btn_2);
        btn1Action = getView().findViewById(R.id.action_1);
        btn2Action = getView().findViewById(R.id.action_2);
        excludeSwitch = getView().findViewById(R.id.exclude_switch);
    }

    private void setup() {
        // Only suggestions for courseEt: any typed text is accepted, because generateSelectionHash
        // also reads the raw field.
        courses = new ArrayList<>(Arrays.asList("B.Tech. CSE", "B.Tech. ME", "B.Tech. EE", "B.Tech. ECE",
                "B.Tech. CIVIL", "BCA", "MCA", "BBA", "B.Sc.", "MBA", "BJMC", "B.Design"));

        coursesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, courses);
        courseEt.setAdapter(coursesAdapter);
        courseEt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the field leaves the picked course only in its chip. Otherwise
                // generateSelectionHash would read the course twice, once from the field and once
                // from the chip.
                courseEt.setText("");
                SendMessageFragment.this.addNewChip((String) parent.getItemAtPosition(position));
            }
        });

        previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previous();
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    private void next() {
        if (isFirstStep) generateSelectionHash();
        else validateMessageInfo();
    }

    /**
     * Builds the recipient bit string in a fixed order: 15 section bits, then hostel, 5 year bits,
     * 3 role bits and 2 sex bits. The checks at the end read the hostel part as characters 15 to
     * 19, so it must be 5 characters long. Any failed check shows a toast and leaves the form on
     * step one.
     */
    private void generateSelectionHash() {
        if (getView() == null)
            return;

        StringBuilder hash = new StringBuilder();


        //Section
        if (sectionAll.isChecked()) {
            // Every section is selected, so all 15 section bits are set.
            hash.append("111111111111111");
        } else {
            // Turns "A, C" into "A,C". Only the first letter of each part selects a bit; the rest
            // of the part is ignored.
            String sections = sectionsEt.getText().toString().trim().replace(", ", ",");
            if (sections.length() == 0) {
                Toast.makeText(getContext(), "Section not provided!", Toast.LENGTH_SHORT).show();
                return;
            }
            String[] sectionSplit = sections.split(",");
            int val = 0;
            // Section 'A' maps to the highest of the 15 bits, 'B' to the next, and so on
            for (String section : sectionSplit) {
                // 'A' is 65, so A gives 2^14 and O gives 2^0. For example, "A,C" gives 16384 +
                // 4096 = 20480, padded to 101000000000000. The values are added, so each letter
                // should appear only once.
                val += Math.pow(2, 15 - ((int) Character.toUpperCase(section.trim().charAt(0)) - 64));
            }
            hash.append(Strings.padStart(Integer.toBinaryString(val), 15, '0'));
        }


        //Hostel
        FlexboxLayout hostels = getView().findViewById(R.id.hostel_root);
        // Child 0 selects every hostel and child 1 gives the 10000 pattern. Only when neither is
        // checked are the remaining children read, one digit each.
        if (((CheckBox) hostels.getChildAt(0)).isChecked()) {
            hash.append("11111");
        } else if (((CheckBox) hostels.getChildAt(1)).isChecked()) {
            hash.append("10000");
        } else {
            for (int i = 2; i < hostels.getChildCount(); i++) {
                hash.append(((CheckBox) hostels.getChildAt(i)).isChecked() ? 1 : 0);
            }
        }

        //Year
        if (yearAll.isChecked()) {
            hash.append("11111");
        } else {
            FlexboxLayout years = getView().findViewById(R.id.year_root);
            // Child 0 is skipped; children 1 to 5 each add one digit. Role does the same with
            // children 1 to 3.
            for (int i = 1; i <= 5; ++i) {
                hash.append(((CheckBox) years.getChildAt(i)).isChecked() ? 1 : 0);
            }
        }

        //Role
        if (roleAll.isChecked()) {
            hash.append("111");
        } else {
            FlexboxLayout roles = getView().findViewById(R.id.role_root);
            for (int i = 1; i <= 3; ++i) {
                hash.append(((CheckBox) roles.getChildAt(i)).isChecked() ? 1 : 0);
            }
        }

        //SEX
        switch (sexRg.getCheckedRadioButtonId()) {
            case R.id.sex_all:
                hash.append("11");
                break;
            case R.id.sex_he:
                hash.append("10");
                break;
            case R.id.sex_she:
                hash.append("01");
                break;
        }

        String hashStr = hash.toString();
        // Each of the hostel, year, role and sex fields needs at least one 1. If no sex radio
        // button is checked, the switch above adds nothing, the sex field is empty, and the check
        // fails. The section field is not checked here.
        if (!hashStr.substring(15, 20).contains("1")
                || !hashStr.substring(20, 25).contains("1")
                || !hashStr.substring(25, 28).contains("1")
                || !hashStr.substring(28).contains("1")) {
            Toast.makeText(getContext(), "All entries must be filled!", Toast.LENGTH_SHORT).show();
            return;
        }


        List<String> coursesList = new ArrayList<>();
        if (courseAll.isChecked()) {
            coursesList.add("ALL");
        } else {
            // Leftover text in courseEt and each chip's label are joined with commas. When
            // courseAll is checked, "ALL" replaces the list.
            String courses = courseEt.getText().toString().trim();
            for (int i = 0; i < courseChips.getChildCount(); i++)
                courses += (courses.length() == 0 ? "" : ",") + ((Chip) courseChips.getChildAt(i)).getText();

            if (courses.length() == 0) {
                Toast.makeText(getContext(), "Course not provided!", Toast.LENGTH_SHORT).show();
                return;
            }
            courses = courses.replace(", ", ",");
            // Arrays.asList returns a fixed-size list backed by the split array.
            coursesList = Arrays.asList(courses.split(","));
        }

        //NEXT
        step1View.setVisibility(View.GONE);
        // The view switches to step two here. message is assigned at the end of this method for
        // validateMessageInfo to fill in.
        previousBtn.setVisibility(View.VISIBLE);
        excludeSwitch.setVisibility(View.GONE);
        step2View.setVisibility(View.VISIBLE);
        isFirstStep = false;

        // A 12-hour time with an AM/PM marker, in the device's default locale and time zone.
        String time = new SimpleDateFormat("dd/MM/yy hh:mm a").format(Calendar.getInstance().getTime());

        boolean exclude = excludeSwitch.isChecked();
        // The 30-character string fits in an int's 31 value bits; with every "all" option chosen
        // it is 2^30 - 1 = 1073741823. Excluding flips every bit, turning that into -1073741824,
        // so only excluded selections are negative.
        int val = Integer.parseInt(hashStr, 2);
        if (exclude) val = ~val;
        MessageRecipient messageRecipient = new MessageRecipient(val, coursesList);
        message = new Message(messageRecipient, time);
    }

    /**
     * Only the two titles and two bodies are required; button texts and actions may be empty and
     * are stored as empty strings.
     */
    private void validateMessageInfo() {
        String titleN = titleNEt.getText().toString().trim();
        String bodyN = bodyNEt.getText().toString().trim();
        String titleM = titleMEt.getText().toString().trim();
        String bodyM = bodyMEt.getText().toString().trim();
        String btn1 = btn1Txt.getText().toString().trim();
        String btn2 = btn2Txt.getText().toString().trim();
        String action1 = btn1Action.getText().toString().trim();
        String action2 = btn2Action.getText().toString().trim();

        if (titleN.length() == 0 || bodyN.length() == 0 || titleM.length() == 0 || bodyM.length() == 0) {
            Toast.makeText(getContext(), "Kindly fill all required entries!", Toast.LENGTH_SHORT).show();
            return;
        }

        // These setters run before the confirmation dialog, so choosing CANCEL still leaves the
        // new texts on message.
        message.setNotificationTitle(titleN);
        message.setNotificationBody(bodyN);
        message.setTitle(titleM);
        message.setBody(bodyM);
        message.setPositiveBtnTxt(btn1);
        message.setNegativeBtnTxt(btn2);
        message.setAction1(action1);
        message.setAction2(action2);

        new AlertDialog.Builder(getContext())
                .setTitle("Confirm")
                .setMessage("Are you sure you want to send the notifications?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendNotifications();
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    private void sendNotifications() {
        Toast.makeText(getContext(), "Deprecated!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Goes back to step one without clearing message; the next press of Next rebuilds it from the
     * form.
     */
    private void previous() {
        isFirstStep = true;
        step2View.setVisibility(View.GONE);
        previousBtn.setVisibility(View.GONE);
        step1View.setVisibility(View.VISIBLE);
        excludeSwitch.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing once the fragment is detached. Tapping a chip's close icon removes the chip,
     * and with it the course, from what generateSelectionHash reads.
     */
    private void addNewChip(String text) {
        if (getContext() == null)
            return;
        Chip chip = new Chip(getContext());
        chip.setText(text);
        chip.setCloseIcon(getResources().getDrawable(R.drawable.ic_close));
        chip.setChipIconTintResource(R.color.colorOnSurface);
        chip.setClickable(true);
        chip.setCheckable(true);
        courseChips.addView(chip);
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                courseChips.removeView(chip);
            }
        });
    }


}
