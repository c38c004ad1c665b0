/*
 * Sends a Message to devices subscribed to the "notifications" topic through the Firebase Cloud
 * Messaging HTTP v1 API. sendMessage first downloads a service account key file from Firebase
 * Storage. It then serializes the message with Gson, Base64-encodes it into the data field of a
 * JSON template, and passes body, key bytes and listener to SendAsync inside a Payload. On a
 * background thread, SendAsync exchanges the key for an OAuth2 access token, posts the body, and
 * reports the outcome through OnMessageSentListener.
 */
package com.pelvobex.jueezy.admin;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.pelvobex.jueezy.MyApplication;
import com.pelvobex.jueezy.models.Message;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

public class MessageSender {
    /**
     * Endpoint of the send call. It is static so that the static nested SendAsync can read it
     * directly.
     */
    private static String url = "https://fcm.googleapis.com/v1/projects/YOUR_PROJECT_ID/messages:send";
    /**
     * JSON request body with a single %s slot for the Base64 text, so quotes or line breaks inside
     * the message never need JSON escaping.
     */
    private String messageString = "{\"message\":{\"topic\":\"notifications\",\"data\":{\"type\" : \"0\", \"targetVersionCode\" : \"26\", \"msg\" : \"%s\"}}}";

    /**
     * Receives the outcome as text starting with "SUCCESS: " or "ERROR: ". Calls made from
     * SendAsync arrive on its background thread, not the main thread.
     */
    public interface OnMessageSentListener {
        void onSuccess(String response);

        void onFailure(String error);
    }

    public void sendMessage(Context context, Message message, final OnMessageSentListener onMessageSentListener) {
        StorageReference storage = ((MyApplication) context.getApplicationContext()).storage;
        // The download task fails if the file is larger than 1024 * 1024 bytes (1 MiB). That
        // failure, like any other storage error, goes to the failure listener below.
        storage.child("service-account-key.json").getBytes(1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                // The local variable shadows the field, hence MessageSender.this. NO_WRAP keeps
                // the Base64 on one line. Its ASCII-only output also suits writeBytes, which sends
                // only the low byte of each char.
                String messageString =
                        String.format(MessageSender.this.messageString, new String(Base64.encode(new Gson().toJson(message).getBytes(), Base64.NO_WRAP)));
                Payload payload = new Payload(onMessageSentListener, messageString, byteArrayInputStream);
                new SendAsync().execute(payload);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                onMessageSentListener.onFailure("ERROR: " + e.toString());
            }
        });
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so a multi-line JSON
     * response comes back as one line. Closing the Scanner also closes the stream.
     */
    private static String inputStreamToString(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        Scanner sc = new Scanner(inputStream);
        while (sc.hasNext()) {
            String s = sc.nextLine();
            sb.append(s);
        }
        sc.close();

        return sb.toString();
    }

    private class Payload {
        OnMessageSentListener onMessageSentListener;
        String message;
        ByteArrayInputStream serviceAccountInputStream;

        Payload(OnMessageSentListener onMessageSentListener, String message, ByteArrayInputStream serviceAccountInputStream) {
            this.onMessageSentListener = onMessageSentListener;
            this.message = message;
            this.serviceAccountInputStream = serviceAccountInputStream;
        }
    }

    /**
     * Uses only the first Payload and returns no result; outcomes go straight to that payload's
     * listener.
     */
    static class SendAsync extends AsyncTask<Payload, Void, Void> {

        @Override
        protected Void doInBackground(Payload... payloads) {
            try {
                GoogleCredential googleCredential = GoogleCredential.fromStream(payloads[0].serviceAccountInputStream)
                        .createScoped(Collections.singletonList("https://www.googleapis.com/auth/firebase.messaging"));
                // The token is fetched explicitly here so that getAccessToken has a token to
                // return for the Authorization header.
                googleCredential.refreshToken();
                String token = googleCredential.getAccessToken();

                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json; UTF-8");

                // Send the Firebase cloud message...
                conn.setDoOutput(true);
                // Enabling output makes HttpURLConnection send this body as a POST. The response
                // code is read only after the stream is flushed and closed.
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(payloads[0].message);
                wr.flush();
                wr.close();

                int responseCode = conn.getResponseCode();
                // Only status 200 counts as success. Any other status reads the error stream
                // instead, because getInputStream throws for error codes.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = inputStreamToString(conn.getInputStream());
                    payloads[0].onMessageSentListener.onSuccess("SUCCESS: " + response);

                } else {
                    String response = inputStreamToString(conn.getErrorStream());
                    payloads[0].onMessageSentListener.onFailure("ERROR: " + response);
                }
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // Network, credential and token failures reach the same listener as "ERROR: "
                // text.
                payloads[0].onMessageSentListener.onFailure("ERROR: " + e.toString());
            }
            return null;
        }

    }
}
