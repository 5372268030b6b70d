/*
 * Shows one sure's title and text from the local database, lets the user switch the text between
 * its reading, meaning and information, and plays its audio through the PlayAudio service. The
 * sure id from the launching intent selects the database row and also names the audio file. A tap
 * on play checks internal storage for that file and either toggles playback or first downloads it
 * with Ion, then plays. Playback state is shared through the AudioData singleton, and a broadcast
 * from the service stops it and resets the play icon. A page counter kept in default shared
 * preferences decides when an interstitial ad is requested.
 */
package com.drasavan.sureler114;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.HashMap;

public class SureDetail extends Activity {

    private InterstitialAd mInterstitialAd;
    Database myDbHelper;

    /**
     * Row for the current sure, read by the keys "title", "reading", "meaning" and "information";
     * the button listeners read it again on every tap, and playAction hands it to AudioData.
     */
    HashMap sureDetail;
    TextView contentTextView;
    ProgressBar progressBar;
    ImageButton buttonPlay;
    /**
     * File name of the sure's audio, such as "36.mp3" for id 36; it is used both as the
     * internal-storage name and as the suffix of the download URL.
     */
    String surePath;
    BroadcastReceiver updateUIReciver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suredetail);


        // Add banner ad
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Add interstatial ad, loaded on every fifth page view
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The count read here is the value before this view, so the ad is requested when the
        // stored count is 0, 5, 10 and so on, which includes the very first view; the incremented
        // value is committed synchronously.
        int pageCount = sharedPref.getInt("pageCount", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pageCount", pageCount+1);
        editor.commit();
        if(pageCount%5==0){
            mInterstitialAd.loadAd(adRequest);
        }

        // Shows the interstitial as soon as it finishes loading, so it only appears on views where
        // loadAd was called above.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstatialAd();
            }
        });



        Intent intent = getIntent();
        // Falls back to id 1 when the launching intent carries no "sureID" extra.
        int sureId = intent.getIntExtra("sureID", 1);
        surePath = String.valueOf(sureId) + ".mp3";

        myDbHelper = new Database(this);
        sureDetail = myDbHelper.sureDeatil(sureId);

        TextView titleTextView = (TextView) findViewById(R.id.textViewSureTitle);
        Typeface Cocon = Typeface.createFromAsset(getAssets(), "fonts/Cocon.ttf");
        titleTextView.setTypeface(Cocon);
        String title = (String) sureDetail.get("title");
        titleTextView.setText(title);

        contentTextView = (TextView) findViewById(R.id.contentTextView);
        String reading = (String) sureDetail.get("reading");
        contentTextView.setText(reading);

        ImageButton reading_button = (ImageButton) findViewById(R.id.imageButtonReading);
        reading_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reading = (String) sureDetail.get("reading");
                contentTextView.setText(reading);
            }
        });

        ImageButton meaning_button = (ImageButton) findViewById(R.id.imageButtonMeaning);
        meaning_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String meaning = (String) sureDetail.get("meaning");
                contentTextView.setText(meaning);
            }
        });

        ImageButton info_button = (ImageButton) findViewById(R.id.imageButtonInfo);
        info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String info = (String) sureDetail.get("information");
                contentTextView.setText(info);
            }
        });

        ImageButton homebutton = (ImageButton) findViewById(R.id.imageButtonBack);
        homebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        buttonPlay = (ImageButton) findViewById(R.id.imageButtonPlay);
        // AudioData outlives this activity, so when the screen is reopened while audio is still
        // playing the button starts with the pause icon instead of the layout's default.
        if (AudioData.getInstance().soundData != null) {
            if(AudioData.getInstance().isPlaying) {
                buttonPlay.setImageResource(R.drawable.pause);
            }
        }

        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The existence check and downloadSure both resolve the name inside the app's
                // files directory, so a finished download is found on the next tap without
                // downloading again.
                if (isFilePresent(surePath))
                    playAction();
                else
                    downloadSure();
            }
        });


        // Listen for the service's playback-finished broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.drasavan.sureler114.soundfinished");
        updateUIReciver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                /**
                 * When audio is finished playing audio, close service.
                 */
                Intent stopIntent = new Intent(SureDetail.this, PlayAudio.class);
                stopService(stopIntent);
                buttonPlay.setImageResource(R.drawable.play);
            }
        };
        // Registered for the activity's whole lifetime and paired with the unregister in
        // onDestroy.
        registerReceiver(updateUIReciver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the receiver registered in onCreate would leak once the activity is
        // destroyed.
        unregisterReceiver(updateUIReciver);
    }


    void showInterstatialAd(){
        // Guards against calling show before the ad has loaded; in that case only a debug message
        // is logged.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    void downloadSure(){
        // With no connected network the download is not attempted and the user gets the same long
        // toast as for a failed download.
        if(isNetworkAvailable()){
            progressBar.setVisibility(View.VISIBLE);
            final File target = new File(getApplicationContext().getFilesDir(), surePath);
            Ion
                    .with(getApplicationContext())
                    .load(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("audioServer", "https://cdn.audio-host.example/sesler/") + surePath)
                    .progressBar(progressBar)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            System.out.println(""+downloaded+" / "+total);
                        }
                    })
                    .write(target)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            progressBar.setVisibility(View.INVISIBLE);
                            // On failure the error is printed, the partial file removed so the next
                            // tap downloads again, and the user told. Playback starts only if a file
                            // came back, and the progress bar is hidden either way.
                            if (e != null) {
                                System.out.println(e.getMessage());
                                target.delete();
                                Toast.makeText(SureDetail.this, "İnternet bağlantınızı kontrol edip, tekrar deneyiniz.", Toast.LENGTH_LONG).show();
                            }
                            if(file!=null){
                                playAction();
                            }
                        }
                    });
        }
        else{
            Toast.makeText(this, "İnternet bağlantınızı kontrol edip, tekrar deneyiniz.", Toast.LENGTH_LONG).show();
        }

    }

    public boolean isFilePresent(String fileName) {
        // getFileStreamPath resolves the name within the same files directory that downloadSure
        // writes its target to.
        return getBaseContext().getFileStreamPath(fileName).exists();
    }

    void playAction(){
        Intent intent = new Intent(SureDetail.this,PlayAudio.class);
        // Acts as a toggle driven by the shared isPlaying flag: while playing, it stops the
        // service and shows the play icon; otherwise it starts playback of this sure.
        if(AudioData.getInstance().isPlaying){
            buttonPlay.setImageResource(R.drawable.play);
            stopService(intent);
        }else {
            // Stores this sure's row in AudioData before the service is started, so the shared
            // state names the sure that is about to play.
            AudioData.getInstance().setSoundData(sureDetail);
            buttonPlay.setImageResource(R.drawable.pause);
            startService(intent);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so the null check
        // must come before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
