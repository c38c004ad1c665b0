/*
 * Lets an admin add one contact: a dialog collects salutation, name, department, phone and email,
 * checks them, builds a Contact and, if the device is online, passes it to uploadContact.
 * uploadContact writes it to the Firestore "contacts" collection, using the email as the document
 * id, or the prefixed phone number when no email was given, and skips the write if a document with
 * that id already exists. A loading dialog and a 6-second Handler timeout run side by side,
 * sharing isUploaded and loadingDialog, and closing the dialog removes the pending timeout.
 * initialize sets database, connectivityManager and user, so it must run from onViewCreated before
 * the add button can be used.
 */
package com.pelvobex.jueezy.contactseditor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.models.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsEditorIntroFragment extends Fragment {

    /**
     * A successful write sets this to true and the 6-second timeout reads it. Each upload starts
     * from false.
     */
    boolean isUploaded = false;
    /**
     * Runs the upload timeout, and every pending callback on it is removed whenever loadingDialog
     * is dismissed.
     */
    Handler handler = new Handler();
    FirebaseFirestore database;
    ConnectivityManager connectivityManager;
    AlertDialog loadingDialog;
    FirebaseUser user;
    /**
     * Holds the contact built by the most recent valid submit, and is replaced on each one.
     */
    Contact contact;
    private Button addContactManuallyBtn;

    public ContactsEditorIntroFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin_contacts_editor_intro, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialize();
    }

    private void initialize() {
        database = FirebaseFirestore.getInstance();
        addContactManuallyBtn = getView().findViewById(R.id.contacts_editor_add_manually);
        addContactManuallyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContactsManually();
            }
        });
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The signed-in user is read once when the view is created, so a later login is not seen
        // until the view is built again.
        user = FirebaseAuth.getInstance().getCurrentUser();
    }

    private void addContactsManually() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_contact_edit, null);
        dialogBuilder.setView(dialogView);
        EditText name = dialogView.findViewById(R.id.name);
        EditText dept = dialogView.findViewById(R.id.dep);
        EditText no = dialogView.findViewById(R.id.no);
        EditText email = dialogView.findViewById(R.id.email);
        Spinner salutation = dialogView.findViewById(R.id.salutation);
        List<String> salutations = new ArrayList<>();
        // The empty entry lets the user choose no salutation, and the selected string goes into
        // the Contact as it is.
        salutations.addAll(Arrays.asList("Mr.", "Ms.", "Dr.", ""));
        salutation.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, salutations));
        // The dialog is shown before the submit listener is attached, and the listener keeps a
        // reference to it so it can dismiss the dialog once the upload starts.
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        Button submit = dialogView.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String n = name.getText().toString().trim();
                String d = dept.getText().toString().trim();
                String noo = no.getText().toString().trim();
                String e = email.getText().toString().trim();
                // At least one of email or phone is required. If both are blank, a toast is shown
                // and the dialog stays open with its entries.
                if (e.equals("") && noo.equals("")) {
                    Toast.makeText(getContext(), "Please complete all entries", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name must not be blank, and a department equal to exactly "Department of" is
                // treated as incomplete.
                if (n.equals("") || d.equals("Department of")) {
                    Toast.makeText(getContext(), "Please complete all entries", Toast.LENGTH_SHORT).show();

                } else {
                    // The prefix is added only when a number was typed, so "9876543210" becomes
                    // "+91 9876543210", and that string is also the document id when the email is
                    // blank.
                    if (!noo.equals(""))
                        noo = "+91 " + noo;
                    contact = new Contact((String) salutation.getSelectedItem(), n, d, noo, e);
                    // When offline, the dialog stays open with the entered values so the user can
                    // submit again.
                    if (!isConnected())
                        Toast.makeText(getContext(), "You are offline!", Toast.LENGTH_SHORT).show();
                    else {
                        dialog.dismiss();
                        uploadContact(contact);
                    }
                }
            }
        });
    }

    private void uploadContact(Contact contact) {

        // The flag is reset before the timeout is scheduled, so the timeout cannot read a true
        // left over from an earlier upload.
        isUploaded = false;
        // Give up waiting after 6 seconds if the upload has not finished
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Closing the loading dialog cancels this, so it runs only while the upload is
                // still pending.
                if (!isUploaded) {
                    loadingDialog.dismiss();
                    Toast.makeText(getContext(), "It took longer than usual!", Toast.LENGTH_SHORT).show();
                } else
                    isUploaded = false;
            }
        }, 6000);

        // The timeout is posted before this dialog exists, and the dismiss listener attached in
        // showLoadingDialog is what later removes it.
        showLoadingDialog("Uploading Contact, please wait!");

        // Without a logged-in user, the dialog is dismissed at once, which also removes the
        // timeout that was just posted.
        if (user == null) {
            loadingDialog.dismiss();
            Toast.makeText(getContext(), "Access Denied because you are not logged in!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reading the document before calling set keeps an existing contact with the same email
        // from being overwritten.
        if (!contact.getEmail().equals("")) {
            database.collection("contacts").document(contact.getEmail()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // If the read task fails, neither branch runs, and the loading dialog stays
                    // open until the 6-second timeout dismisses it and shows its toast.
                    if (task.isSuccessful()) {
                        if (task.getResult().exists()) {
                            loadingDialog.dismiss();
                            Toast.makeText(getContext(), "Contact already existed!", Toast.LENGTH_SHORT).show();
                        } else {
                            database.collection("contacts").document(contact.getEmail()).set(contact).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    loadingDialog.dismiss();
                                    // The dismiss one line earlier has already removed the
                                    // timeout, so this flag only matters if the timeout runs
                                    // before the listener is called.
                                    isUploaded = true;
                                    Toast.makeText(getContext(), "Contact uploaded successfully!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // This is the same check-then-write flow, keyed by the phone number that was stored
            // with its "+91 " prefix.
            database.collection("contacts").document(contact.getNo()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult().exists()) {
                            loadingDialog.dismiss();
                            Toast.makeText(getContext(), "Contact already existed!", Toast.LENGTH_SHORT).show();
                        } else {
                            database.collection("contacts").document(contact.getNo()).set(contact).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    loadingDialog.dismiss();
                                    isUploaded = true;
                                    Toast.makeText(getContext(), "Contact uploaded successfully!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                }
            });
        }
    }

    private void showLoadingDialog(String msg) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        // The dialog cannot be cancelled by the user, so it closes only through the dismiss calls
        // in uploadContact or in the timeout.
        dialogBuilder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_legacy_loading, null);
        dialogBuilder.setView(dialogView);
        TextView msgTv = dialogView.findViewById(R.id.msg);
        msgTv.setText(msg);
        loadingDialog = dialogBuilder.create();
        // removeCallbacksAndMessages(null) clears every pending callback on handler, not only this
        // upload's timeout.
        loadingDialog.setOnDismissListener(d -> handler.removeCallbacksAndMessages(null));
        loadingDialog.show();
    }

    /**
     * Only Wi-Fi and mobile networks are checked, so a connection of any other type counts as
     * offline.
     */
    private boolean isConnected() {
        NetworkInfo WiFi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo Mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (WiFi != null && WiFi.isConnected()) || (Mobile != null && Mobile.isConnected());
    }
}
