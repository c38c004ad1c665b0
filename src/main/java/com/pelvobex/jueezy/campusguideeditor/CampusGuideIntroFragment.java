/*
 * Shows an intro screen whose button opens the system content picker and hands the chosen document
 * to CampusGuideEditorActivity as a URI string under the extra "uri". The picker result returns to
 * onActivityResult, which matches it by READ_REQUEST_CODE and ignores cancelled picks. On API 18
 * and lower the button is hidden, and a message tells the user to share the GeoJSON file with the
 * app instead. assignVariables reads getView(), so it can only run once onViewCreated has been
 * reached.
 */
package com.pelvobex.jueezy.campusguideeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelvobex.jueezy.R;

public class CampusGuideIntroFragment extends Fragment {

    Button pickFileBtn;
    /**
     * Tags the picker request so onActivityResult can tell its result apart from any other result
     * sent to this fragment.
     */
    private final int READ_REQUEST_CODE = 1;

    public CampusGuideIntroFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin_campus_guide_intro, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        assignVariables();
    }

    private void assignVariables() {
        pickFileBtn = getView().findViewById(R.id.pick_file);
        pickFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilePicker();
            }
        });
        // JELLY_BEAN_MR2 is API 18, so the button is removed on that level and below, and the
        // existing message text is replaced.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pickFileBtn.setVisibility(View.GONE);
            TextView msgTv = getView().findViewById(R.id.msg);
            msgTv.setText("File Picker is not supported on your Android Version. Try sharing the GeoJSON file with the app from your File Manager to label features or edit existing ones.");
        }
    }

    private void showFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted, so the picker does not limit the choice to JSON files, and
        // the editor receives whatever document was picked.
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Choose JSON File"), READ_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any other request code, and any result other than RESULT_OK such as a cancelled pick,
        // leaves the screen unchanged.
        if (requestCode == READ_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                Intent i = new Intent(getContext(), CampusGuideEditorActivity.class);
                // The URI is sent as a plain string, so the editor activity has to parse it back
                // into a Uri.
                i.putExtra("uri", uri.toString());
                startActivity(i);
            }
        }
    }
}
