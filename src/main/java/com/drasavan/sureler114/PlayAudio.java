/*
 * Plays a sure's mp3 from the app's files directory with a MediaPlayer that is kept in AudioData,
 * so the player outlives each stop and start of the service. onCreate builds a new player when
 * none exists or when previousSureId marks a different sure. Otherwise it keeps the existing
 * paused player. onStartCommand starts the player and sets isPlaying. onDestroy pauses it, clears
 * isPlaying and broadcasts soundfinished, the same broadcast sent when playback completes.
 */
package com.drasavan.sureler114;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

public class PlayAudio extends Service {

    private static final String LOGCAT = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOGCAT, "Service Started!");


        if(AudioData.getInstance().soundData!=null) {



        // A sureId of "5" gives the path filesDir + "/5.mp3".
        String sureID = (String) AudioData.getInstance().soundData.get("sureId");
            sureID+=".mp3";
            String targetPath = getApplicationContext().getFilesDir().getAbsolutePath()+"/"+sureID;

            // An existing player with a null or empty previousSureId belongs to the same sure, so
            // it is kept as it is and onStartCommand resumes it from its position.
            if(AudioData.getInstance().objPlayer!=null)
            {
                // A different sure was selected: replace the existing player
                if(AudioData.getInstance().previousSureId!=null && !AudioData.getInstance().previousSureId.equals(""))
                {

                    AudioData.getInstance().objPlayer.release();
                    // Clearing the marker means the next start for this same sure resumes rather
                    // than rebuilding the player.
                    AudioData.getInstance().previousSureId="";
                    AudioData.getInstance().objPlayer = new MediaPlayer();
                    try {


                        AudioData.getInstance().objPlayer.setDataSource(targetPath);
                        AudioData.getInstance().objPlayer.prepare();
                        AudioData.getInstance().objPlayer.start();

                    } catch (Exception e) {
                        // The file can't be played: no player is kept, so onStartCommand stops.
                        AudioData.getInstance().objPlayer.release();
                        AudioData.getInstance().objPlayer = null;
                    }
                }
            }
            else {
                AudioData.getInstance().objPlayer = new MediaPlayer();
                try {


                    AudioData.getInstance().objPlayer.setDataSource(targetPath);
                    AudioData.getInstance().objPlayer.prepare();
                    AudioData.getInstance().objPlayer.start();

                } catch (Exception e) {
                    AudioData.getInstance().objPlayer.release();
                    AudioData.getInstance().objPlayer = null;
                }
            }

            // The completion listener is set only on a player that prepared. When the file ends,
            // the broadcast lets MainActivity stop the service.
            if(AudioData.getInstance().objPlayer!=null) {
                AudioData.getInstance().objPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        broadcastCustomIntent();
                    }
                });
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // No player: the file could not be played, or the system restarted the service after
        // its process and the sound data were gone. There is nothing to play.
        if(AudioData.getInstance().objPlayer==null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // start() resumes a paused player from where it stopped, or begins a freshly prepared one.
        AudioData.getInstance().objPlayer.start();
        AudioData.getInstance().isPlaying=true;
        Log.d(LOGCAT, "Media Player started!");

        if(!AudioData.getInstance().objPlayer.isLooping()) Log. d(LOGCAT, "Problem in Playing Audio");

        // The system may recreate the service after killing it. onCreate then runs with whatever
        // AudioData holds, and the null check above stops the service if there is no player.
        return START_STICKY;
    }

    public void onStop() {
        AudioData.getInstance().objPlayer.pause();
        AudioData.getInstance().isPlaying=false;

    }

    public void onPause() {
        AudioData.getInstance().objPlayer.pause();
        AudioData.getInstance().isPlaying=false;


    }

    @Override
    public void onDestroy() {
       // Pausing instead of releasing keeps the position for resuming the same sure. The null
       // check covers a player that was cleared after a failed load.
       if(AudioData.getInstance().objPlayer!=null) AudioData.getInstance().objPlayer.pause();
        AudioData.getInstance().isPlaying=false;
        // Tells MainActivity to reset its play icon.
        broadcastCustomIntent();

    }

    public void broadcastCustomIntent()
    {
        Intent intent = new Intent();
        intent.setAction("com.drasavan.sureler114.soundfinished");
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // No binding is offered, so the service is only used through startService and stopService.
        return null;
    }

}
