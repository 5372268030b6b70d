/*
 * Drives MainActivity, SureDetail and the PlayAudio service under Robolectric to check the sure
 * list, the detail buttons, ads, download and playback. Robolectric only records the services an
 * app starts or stops. So a test taps a button, pulls the recorded PlayAudio intent, and runs or
 * destroys the service itself through runStartedService and runStoppedService. Each test rebuilds
 * MainActivity and resets the AudioData singleton that the screens and the service share. Idling
 * the main looper delivers posted work and broadcasts, and idleFor moves the clock that the player
 * shadow plays on.
 */
package com.drasavan.sureler114;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import audioserver.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class SurelerTest {
    /**
     * The Robolectric application, whose shadow keeps the queues of service starts and stops that
     * lastPlayAudio drains.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a controller so that tests can take the main screen through pause and resume before
     * checking its player controls.
     */
    ActivityController<MainActivity> mainScreen;
    MainActivity main;
    /**
     * Set by runStartedService and destroyed by runStoppedService; a later runStartedService
     * replaces it.
     */
    ServiceController<PlayAudio> service;
    /**
     * Only the download test sets it, and tearDown stops it so that its port is released.
     */
    HttpServer server;

    @Before
    public void setUp() {
        // AudioData is a singleton that outlives each test.
        AudioData audio = AudioData.getInstance();
        // Cleared by hand so that no player, sound or sure id left by an earlier test carries into
        // this one.
        audio.isPlaying = false;
        audio.objPlayer = null;
        audio.soundData = null;
        audio.previousSureId = null;
        // setup() takes the screen through create, start and resume, so its views are filled when
        // a test begins.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** Taps row N of the launcher's list and opens the screen it asks for. */
    SureDetail openDetail(int row) {
        // Rows are numbered from 1 as the sures are: openDetail(3) clicks position 2, and the
        // opened screen carries sureID 3.
        ListView list = (ListView) main.findViewById(R.id.sehirList);
        list.performItemClick(list.getAdapter().getView(row - 1, null, list), row - 1, 0);
        // Takes the intent that the click started off the shadow's queue, so the new SureDetail is
        // built with its extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SureDetail.class, next).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static int icon(Activity activity, int id) {
        // Gives the drawable resource that the button's image was created from, for comparison
        // with R.drawable.play or pause.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Drains the recorded service starts (or stops) and gives the last one for PlayAudio. */
    Intent lastPlayAudio(boolean started) {
        // Each call drains the whole queue, so a later call sees only newer intents. Intents for
        // other components are skipped, and the method returns null when none was for PlayAudio.
        Intent last = null;
        for (Intent i; (i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(PlayAudio.class.getName())) last = i;
        return last;
    }

    /** Runs the PlayAudio start that the app asked for, as the system would. */
    void runStartedService() {
        Intent started = lastPlayAudio(true);
        assertNotNull("PlayAudio was started", started);
        // create runs onCreate, then startCommand(0, 1) runs onStartCommand with no flags and
        // start id 1.
        service = Robolectric.buildService(PlayAudio.class, started).create().startCommand(0, 1);
    }

    /** Destroys the running PlayAudio that the app asked to stop, as the system would. */
    void runStoppedService() {
        assertNotNull("PlayAudio was stopped", lastPlayAudio(false));
        service.destroy();
        // Lets the screens receive what onDestroy sent before their resulting stops are drained
        // below.
        idle();
        lastPlayAudio(false); // the screens' own stops on the broadcast that onDestroy sends
    }

    static void idle() {
        // Runs all main-looper work that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes <sureID>.mp3 into the folder and tells the player shadow how long it lasts. */
    File audioFile(File folder, int sureId) throws Exception {
        File file = new File(folder, sureId + ".mp3");
        Files.write(file.toPath(), ("sound of sure " + sureId).getBytes());
        // The media info is keyed by the copy in the app's files folder, whichever folder the file
        // was written to, because that copy is what gets played. It makes the track 1000 ms long
        // and ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played(sureId).getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file;
    }

    /** Opens sure N with its file already there, taps play and runs the service that it starts. */
    SureDetail playFromDetail(int sureId) throws Exception {
        // With the file already in the files folder, tapping play needs no download.
        audioFile(app.getFilesDir(), sureId);
        SureDetail detail = openDetail(sureId);
        click(detail, R.id.imageButtonPlay);
        runStartedService();
        return detail;
    }

    File played(int sureId) {
        return new File(app.getFilesDir(), sureId + ".mp3");
    }

    static void assertPlaying(File file) {
        MediaPlayer player = AudioData.getInstance().objPlayer;
        // The player must be set to the file's absolute path, and both the player and AudioData
        // must report playing.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(AudioData.getInstance().isPlaying);
    }

    // Job 1
    @Test
    public void launcherListsTheSureNumberedFromOne() {
        ListView list = (ListView) main.findViewById(R.id.sehirList);
        // There are four sures, each labelled "number. name"; the main screen's play button stays
        // hidden while nothing has been played.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("1. Fâtiha", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("4. Nisâ", ((TextView) list.getAdapter().getView(3, null, list)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageButtonPlayMain).getVisibility());
    }

    // Job 2
    @Test
    public void tappingARowOpensThatSure() {
        SureDetail detail = openDetail(3);
        assertEquals(3, detail.getIntent().getIntExtra("sureID", 0));
        assertEquals("Âl-i İmrân", text(detail, R.id.textViewSureTitle));
        assertEquals("Âl-i İmrân okunuşu: uzun bir sure.", text(detail, R.id.contentTextView));
    }

    // Job 3
    @Test
    public void buttonsShowEachFieldAndBackCloses() {
        SureDetail detail = openDetail(2);
        click(detail, R.id.imageButtonMeaning);
        assertEquals("Bakara anlamı: inek kıssasından adını alır.", text(detail, R.id.contentTextView));
        click(detail, R.id.imageButtonInfo);
        assertEquals("Bakara bilgisi: Medine döneminde indi, 286 ayettir.", text(detail, R.id.contentTextView));
        click(detail, R.id.imageButtonReading);
        assertEquals("Bakara okunuşu: en uzun sure.", text(detail, R.id.contentTextView));
        click(detail, R.id.imageButtonBack);
        assertTrue(detail.isFinishing());
    }

    // Job 8: both screens' banners ask for an ad; the interstitial on the 1st, 6th, 11th… opening.
    @Test
    public void bannersLoadAndInterstitialIsRequestedOnEveryFifthOpening() {
        assertTrue(((AdView) main.findViewById(R.id.adView)).isLoading());
        // The same sure is opened six times: openings 1 and 6 request an interstitial, while
        // openings 2 to 5 do not.
        for (int opening = 1; opening <= 6; opening++) {
            SureDetail detail = openDetail(1);
            assertTrue(((AdView) detail.findViewById(R.id.adView)).isLoading());
            // The screen's interstitial is read from its mInterstitialAd field by reflection.
            InterstitialAd ad = ReflectionHelpers.getField(detail, "mInterstitialAd");
            assertEquals("opening " + opening, opening == 1 || opening == 6, ad.isLoading());
        }
        // pageCount in the default preferences grows by one for each opening.
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(app).getInt("pageCount", 0));
    }

    // Job 4
    @Test
    public void playDownloadsAMissingFileThenPlaysIt() throws Exception {
        // Port 0 lets the system pick a free port, and the setting is built from the port actually
        // bound.
        Path served = Files.createTempDirectory("served");
        File source = audioFile(served.toFile(), 2);
        server = AudioServer.start(served, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("audioServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        SureDetail detail = openDetail(2);
        View progress = detail.findViewById(R.id.progressBar);
        click(detail, R.id.imageButtonPlay);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The download finishes off the main thread, so each round sleeps for real time and idles
        // the looper to run its result. After 1000 rounds, at least ten seconds, it gives up and
        // the check below fails.
        for (int i = 0; i < 1000 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // The downloaded copy in the files folder must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(played(2).toPath()));
        runStartedService();
        assertPlaying(played(2));
        assertEquals(R.drawable.pause, icon(detail, R.id.imageButtonPlay));
    }

    @Test
    public void playWithTheFileThereStartsWithoutDownload() throws Exception {
        SureDetail detail = playFromDetail(1);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.progressBar).getVisibility());
        assertPlaying(played(1));
    }

    @Test
    public void playWithoutNetworkShowsToastAndDownloadsNothing() {
        // No active network, so the tap below must only show the offline toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SureDetail detail = openDetail(1);
        click(detail, R.id.imageButtonPlay);
        assertEquals("İnternet bağlantınızı kontrol edip, tekrar deneyiniz.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.progressBar).getVisibility());
        assertFalse(played(1).exists());
        assertNull(lastPlayAudio(true));
    }

    // Job 5
    @Test
    public void pauseResumesTheSameSureAndAnotherSureRebuildsThePlayer() throws Exception {
        SureDetail detail = playFromDetail(1);
        MediaPlayer player = AudioData.getInstance().objPlayer;
        // Moves the clock 400 ms while playing, so the resume below can be told apart from a
        // restart by its position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        click(detail, R.id.imageButtonPlay);
        assertEquals(R.drawable.play, icon(detail, R.id.imageButtonPlay));
        runStoppedService();
        assertFalse(player.isPlaying());
        assertFalse(AudioData.getInstance().isPlaying);

        click(detail, R.id.imageButtonPlay);
        runStartedService();
        // For the same sure, the paused player object is kept and resumed, not rebuilt.
        assertSame(player, AudioData.getInstance().objPlayer);
        assertPlaying(played(1));
        assertTrue(player.getCurrentPosition() >= 400);

        click(detail, R.id.imageButtonPlay);
        runStoppedService();
        playFromDetail(2);
        assertNotSame(player, AudioData.getInstance().objPlayer);
        assertPlaying(played(2));
    }

    // Job 5 when nothing can be played: the service stops itself and the screen shows play.
    @Test
    public void aFileThatCannotBePlayedOrARestartWithoutSoundStopsTheService() throws Exception {
        // The system restarts the sticky service after the process died: no sound data, no player.
        assertTrue(shadowOf(Robolectric.buildService(PlayAudio.class).create().startCommand(0, 1).get()).isStoppedBySelf());

        File bad = new File(app.getFilesDir(), "3.mp3");
        Files.write(bad.toPath(), "not audio".getBytes());
        // Makes the player shadow throw IOException when this path is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getAbsolutePath()), new IOException("not audio"));
        SureDetail detail = openDetail(3);
        for (int attempt = 1; attempt <= 2; attempt++) { // first playback, then a switch from sure 1
            click(detail, R.id.imageButtonPlay);
            runStartedService();
            assertTrue("attempt " + attempt, shadowOf(service.get()).isStoppedBySelf());
            assertFalse(AudioData.getInstance().isPlaying);
            // The service stopped itself, so it is destroyed here as the system would do, and the
            // idle delivers the result to the screen.
            service.destroy();
            idle();
            assertEquals(R.drawable.play, icon(detail, R.id.imageButtonPlay));
            // Plays sure 1 from a new detail screen and pauses it, so the next tap on sure 3
            // follows another sure.
            click(playFromDetail(1), R.id.imageButtonPlay);
            runStoppedService();
        }
    }

    // Job 6
    @Test
    public void endOfTrackStopsTheServiceAndEachScreenShowsPlay() throws Exception {
        SureDetail detail = playFromDetail(1);
        // The main screen's button is checked only after it has been through a pause and resume.
        mainScreen.pause().resume();
        assertEquals(R.drawable.pause, icon(main, R.id.imageButtonPlayMain));
        // 1500 ms passes the track's 1000 ms length, so the player completes within this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(lastPlayAudio(false));
        assertEquals(R.drawable.play, icon(detail, R.id.imageButtonPlay));
        assertEquals(R.drawable.play, icon(main, R.id.imageButtonPlayMain));
    }

    // Job 7
    @Test
    public void mainScreenPlayerPausesAndResumesThePlayedSure() throws Exception {
        // Finishing the detail screen leaves the main screen's button as the only control.
        playFromDetail(4).finish();
        MediaPlayer player = AudioData.getInstance().objPlayer;
        mainScreen.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageButtonPlayMain).getVisibility());
        // The main screen shows the sure's name without its number.
        assertEquals("Nisâ", text(main, R.id.textViewSound));
        assertEquals(R.drawable.pause, icon(main, R.id.imageButtonPlayMain));

        click(main, R.id.imageButtonPlayMain);
        runStoppedService();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, icon(main, R.id.imageButtonPlayMain));

        click(main, R.id.imageButtonPlayMain);
        // The icon changes on the tap, before the service has run.
        assertEquals(R.drawable.pause, icon(main, R.id.imageButtonPlayMain));
        runStartedService();
        assertSame(player, AudioData.getInstance().objPlayer);
        assertPlaying(played(4));
    }
}
