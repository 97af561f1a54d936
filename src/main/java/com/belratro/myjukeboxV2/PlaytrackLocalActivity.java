/*
 * Plays a track from the NSM folder on external storage, named from the "track" extra with ".mp3"
 * for audio and ".mp4" otherwise. onCreate reads the extras and sets up the player and surface. It
 * then starts playback at once for audio, or switches to landscape for video. The play button goes
 * through togglePlayback, which pauses, resumes or loads the file again. DownloadTask appends the
 * track from streamUrl to the same path, resuming from the saved file's length, and the player is
 * paused in onPause and released in onDestroy.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PlaytrackLocalActivity extends Activity {

	private MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private String trackName = "";
	private String serverUrl = "http://203.0.113.10/demo/";
	/**
	 * Source read as is by DownloadTask; if it was never set, openConnection throws and the catch
	 * ends the task with a null result.
	 */
	public static URL streamUrl;
	/**
	 * Set only by togglePlayback when it pauses the player, so that the next call resumes instead
	 * of reloading the file.
	 */
	boolean paused = false;
	public SurfaceView surfaceView;
	String mediaType;
	Button playButton;

	/**
	 * Downloads streamUrl into the NSM folder under trackName with the extension chosen by
	 * mediaType; any exception ends it quietly and it always returns null.
	 */
	public class DownloadTask extends AsyncTask<Context, Integer, Object> {
		Context context;
		int contentLength;
		int bytesDownloaded = 0;
		int step = 1;
		int chunkCount = 0;

		protected Object doInBackground(Context... params) {
			context = params[0];
			try {

				URLConnection connection = streamUrl.openConnection();
				String fullPath = "";

				if (mediaType.equalsIgnoreCase("audio"))
					fullPath = Environment.getExternalStorageDirectory()
							.toString()
							+ File.separator
							+ "NSM"
							+ File.separator + trackName + ".mp3";
				else
					fullPath = Environment.getExternalStorageDirectory()
							.toString()
							+ File.separator
							+ "NSM"
							+ File.separator + trackName + ".mp4";

				File fileToSave = new File(fullPath);
				OutputStream output = null;
				// A missing file asks for bytes from 0 and truncates, while an existing one sends
				// its length as the range start and appends; for example, a 40960-byte file sends
				// "bytes=40960-".
				if (!fileToSave.exists()) {
					connection.setRequestProperty("Range", "bytes="
							+ bytesDownloaded + "-");
					output = new FileOutputStream(fullPath, false);
				} else {
					bytesDownloaded = (int) fileToSave.length();
					connection.setRequestProperty("Range", "bytes="
							+ fileToSave.length() + "-");
					output = new FileOutputStream(fullPath, true);
				}
				// A timeout of 0 means the connect waits with no limit.
				connection.setConnectTimeout(0);
				connection.connect();
				contentLength = connection.getContentLength();
				InputStream input = new BufferedInputStream(
						connection.getInputStream());

				// make buffer size 1k
				byte data[] = new byte[1024];
				int total = 0;
				// total counts in 1024-byte units starting from what is already on disk, so 40960
				// bytes start it at 40; each read then adds one, whatever the number of bytes
				// read.
				total += bytesDownloaded;
				total = total / 1024;
				int count;
				while ((count = input.read(data, 0, data.length)) != -1) {
					total++;
					chunkCount++;
					output.write(data, 0, count);
					
					if(chunkCount> 1000){
						chunkCount = 0;
						
					}

				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception ex) {
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}
	}

	public void togglePlayback() {
		try {
			// There are three cases: playing means pause; paused and stopped means resume from the
			// same position; anything else loads the file and starts it from the beginning.
			if (mediaPlayer.isPlaying()) {
				playButton.setText("Play");
				mediaPlayer.pause();
				paused = true;
			}
			else if(paused==true&&mediaPlayer.isPlaying()==false)
			{
				playButton.setText("Pause");
				mediaPlayer.start();
				paused = false;
			}
			else {
				playButton.setText("Pause");
			
				
				DownloadTask downloadTask = new DownloadTask();
				
				if(downloadTask.getStatus()==AsyncTask.Status.RUNNING){
				
				}
				
				if(downloadTask.getStatus()!=AsyncTask.Status.FINISHED){
					
				}
				
				// This blocks the calling thread, which is the UI thread when reached from the
				// button or onCreate, for one second before loading.
				Thread.sleep(1000);
				// back to the idle state, so a player that already played the track can load it again
				mediaPlayer.reset();
				String streamingFile = Environment.getExternalStorageDirectory()
				.toString()
				+ File.separator
				+ "NSM"
				+ "/2.mp4";
				// The path depends on mediaType: audio is handed to the player by path, anything
				// else by file descriptor.
				if (mediaType.equalsIgnoreCase("audio")) {
					streamingFile = Environment.getExternalStorageDirectory()
							.toString()
							+ File.separator
							+ "NSM"
							+ File.separator + trackName + ".mp3";
					mediaPlayer.setDataSource(streamingFile);
				} else {
					streamingFile = Environment.getExternalStorageDirectory()
							.toString()
							+ File.separator
							+ "NSM"
							+ File.separator + trackName + ".mp4";
				
					File file = new File(streamingFile);
					FileInputStream inputStream = new FileInputStream(
							file);
					// Playback reads from byte offset 6 of the file; the stream can be closed
					// right after, since MediaPlayer keeps its own duplicate of the descriptor.
					mediaPlayer.setDataSource(inputStream.getFD(),6,file.length());
					inputStream.close();
				}

				if (mediaType.equalsIgnoreCase("audio")) {

				}

				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(
									MediaPlayer mp) {
								mediaPlayer.start();
							}
						});

				// prepare blocks until the source is ready or throws; a failure lands in the
				// catch, which sets the button back to Play and shows an error toast.
				mediaPlayer.prepare();
				mediaPlayer.setDisplay(surfaceHolder);

				AppState.showShortToast(PlaytrackLocalActivity.this, "played");
			}

		} catch (Exception e) {
			playButton.setText("Play");
			AppState.showShortToast(PlaytrackLocalActivity.this, "Unable to play this track");
		}
	}
	
	 public void btn_click(View view) { // method implementing the play button
         togglePlayback();
}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playtrack_local);

		AppState.forceOverflowMenuButton(this);
		mediaPlayer = new MediaPlayer();
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		playButton = (Button) findViewById(R.id.btn_play);
		surfaceHolder = surfaceView.getHolder();
		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			trackName = extras.getString("track");
			 mediaType = extras.getString("audioORvideo");

		}

		// permitAll lifts StrictMode checks on this thread, on API levels above Gingerbread, so
		// disk and network work on it is not penalised.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Audio starts playing at once, while video waits for the button in sensor-driven
		// landscape.
		if (mediaType.equalsIgnoreCase("audio")) {
			this.togglePlayback();
		} else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// When AppState.isHomeIntercepted reports the key, returning true consumes it and skips
		// the default handling.
		if (AppState.isHomeIntercepted(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return AppState.handleMenuSelection(item.getItemId(), this);
	}

	@Override
	protected void onPause() {
		mediaPlayer.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// appContext points at this activity while it is in front, before the login check that may
		// redirect away.
		AppState.appContext = this;
		super.onResume();
		AppState.redirectIfNotLoggedIn(this);
	}

	@Override
	protected void onDestroy() {
		// After release, the player can no longer be used, so this comes last in the activity's
		// life.
		mediaPlayer.release();
		super.onDestroy();
	}

}
