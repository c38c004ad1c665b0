package com.pelvobex.jueezy.admin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvobex.jueezy.R;

/**
 * A lock-screen alarm that shows a message and loops a sound until the user taps through to the
 * admin screen.
 */
public class MessAdminAlarmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_menu_alarm);

        Window window = this.getWindow();
        // These flags let the screen show over the keyguard, turn the display on and keep it on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // The "msg" extra is rendered as HTML.
        String message = getIntent().getStringExtra("msg");

        TextView messageView = findViewById(R.id.msg);

        messageView.setText(Html.fromHtml(message));

        playMusic();

    }

    private void playMusic() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Create and setup the {@link MediaPlayer} for the alarm sound. On API 21 and above,
        // playback is routed to the alarm stream; the attributes must be given before the player
        // is prepared, so they go to create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_ALARM)
                    .build();
            mMediaPlayer = MediaPlayer.create(MessAdminAlarmActivity.this, R.raw.spring, audioAttributes,
                    mAudioManager.generateAudioSessionId());
        } else {
            mMediaPlayer = MediaPlayer.create(MessAdminAlarmActivity.this, R.raw.spring);
        }

            // Start the audio file
            mMediaPlayer.start();

        // While looping is on, playback never completes, so the listener below does not fire. The
        // sound is released in outro, or when the screen is destroyed.
        mMediaPlayer.setLooping(true);


        // Setup a listener on the media player, so that we can stop and release the
        // media player once the sound has finished playing.
        mMediaPlayer.setOnCompletionListener(mp -> releaseMediaPlayer());

    }

    /**
     * Clean up the media player by releasing its resources.
     */
    private void releaseMediaPlayer() {
        // If the media player is not null, then it may be currently playing a sound.
        if (mMediaPlayer != null) {
            // Regardless of the current state of the media player, release its resources
            // because we no longer need it.
            mMediaPlayer.release();

            // Set the media player back to null. For our code, we've decided that
            // setting the media player to null is an easy way to tell that the media player
            // is not configured to play an audio file at the moment.
            mMediaPlayer = null;
        }
    }

    MediaPlayer mMediaPlayer;
    AudioManager mAudioManager;

    /**
     * Stops the sound and then opens AdminActivity.
     */
    public void outro(View view) {
        releaseMediaPlayer();
        startActivity(new Intent(MessAdminAlarmActivity.this, AdminActivity.class));
        finish();
    }

    /**
     * A rotation or a later destroy releases the sound, so it never plays on unseen or twice.
     */
    @Override
    protected void onDestroy() {
        releaseMediaPlayer();
        super.onDestroy();
    }

    /**
     * Back is swallowed, so the alarm can only be left through the button.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(MessAdminAlarmActivity.this, "Please tap Open JU eezy!", Toast.LENGTH_SHORT).show();
    }

}
