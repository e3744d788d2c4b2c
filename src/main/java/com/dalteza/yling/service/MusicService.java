/*
 * Bound service that streams audio from a URL through a single lazily created MediaPlayer and
 * exposes playback control to clients through LocalBinder. playMusicByUrl builds the player on
 * first use, resets it, sets the source and prepares asynchronously; onPrepared then starts
 * playback without a further call. When a track ends, a broadcast carrying type music_over is
 * sent. stop and onDestroy release the player, so the next playMusicByUrl call builds a fresh one.
 */
package com.dalteza.yling.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dalteza.yling.constants.BroadcastActions;

import java.io.IOException;

public class MusicService extends Service implements OnCompletionListener,
		OnErrorListener, OnPreparedListener {
	private LocalBinder binder = new LocalBinder();
	public MediaPlayer mediaPlayer;
	private boolean looping = false;
	/**
	 * Holds the last percentage (0 to 100) reported by the buffering listener and is reset to 0
	 * whenever a new player is created.
	 */
	private int bufferPercent = 0;

	/** 播放url的音乐 */
	public void playMusicByUrl(String musicUrl) {
		Log.i("MusicService", "playMusicByUrl: " + musicUrl);
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
			bufferPercent = 0;
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					bufferPercent = percent;
				}
			});
		}
		if(!TextUtils.isEmpty(musicUrl)){
			try {
				// reset returns a reused player to the idle state that setDataSource requires;
				// without it, a second URL on the same player would throw IllegalStateException.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(musicUrl);
				// Asynchronous prepare keeps buffering off the caller's thread, and playback
				// begins in onPrepared.
				mediaPlayer.prepareAsync();
			} catch (IOException e) {
				Log.d("MusicService", "playMusicByUrl: 设置资源出错");
				e.printStackTrace();
			}
		}
	}

	public void setLooping(boolean looping){
		this.looping = looping;
	}

	public boolean isLooping(){
		return this.looping;
	}

	public void play(){
		if(mediaPlayer != null && !mediaPlayer.isPlaying()){
			mediaPlayer.start();
		}
	}
	public void pause(){
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.pause();
		}
	}

	public void stop(){
		if(mediaPlayer != null){
			mediaPlayer.stop();
			// Releasing frees the player's native resources, and nulling the field makes hasPlayer
			// false and lets playMusicByUrl create a new player.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public boolean hasPlayer(){
		return mediaPlayer != null;
	}

	public boolean isPlaying(){
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * Callers must check hasPlayer first, because mediaPlayer is dereferenced directly here and in
	 * getCurrentPosition.
	 */
	public int getDuration(){
		return mediaPlayer.getDuration();
	}

	public int getCurrentPosition(){
		return mediaPlayer.getCurrentPosition();
	}

	public int getBufferedDuration(){
		// For example, at 40 percent buffered on a 200000 ms track this gives 40 * 200000 / 100 =
		// 80000 ms; multiplying before dividing keeps integer precision.
		return bufferPercent * getDuration() / 100;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i("MusicService", "onCompletion: current music over!!!");
		Intent intent = new Intent(BroadcastActions.ACTION_MUSIC_PLAYER);
		intent.putExtra("type", "music_over");
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MusicService", "onCreate: music service");
	}

	@Override
	public void onDestroy() {
		// The player goes with the service.
		stop();
		super.onDestroy();
	}

	/**
	 * 如果播放出错时执行的操作
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and no music_over broadcast follows an error.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	public class LocalBinder extends Binder {
		/**
		 * 返回当前的MusicService对象
		 */
		public MusicService getService() {
			return MusicService.this;
		}
	}

}
