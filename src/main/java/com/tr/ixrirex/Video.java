/*
 * Plays one remote video full screen. On first launch it streams the video from a fixed URL while
 * an AsyncTask downloads the same URL into a cache file on external storage; on later launches it
 * plays that file directly. onCreate chooses the path by whether the cache file exists, and the
 * completion listener switches to the cache file once the download has finished. The volatile
 * downloaded flag is shared by the background task, the completion listener and onPause, which
 * deletes the file while a write is in progress.
 */
package com.tr.ixrirex;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Video extends ActionBarActivity {

    VideoView videoView;
    ProgressDialog pDialog;
    /**
     * Stays true except while the download writes the cache file. onPause deletes the cache file
     * only while this is false, so a half-written file is not kept as a cached video.
     */
    volatile boolean downloaded=true;
    /**
     * The same address is both streamed by the VideoView and copied to the cache by
     * downloadVideoToCache.
     */
    String vURL="http://videos.example/parallaluniverse/se.mp4";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video);
        videoView = (VideoView) findViewById(R.id.videoView1);
        // The dialog cannot be cancelled, so it stays up until onPrepared or the cached-file
        // branch dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setTitle("Video Streaming");
        pDialog.setMessage("Buffering...");
        pDialog.setCancelable(false);
        pDialog.setIndeterminate(false);
        pDialog.show();
        Log.i("onprepare","prepared");
        // This path is rebuilt by separate concatenations in the download task and onPause, so all
        // three must be changed together.
        final String file=Environment.getExternalStorageDirectory()+File.separator+"paralleluniversecache"+File.separator+"parallel.mp4";
        // Only existence is checked, not size or completeness, so any file at this path is played
        // as the cached video.
        if(!fileExists(file))
        {
        // Stream from the server while the video is cached in the background
        downloadVideoToCache(vURL);
        // The download runs alongside this stream, so the URL is fetched twice at once.
        videoView.setVideoURI(Uri.parse(vURL));
        MediaController mc = new MediaController(this);
        // The controller is attached but hidden, so no playback controls are shown.
        mc.setVisibility(View.GONE);
        videoView.setMediaController(mc);
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            // Close the progress bar and play the video
            public void onPrepared(MediaPlayer mp) {
                pDialog.dismiss();
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Without a finished cache file, the same stream is started again, so the video
                // loops from the network.
                if(!fileExists(file) || !downloaded) {
                    pDialog.dismiss();
                    videoView.start();
                }
                else
                {
                    pDialog.dismiss();
                    // Once the cache is complete, the next loop plays the local file instead of
                    // the URL.
                    videoView.setVideoPath(file);
                    videoView.start();
                }
            }
        });
        }
    else
        {
            pDialog.dismiss();
            videoView.setVideoPath(file);
            videoView.start();
        }}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape changes the flags; portrait keeps those set in onCreate.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }
    public void downloadVideoToCache(final String vURL)
    {
        AsyncTask<Void,Void,Void> cache=new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(vURL);
                    URLConnection connection = url.openConnection();
                    InputStream in = connection.getInputStream();
                    File cacheDir=new File(Environment.getExternalStorageDirectory()+File.separator+"paralleluniversecache");
                    cacheDir.mkdirs();
                    File fil=new File(cacheDir,"parallel.mp4");
                    int len1 = 0;
                    Log.i("cache","File doesn't exists");
                    byte[] buffer = new byte[1024];
                    fil.setReadable(true);
                    // Cleared before the file is created, so an onPause from here on deletes the
                    // file.
                    downloaded=false;
                    fil.createNewFile();
                    // If the file is not writable, downloaded stays false and the empty file is
                    // left for onPause to delete.
                    if(fil.canWrite()) {
                        FileOutputStream out = new FileOutputStream(fil);
                        // read returns -1 at end of stream, which ends the loop; data moves in
                        // chunks of up to 1024 bytes.
                        while ((len1 = in.read(buffer)) > 0) {
                            Log.i("downloading", "downloading");
                            out.write(buffer, 0, len1);
                        }
                        // Set before close, so onPause no longer deletes the file once every byte
                        // has been written.
                        downloaded=true;
                        out.close();
                    }
                    in.close();
                }catch (Exception e)
                {
                    // Remove a partially written cache file
                    if(fileExists(Environment.getExternalStorageDirectory()+File.separator+"paralleluniversecache"+File.separator+"parallel.mp4")) {
                        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "paralleluniversecache" + File.separator + "parallel.mp4");
                        file.delete();
                    }
                }
                return null;
            }
        };
        cache.execute();
    }
    /**
     * File.exists is also true for a directory at that path.
     */
    public static boolean fileExists(String file)
    {
        return new File(file).exists();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // downloaded is true both before any download starts and after one finishes, so only an
        // in-progress write is removed.
        if(!downloaded) {
            if (fileExists(Environment.getExternalStorageDirectory() + File.separator + "paralleluniversecache" + File.separator + "parallel.mp4")) {
                File file = new File(Environment.getExternalStorageDirectory() + File.separator + "paralleluniversecache" + File.separator + "parallel.mp4");
                file.delete();
            }
        }
    }
}
