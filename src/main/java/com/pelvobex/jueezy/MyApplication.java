/*
 * Application object that runs before any screen. attachBaseContext installs MultiDex, and
 * onCreate forces the dark theme and creates the shared Firestore instance, the Storage root
 * reference and the connectivity manager that isConnected uses. Screens reach it by casting
 * getApplicationContext() to MyApplication, as MenuFragment does, to show or hide loading dialogs
 * and to pass PDF page bitmaps and their page count between them. Each dialog kind must be shown
 * before it is hidden or updated, because its field stays null until then.
 */
package com.pelvobex.jueezy;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.android.play.core.splitcompat.SplitCompatApplication;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.List;

public class MyApplication extends SplitCompatApplication {

    public Uri campusUri;
    public FirebaseFirestore database;
    public StorageReference storage;
    public AlertDialog loadingDialog;

    private ConnectivityManager connectivityManager;

    private List<Bitmap> pdfImages;
    private int noOfPdfPages;
    /**
     * Set by the one-argument showLoadingDialog and dismissed by hideLoadingDialog. Each show
     * replaces the reference, so hide reaches only the latest dialog.
     */
    private Dialog dialog;

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        assignVariables();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installed before onCreate runs, so classes outside the main dex can load during startup.
        MultiDex.install(this);
    }

    /**
     * The context must be able to host a window, such as an Activity. If the dialog has no window,
     * the method returns without showing it, though the field has already been replaced.
     */
    public void showLoadingDialog(Context context) {
        dialog = new Dialog(context, R.style.loader);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_loader);

        if (dialog.getWindow() == null) {
            return;
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        dialog.show();

    }

    public void hideLoadingDialog() {
        dialog.dismiss();
    }

    /**
     * Not cancelable, so this dialog stays until code dismisses loadingDialog directly;
     * hideLoadingDialog does not touch it.
     */
    public void showLoadingDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_legacy_loading, null);
        builder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.msg)).setText(message);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    /**
     * Works only after the message variant of showLoadingDialog has run, since it looks up the
     * text view in loadingDialog.
     */
    public void updateLoadingMsg(String message) {
        ((TextView) loadingDialog.findViewById(R.id.msg)).setText(message);
    }

    private void assignVariables() {
        database = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance().getReference();
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    public FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * True if either the Wi-Fi or the mobile network reports a connection. A device without a
     * radio of a given type reports null for it.
     */
    public boolean isConnected() {
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());
    }

    public List<Bitmap> getPdfImages() {
        return pdfImages;
    }

    public void setPdfImages(List<Bitmap> pdfImages) {
        this.pdfImages = pdfImages;
    }

    public int getNoOfPdfPages() {
        return noOfPdfPages;
    }

    public void setNoOfPdfPages(int noOfPdfPages) {
        this.noOfPdfPages = noOfPdfPages;
    }
}
