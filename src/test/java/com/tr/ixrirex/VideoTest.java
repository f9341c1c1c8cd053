/*
 * Robolectric tests for the Video activity, which the tests point at a local HTTP server
 * (VideoHost) that serves a temporary folder holding one 5000-byte file. Before each test the file
 * is written and the server started, and after each test the server is stopped. Each test launches
 * Video with vURL set to a server path and waits for the queued download. It then checks the
 * player's shadow, the progress dialog and the cache file on external storage, across a first
 * download, a 404, a cache that already exists, pausing and a turn to landscape.
 */
package com.tr.ixrirex;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import videohost.VideoHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private VideoHost host;
    private final byte[] content = new byte[5000];
    private ActivityController<Video> controller;
    private File cache;

    @Before
    public void serve() throws Exception {
        // The fixed seed gives the same bytes on every run, so the cached file can be compared
        // byte for byte.
        new Random(7).nextBytes(content);
        Files.write(new File(served.getRoot(), "se.mp4").toPath(), content);
        // Port 0 lets the system pick a free port, and url() reads back the port actually bound.
        host = new VideoHost(served.getRoot(), 0);
        cache = new File(Environment.getExternalStorageDirectory(), "paralleluniversecache/parallel.mp4");
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Launches Video, its vURL pointed at path on the stand-in, and waits for its cache download. */
    private Video launch(String path) throws Exception {
        controller = Robolectric.buildActivity(Video.class);
        // vURL is set before setup() so the activity's creation already sees the server address.
        controller.get().vURL = host.url(path);
        controller.setup();
        // The serial executor runs one task at a time in order, so this no-op finishes only after
        // any AsyncTask work queued during setup. The 10-second limit fails the test instead of
        // letting it hang.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get(10, TimeUnit.SECONDS);
        return controller.get();
    }

    @Test
    public void firstLaunchStreamsCachesThenReplaysTheCache() throws Exception {
        Video video = launch("/se.mp4");
        ShadowVideoView player = shadowOf(video.videoView);
        assertTrue(video.pDialog.isShowing());
        assertFalse(shadowOf(video.pDialog).isCancelable());
        assertEquals(video.vURL, player.getVideoURIString());
        assertArrayEquals(content, Files.readAllBytes(cache.toPath()));

        // The shadow never reports readiness by itself, so the prepared callback is called by
        // hand.
        player.getOnPreparedListener().onPrepared(null);
        assertFalse(video.pDialog.isShowing());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        video.downloaded = false; // stream ends mid-download: streams again
        player.getOnCompletionListener().onCompletion(null);
        // A null path means no local file was set, so playback went back to the stream.
        assertNull(player.getVideoPath());
        video.downloaded = true;
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(cache.getPath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getPrevVideoState()); // started once more
    }

    @Test
    public void missingVideoLeavesNoCacheAndStreamsAgain() throws Exception {
        Video video = launch("/missing.mp4");
        ShadowVideoView player = shadowOf(video.videoView);
        // The server answered 404, so no cache file may be left behind.
        assertFalse(cache.exists());

        player.getOnCompletionListener().onCompletion(null);
        assertNull(player.getVideoPath());
        assertEquals(video.vURL, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void launchWithCachePlaysItWithoutDownload() throws Exception {
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), content);
        Video video = launch("/se.mp4");
        ShadowVideoView player = shadowOf(video.videoView);
        assertFalse(video.pDialog.isShowing());
        assertEquals(cache.getPath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // Zero requests proves that playback came from the existing file and not from the network.
        assertEquals(0, host.requests.get());
        assertTrue(Video.fileExists(cache.getParent()));
    }

    @Test
    public void pauseDeletesTheCacheOnlyWhileDownloading() throws Exception {
        launch("/se.mp4");
        // The download has finished, so this pause must keep the file. Marking it unfinished
        // afterwards makes the second pause remove it.
        controller.pause();
        assertTrue(cache.exists());

        controller.resume();
        controller.get().downloaded = false;
        controller.pause();
        assertFalse(cache.exists());
    }

    @Test
    public void landscapeKeepsTheActivityAndGoesFullScreen() throws Exception {
        Video video = launch("/se.mp4");
        // The flag is set first so the test can show that the change clears it.
        video.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        Configuration landscape = new Configuration(video.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        // The same instance proves the activity handled the change itself and was not recreated.
        assertSame(video, controller.get());
        int flags = video.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
}
