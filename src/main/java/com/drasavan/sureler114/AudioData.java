package com.drasavan.sureler114;

import android.media.MediaPlayer;

import java.util.HashMap;

public class AudioData
{
    private static AudioData INSTANCE;
    private AudioData()
    {

    }

    public static AudioData getInstance()
    {
        // Creates the shared instance on first call, so activities and the service all see the
        // same player state.
        return (INSTANCE == null) ? INSTANCE = new AudioData() : INSTANCE;
    }

    boolean isPlaying = false;
    MediaPlayer objPlayer;
    String previousSureId;
    HashMap soundData;
    public void setSoundData(HashMap sData)
    {
        // Keeps the outgoing sureId, when another sure is set, so PlayAudio can tell that
        // different sound data was set; the same sure again is resumed.
        if(soundData!=null && !soundData.get("sureId").equals(sData.get("sureId")))
            previousSureId = (String) soundData.get("sureId");
        soundData = sData;
    }
}
