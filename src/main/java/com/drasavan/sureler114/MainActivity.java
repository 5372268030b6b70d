/*
 * Main screen: it lists the titles from Database, opens SureDetail for a tapped row, and offers a
 * play/pause control for the last selected sound. The control works through the AudioData
 * singleton, which it shares with PlayAudio. onResume shows the control only once sound data
 * exists, and a click starts or stops the PlayAudio service depending on isPlaying. A receiver for
 * the soundfinished broadcast, which PlayAudio sends on completion and on destroy, stops the
 * service and resets the icon. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.drasavan.sureler114;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {
    ListView list;
    ListViewAdapter adapter;
    // Creating Database object
    Database myDbHelper;
    ImageButton buttonPlay;
    TextView soundTextView;
    BroadcastReceiver updateUIReciver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Load an ad into the AdMob banner view.
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Locate the ListView in the layout
        list = (ListView) findViewById(R.id.sehirList);
        buttonPlay = (ImageButton) findViewById(R.id.imageButtonPlayMain);
        soundTextView = (TextView) findViewById(R.id.textViewSound);
        // Both stay hidden until onResume finds sound data in AudioData.
        buttonPlay.setVisibility(View.INVISIBLE);
        soundTextView.setVisibility(View.INVISIBLE);


        // Create an object for subclass of SQLiteAssetHelper
        myDbHelper = new Database(this);


        ArrayList<HashMap<String,String>> dataList = myDbHelper.sureler();
        // Pass results to ListViewAdapter Class
        adapter = new ListViewAdapter(this,dataList);

        // Binds the Adapter to the ListView
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent in = new Intent(MainActivity.this, SureDetail.class);
                // Pass the index of the pressed item's as Intent Extra
                in.putExtra("sureID", position+1);
                // Start SureDetail Class
                startActivity(in);
            }
        });

        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent objIntent=new Intent(MainActivity.this, PlayAudio.class);
                // PlayAudio sets isPlaying to true in onStartCommand and to false in onDestroy, so
                // this flag picks between pausing and playing.
                if(AudioData.getInstance().isPlaying)
                {
                    buttonPlay.setImageResource(R.drawable.play);
                    // Stopping the service runs its onDestroy, which pauses the player and keeps
                    // it in AudioData, so a later start resumes from the same point.
                    stopService(objIntent);

                }
                else
                {
                    buttonPlay.setImageResource(R.drawable.pause);
                    // If the service is not running, its onCreate prepares the player first, and
                    // then onStartCommand starts it.
                    startService(objIntent);

                }
            }
        });

        IntentFilter intentFilter = new IntentFilter ();
        intentFilter.addAction("com.drasavan.sureler114.soundfinished");

        updateUIReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent objIntent=new Intent(MainActivity.this, PlayAudio.class);
                // When playback ends, stopping the service lets its onDestroy clear isPlaying, so
                // the next click starts playback again.
                stopService(objIntent);
                buttonPlay.setImageResource(R.drawable.play);
            }
        };

        // Registered for the activity's whole lifetime, paired with unregisterReceiver in
        // onDestroy.
        registerReceiver(updateUIReciver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(updateUIReciver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // soundData stays null until some sound has been chosen, so the control appears only after
        // that.
        if(AudioData.getInstance().soundData!=null)
        {
            buttonPlay.setVisibility(View.VISIBLE);
            soundTextView.setVisibility(View.VISIBLE);
            String sureName = (String) AudioData.getInstance().soundData.get("title");
            soundTextView.setText(sureName);
            // Only the pause icon is set here. When not playing, the icon stays as the layout or
            // the last click left it.
            if(AudioData.getInstance().isPlaying) buttonPlay.setImageResource(R.drawable.pause);

        }

    }


}
