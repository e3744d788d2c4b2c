/*
 * Runs the app's main screen: a fragment container with a voice button and a music player bar that
 * slides in, driven mostly by broadcasts from inside the app. onCreate shows the first fragment,
 * binds VoiceService and MusicService, and registers five receivers. Those receivers switch
 * fragments, start and pause tracks, react to speech starting and stopping, and animate the voice
 * icons. MusicService holds the playback state, while this activity keeps the song name, artist,
 * URL and play mode (0, 1 or 2, saved in preferences) and mirrors them into the player bar and a
 * notification. The fragment instances, fragment manager and voice service sit in static fields,
 * so code outside the activity can reach them.
 */
package com.dalteza.yling.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.dalteza.yling.MyApplication;
import com.dalteza.yling.R;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.db.CommonAddressManager;
import com.dalteza.yling.fragment.AboutFragment;
import com.dalteza.yling.fragment.ChatFragment;
import com.dalteza.yling.fragment.ListFragment;
import com.dalteza.yling.fragment.MainFragment;
import com.dalteza.yling.fragment.NaviSettingFragment;
import com.dalteza.yling.fragment.SettingFragment;
import com.dalteza.yling.service.MusicService;
import com.dalteza.yling.service.VoiceService;
import com.dalteza.yling.util.AlbumArtUtils;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.PermissionUtils;
import com.dalteza.yling.util.PreferenceUtils;
import com.dalteza.yling.util.ViewAnimationUtils;
import com.dalteza.yling.util.common.LogUtil;
import com.dalteza.yling.widgets.UpdateProgressView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MainActivity extends BaseActivity implements View.OnClickListener {
  private static final String TAG = "MainActivity";
  /**
   * Assigned in setDefaultFragment, which onCreate calls before registering receivers, so the
   * switch receiver finds it set.
   */
  private static FragmentManager manager;
  private static UpdateProgressView mUpdateView;
  private static Dialog mUpdateDialog;
  private static Dialog mUBDialog;
  public static VoiceService mVoiceService;
  /**
   * Last fragment known to be in R.id.main_fragment; setDefaultFragment, getFragment and the
   * switch receiver each overwrite it.
   */
  public static Fragment tagFragment;
  /**
   * Each fragment is created once per process and reused on every switch, so the switch receiver
   * can tell by identity (==) whether the requested one is already shown.
   */
  public static Fragment mainFragment = new MainFragment();
  public static Fragment listFragment = new ListFragment();
  public static Fragment settingFragment = new SettingFragment();
  public static Fragment naviSettingFragment = new NaviSettingFragment();
  public static Fragment aboutFragment = new AboutFragment();
  public static Fragment chatFragment = new ChatFragment();
  /**
   * True while the player bar is slid in; showMusicPlayerView sets it, and the wave receiver uses
   * it to pick which icon to pulse.
   */
  public static boolean isShowPlayer = false;
  private LogUtil log = new LogUtil(TAG, LogUtil.LogLevel.V);
  private FragmentTransaction transaction;
  private ImageView mVoiceIv;
  private ImageView mLoadIv;
  private ImageView mWaveIv;
  private TextView mSongInfoTv;
  private TextView mSongTimeTv;
  private ImageView mCloseIv;
  private ImageView mPlayIv;
  private ImageView mPlayModeIv;
  private SeekBar mMediaSeekBar;
  private Handler mHandler;
  private RelativeLayout mPlayerRl;
  private Context mContext = MainActivity.this;
  /**
   * Play mode 0, 1 or 2. It starts at 2, but onResume reloads the saved value; completionMusic
   * reads it to decide what happens when a track ends.
   */
  private int mCurrentMusicPlayMode = 2;
  private boolean isVoiceServiceBound = false;
  private boolean isMusicServiceBound = false;

  private String mPlayingSongName;
  private String mPlayingSongArtist;
  private String mPlayingSongUrl;
  private long musicStartTime;
  private NotificationManager ntfManager;
  private Notification notify;
  private RemoteViews remoteViews;
  /**
   * Set when a voice-command intent brings the activity forward, so the next onResume skips
   * restarting wake-up; onResume clears it again.
   */
  private boolean voiceCommondFlag = false;
  private RxPermissions rxPermissions;

  public MusicService mMusicService;
  /**
   * Refreshes the seek bar and "mm:ss / mm:ss" label once a second while the activity is in front.
   * The values are player positions in milliseconds, so 125000 shows as "02:05" in any time zone.
   * It stops rescheduling when the seek bar or music service is missing, and onPause removes it.
   */
  private Runnable mUpdateMusicProgressRunnable = new Runnable() {
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    {
      timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void run() {
      if (mMediaSeekBar == null || mMusicService == null) {
        return;
      }

      if (mMusicService.hasPlayer()) {
        // The max is set again when the duration is still unknown (0 or less) or has changed. For
        // example, a new 200000 ms track replaces an old max of 180000, so progress stays on the
        // same millisecond scale.
        if (mMusicService.getDuration() <= 0
            || mMediaSeekBar.getMax() != mMusicService.getDuration()) {
          mMediaSeekBar.setMax(mMusicService.getDuration());
        }

        mMediaSeekBar.setProgress(mMusicService.getCurrentPosition());
        // Secondary progress shows the buffered part, in the same milliseconds as the max.
        mMediaSeekBar.setSecondaryProgress(mMusicService.getBufferedDuration());
        mSongTimeTv
            .setText(timeFormat.format(mMusicService.getCurrentPosition())
                + " / " + timeFormat.format(mMusicService.getDuration()));
      }

      mHandler.postDelayed(this, 1000);
    }
  };

  private final ServiceConnection mVoiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName,
                                   IBinder iBinder) {
      log.debug("componentName: "
          + componentName.getClassName());
      // Kept in a static field so other code can reach the voice service; it stays null until this
      // callback runs, which is why onResume and onNewIntent check it.
      mVoiceService = ((VoiceService.LocalBinder) iBinder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
  };
  private final ServiceConnection mMusicConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName,
                                   IBinder iBinder) {
      log.debug("componentName: "
          + componentName.getClassName());
      // pauseMusic, playMusic, closeMusic and the music receiver call this service directly, so
      // they need this callback to have run.
      mMusicService = ((MusicService.LocalBinder) iBinder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
  };
  private BroadcastReceiver mSpeechReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i(TAG, "onReceive sppechreceiver type: "
          + intent.getStringExtra("type"));
      String status = intent.getStringExtra("type");
      // Speech may come before the music service has connected; there is no music to pause then.
      if ("speech_recognizer_start".equals(status)
          || "speech_synthesizer_start".equals(status)) {
        if (mMusicService != null && mMusicService.isPlaying()) {
          pauseMusic();
          // Clearing the looping flag marks this pause as caused by speech. The stop branch below
          // resumes only when isLooping() is false, while a user pause sets it to true and so
          // stays paused.
          mMusicService.setLooping(false);
        }
      } else if ("speech_recognizer_stop".equals(status)
          || "speech_synthesizer_stop".equals(status)) {
        if (mMusicService != null && mMusicService.hasPlayer() && !mMusicService.isLooping()) {
          playMusic();
        }
      }
    }
  };
  private BroadcastReceiver mMusicReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      log.debug("onReceive mMusicReceiver type:"
          + intent.getStringExtra("type"));

      String type = intent.getStringExtra("type");
      // To start a track, the bar slides in if hidden, the labels reset, and playMusicByUrl runs
      // on a new thread; UI changes after it are posted back through mHandler.
      if ("music_play_url".equals(type)) {
        if (!isShowPlayer) {
          showMusicPlayerView(true);
        }
        mPlayingSongName = intent.getStringExtra("name");
        mPlayingSongArtist = intent.getStringExtra("artist");
        mPlayingSongUrl = intent.getStringExtra("url");
        mSongTimeTv.setText("00:00 / 00:00");
        mSongInfoTv.setText(mPlayingSongName + " - " + mPlayingSongArtist);
        mSongInfoTv.setSelected(true);
        new Thread(new Runnable() {
          @Override
          public void run() {
            musicStartTime = System.currentTimeMillis();
            mMusicService.playMusicByUrl(mPlayingSongUrl);
            mMusicService.setLooping(false);
            // Views may only be touched on the main thread, so the pause icon and the notification
            // are set here after playMusicByUrl has returned.
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                mPlayIv.setBackgroundResource(R.drawable.player_pause);
                showNotification();
              }
            });
          }
        }).start();
      } else if ("music_continue".equals(type)) {
        playMusic();
      } else if ("music_pause".equals(type)) {
        pauseMusic();
        // A pause from a broadcast sets the looping flag, so speech ending later does not resume
        // the track (see the speech receiver).
        mMusicService.setLooping(true);
      } else if ("music_close".equals(type)) {
        closeMusic();
      } else if ("music_play_mode".equals(type)) {
        // A missing playMode extra gives 10, which falls into the cycling default branch of
        // switchMusicPlayMode.
        int playMode = intent.getIntExtra("playMode", 10);
        switchMusicPlayMode(playMode);
      } else if ("music_over".equals(type)) {
        completionMusic();
      }
    }
  };
  private BroadcastReceiver mWaveReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("start".equals(intent.getStringExtra("type"))) {
        mVoiceIv.setImageResource(R.drawable.voice_p);
        // The voice icon pulses while the player bar is shown, otherwise the wave image does; stop
        // halts both because either may be running.
        ViewAnimationUtils.startScale(isShowPlayer ? mVoiceIv : mWaveIv);
      } else if ("stop".equals(intent.getStringExtra("type"))) {
        mVoiceIv.setImageResource(R.drawable.voice_n);
        ViewAnimationUtils.stopScale(mVoiceIv);
        ViewAnimationUtils.stopScale(mWaveIv);
      } else if ("startLoad".equals(intent.getStringExtra("type"))) {
        ViewAnimationUtils.startRotate(mLoadIv);
      } else if ("stopLoad".equals(intent.getStringExtra("type"))) {
        ViewAnimationUtils.stopRotate(mLoadIv);
      }
    }
  };
  private BroadcastReceiver ApkInstallReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any broadcast on this action opens the download dialog; the intent's contents are not
      // read.
      AppUtils.showDownloadDialog(MainActivity.this);
    }
  };

  private BroadcastReceiver mSwitchReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // tagFragment is refreshed from the container before comparing, so a fragment restored by
      // Back is seen too. Requests are ignored while the app is not in the foreground.
      tagFragment = manager.findFragmentById(R.id.main_fragment);
      log.debug("APPBG: " + AppUtils.isAppInForeground(mContext)
          + " Fragment: " + intent.getStringExtra("type"));

      if (!AppUtils.isAppInForeground(mContext)) {
        return;
      }
      // Each type switches only when that fragment is not already shown. "main" replaces without
      // adding to the back stack; the others are added, so Back returns to the previous screen.
      if ("main".equals(intent.getStringExtra("type"))) {
        if (tagFragment == mainFragment) {
          return;
        } else {
          setDefaultFragment(mainFragment, false, true);
        }
      } else if ("list".equals(intent.getStringExtra("type"))) {
        if (tagFragment == listFragment) {
          return;
        } else {
          setDefaultFragment(listFragment, true, true);
        }
      } else if ("setting".equals(intent.getStringExtra("type"))) {
        if (tagFragment == settingFragment) {
          return;
        } else {
          setDefaultFragment(settingFragment, true, true);
        }
      } else if ("about".equals(intent.getStringExtra("type"))) {
        if (tagFragment == aboutFragment) {
          return;
        } else {
          setDefaultFragment(aboutFragment, true, true);
        }
      } else if ("chat".equals(intent.getStringExtra("type"))) {
        if (tagFragment == chatFragment) {
          return;
        } else {
          setDefaultFragment(chatFragment, true, true);
        }
      } else if ("navisetting".equals(intent.getStringExtra("type"))) {
        if (tagFragment == naviSettingFragment) {
          return;
        } else {
          setDefaultFragment(naviSettingFragment, true, true);
        }
      }
    }
  };

  private void bindMyService() {
    Intent voiceIntent = new Intent(mContext, VoiceService.class);
    // The voice service is also started, so it keeps running after being unbound, while the music
    // service is only bound and is created by BIND_AUTO_CREATE. The two returned booleans decide
    // whether onDestroy unbinds.
    startService(voiceIntent);
    isVoiceServiceBound = bindService(voiceIntent, mVoiceConnection,
        Context.BIND_AUTO_CREATE);

    Intent musicIntent = new Intent(mContext, MusicService.class);
    isMusicServiceBound = bindService(musicIntent, mMusicConnection,
        BIND_AUTO_CREATE);
  }

  private void closeMusic() {
    mMusicService.stop();
    showMusicPlayerView(false);

    if (ntfManager == null) {
      ntfManager = (NotificationManager) this
          .getSystemService(Context.NOTIFICATION_SERVICE);
    }
    // cancelAll removes every notification of this app, including the player notification posted
    // with id 1.
    ntfManager.cancelAll();
  }

  private void completionMusic() {
    // At track end, mode 1 replays the same URL, mode 2 hands a fixed text to the voice service as
    // recognized text, and any other value (0) closes the player and its notification.
    if (mCurrentMusicPlayMode == 1) {
      mMusicService.playMusicByUrl(mPlayingSongUrl);
    } else if (mCurrentMusicPlayMode == 2) {
      mVoiceService.sendRecognizedText("\u97f3\u4e50\u968f\u673a");
    } else {
      closeMusic();
    }
  }

  /**
   * Static lookup of the fragment in R.id.main_fragment. Before the first setDefaultFragment,
   * manager is null, so the lookup throws, the exception is caught and null is returned;
   * tagFragment is updated either way.
   */
  public static Fragment getFragment() {
    Fragment currentFragment = null;
    try {
      currentFragment = manager.findFragmentById(R.id.main_fragment);
    } catch (Exception e) {
    }
    tagFragment = currentFragment;
    return currentFragment;
  }

  /**
   * Must run after setContentView; each view is looked up once here and reused by the receivers,
   * animations and notification code.
   */
  private void initViews() {
    mVoiceIv = (ImageView) findViewById(R.id.iv_voice);
    mLoadIv = (ImageView) findViewById(R.id.iv_load);
    mWaveIv = (ImageView) findViewById(R.id.iv_wave);
    mCloseIv = (ImageView) findViewById(R.id.iv_close);
    mPlayIv = (ImageView) findViewById(R.id.iv_play);
    mPlayModeIv = (ImageView) findViewById(R.id.iv_one);
    mSongInfoTv = (TextView) findViewById(R.id.tv_song_info);
    mSongTimeTv = (TextView) findViewById(R.id.tv_song_time);
    mMediaSeekBar = (SeekBar) findViewById(R.id.sb_bar);
    mPlayerRl = (RelativeLayout) findViewById(R.id.rl_player);

    mVoiceIv.setOnClickListener(this);
    mPlayIv.setOnClickListener(this);
    mCloseIv.setOnClickListener(this);
    mPlayModeIv.setOnClickListener(this);
    mMediaSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
  }

  private void pauseMusic() {
    // Only swaps the button to the play icon; each caller decides separately whether to set the
    // looping flag.
    mMusicService.pause();
    mPlayIv.setBackgroundResource(R.drawable.player_play);
  }

  private void playMusic() {
    // Clears the looping flag that a user pause may have set, so a later speech stop can resume
    // this track.
    mMusicService.setLooping(false);
    mMusicService.play();
    mPlayIv.setBackgroundResource(R.drawable.player_pause);
  }

  private void registerRecever() {
    // Registers five receivers through registerAppReceiver; onDestroy unregisters the same five,
    // so a receiver added here needs a matching unregister.
    IntentFilter musicFilter = new IntentFilter();
    musicFilter.addAction(BroadcastActions.ACTION_MUSIC_PLAYER);
    registerAppReceiver(mMusicReceiver, musicFilter);

    IntentFilter speechFilter = new IntentFilter();
    speechFilter.addAction(BroadcastActions.ACTION_SPEECH);
    registerAppReceiver(mSpeechReceiver, speechFilter);

    IntentFilter waveFilter = new IntentFilter();
    waveFilter.addAction(BroadcastActions.ACTION_WAVE_ANIMATION);
    registerAppReceiver(mWaveReceiver, waveFilter);
    IntentFilter ApkInstallFilter = new IntentFilter();
    ApkInstallFilter.addAction(BroadcastActions.ACTION_TTS_APK_INSTALLER);
    registerAppReceiver(ApkInstallReceiver, ApkInstallFilter);

    IntentFilter switchFragmentFilter = new IntentFilter();
    switchFragmentFilter.addAction(BroadcastActions.ACTION_SWITCH_FRAGMENT);
    registerAppReceiver(mSwitchReceiver, switchFragmentFilter);
  }

  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // On API 33 and above, receivers are registered as not exported, so only broadcasts from this
    // app or the system reach them. Older versions have no such flag: there the sender must hold
    // the manifest's signature permission, which only this app does.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter,
          getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }
  }

  private void setDefaultFragment(Fragment fragment, boolean isAddBackStack,
                                  boolean isAnim) {
    // Also stores the manager in the static field. The custom animations are given in enter, exit,
    // pop-enter, pop-exit order.
    manager = this.getFragmentManager();
    transaction = manager.beginTransaction();
    if (isAnim) {
      transaction.setCustomAnimations(
          R.animator.accordion_right_in,
          R.animator.accordion_left_out,
          R.animator.accordion_left_in,
          R.animator.accordion_right_out);
    }
    transaction.replace(R.id.main_fragment, fragment);
    if (isAddBackStack) {
      transaction.addToBackStack(null);
    }
    // commitAllowingStateLoss lets a broadcast switch screens even after the state was saved; the
    // change may then be lost if the activity is recreated.
    transaction.commitAllowingStateLoss();
    tagFragment = fragment;
  }

  private void switchMusicPlayMode(int playMode) {
    // Values 0 to 2 set the mode directly; any other value cycles it, so 0 becomes 1, 1 becomes 2,
    // and 2 becomes 3, which wraps to 0. The result is saved, so onResume restores it.
    switch (playMode) {
      case 0:
        mCurrentMusicPlayMode = 0;
        break;
      case 1:
        mCurrentMusicPlayMode = 1;
        break;
      case 2:
        mCurrentMusicPlayMode = 2;
        break;
      default:
        // cycle to the next play mode
        mCurrentMusicPlayMode++;
        if (mCurrentMusicPlayMode > 2) {
          mCurrentMusicPlayMode = 0;
        }
        break;
    }

    PreferenceUtils.putPreference(mContext, PreferenceUtils.MUSIC_PLAY_MODE,
        mCurrentMusicPlayMode, PreferenceUtils.CONFIG_NAME);
    updateMusicPlayerModeImage();
  }

  private void updateMusicPlayerModeImage() {
    // Any value outside 0 to 2 leaves the icon unchanged.
    switch (mCurrentMusicPlayMode) {
      case 0:
        mPlayModeIv.setBackgroundResource(R.drawable.player_one);
        break;
      case 1:
        mPlayModeIv.setBackgroundResource(R.drawable.player_repeat);
        break;
      case 2:
        mPlayModeIv.setBackgroundResource(R.drawable.player_repeat_all);
        break;
    }
  }

  @Override
  public void onClick(View view) {
    // The mic asks for permissions and starts listening only once they are granted. Play toggles,
    // doing nothing without a player; a user pause also sets the looping flag. iv_one passes 10 to
    // cycle the mode.
    switch (view.getId()) {
      case R.id.iv_voice:
        PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
          @Override
          public void onGranted() {
            mVoiceService.startListening();
          }
        });
        break;
      case R.id.iv_play:
        if (mMusicService.mediaPlayer == null) {
          break;
        }
        if (mMusicService.mediaPlayer.isPlaying()) {
          pauseMusic();
          mMusicService.setLooping(true);
        } else {
          playMusic();
        }
        break;
      case R.id.iv_close:
        closeMusic();
        break;
      case R.id.iv_one:
        // update play mode
        switchMusicPlayMode(10);
        break;
    }
  }

  @SuppressLint("InlinedApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Order matters: views are found before anything touches them, mHandler exists before
    // receivers can post, and the first fragment is set before registerRecever. Binding is
    // asynchronous, so both service fields are null for a while after this returns.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    Log.d(TAG, "onCreate");

    rxPermissions = new RxPermissions(this); // 创建rxpermissions对象
    rxPermissions.setLogging(true); // 设置log信息开关

    mHandler = new Handler(getMainLooper());
    initViews();
    setDefaultFragment(mainFragment, false, false);
    bindMyService();
    registerRecever();
    BDAutoUpdateSDK.cpUpdateCheck(mContext, new AppUpdateChecker());

    // seed default common addresses
    CommonAddressManager.getInstance(mContext).seedDefaults();

    // 启动时申请权限
    PermissionUtils.requestPermissions(this, null);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters exactly the receivers that registerRecever added, and unbinds only the services
    // whose bindService call returned true.
    unregisterReceiver(mMusicReceiver);
    unregisterReceiver(mSpeechReceiver);
    unregisterReceiver(mWaveReceiver);
    unregisterReceiver(ApkInstallReceiver);
    unregisterReceiver(mSwitchReceiver);

    if (isVoiceServiceBound) {
      unbindService(mVoiceConnection);
    }
    if (isMusicServiceBound) {
      unbindService(mMusicConnection);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this newer intent. onNewIntent runs before onResume, so the
    // flag set below is seen by that onResume.
    setIntent(intent);
    String action = intent.getAction();
    Log.d(TAG, "onNewIntent: " + action);
    if (BroadcastActions.ACTION_VOICE_COMMAND.equals(action) && mVoiceService != null) {
      voiceCommondFlag = true;
      mVoiceService.startListening();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops the progress updates while the activity is not in front.
    mHandler.removeCallbacks(mUpdateMusicProgressRunnable);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");

    // Reloads the saved mode, default 2, since it may have changed while the activity was paused.
    mCurrentMusicPlayMode = (int) PreferenceUtils.getPreference(mContext,
        PreferenceUtils.MUSIC_PLAY_MODE, 2,
        PreferenceUtils.CONFIG_NAME);
    updateMusicPlayerModeImage();
    if (mVoiceService != null) {
      // 由语音指令进入时不重启唤醒
      if (!voiceCommondFlag) {
        // Wake-up restarts on each resume unless the activity came in through a voice command,
        // which has already started listening.
        mVoiceService.startWakeup();
      }
    }
    voiceCommondFlag = false;
    // Each resume posts the progress runnable again, with an initial delay of 3 seconds; onPause
    // removes it.
    mHandler.postDelayed(mUpdateMusicProgressRunnable, 3000);

    String userId = (String) PreferenceUtils.getPreference(mContext,
        PreferenceUtils.USER_ID, "",
        PreferenceUtils.CONFIG_NAME);
    // When no user ID is stored, AppUtils is asked to obtain one.
    if (TextUtils.isEmpty(userId)) {
      AppUtils.requestUserId(mContext);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (mVoiceService != null) {
      ((Boolean) PreferenceUtils.getPreference(mContext,
          PreferenceUtils.AWAKEN, false,
          PreferenceUtils.CONFIG_NAME)).booleanValue();
    }
  }

  /**
   * Posts the player's notification for the track that has just started; closeMusic cancels it.
   */
  private void showNotification() {
    // The channel id "player" matches the one given to the builder below; creating a channel that
    // already exists does not add a duplicate.
    if (ntfManager == null) {
      ntfManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ntfManager.createNotificationChannel(new NotificationChannel("player", "音乐播放",
          NotificationManager.IMPORTANCE_LOW));
    }
    remoteViews = new RemoteViews(getPackageName(), R.layout.notification_player);
    // setNotification fills the RemoteViews created on the line above, so it must come after it.
    setNotification();
    notify = new NotificationCompat.Builder(mContext, "player")
        .setSmallIcon(R.drawable.ntf_ico)
        .setContent(remoteViews)
        .build();
    // With the fixed id 1, each new track replaces the earlier player notification instead of
    // adding another.
    ntfManager.notify(1, notify);
  }

  public void setNotification() {
    // Album art is requested with zero ids; when no bitmap comes back, the app icon is shown.
    Bitmap bitmap = AlbumArtUtils.getAlbumArt(mContext, 0L, 0L, false, false);
    if (bitmap != null) {
      remoteViews.setImageViewBitmap(R.id.ivn_voice, bitmap);
    } else {
      remoteViews.setImageViewResource(R.id.ivn_voice, R.drawable.ntf_ico);
    }
    remoteViews.setImageViewResource(R.id.ivn_next, R.drawable.ntf_next);
    remoteViews.setTextViewText(R.id.tvn_song, mPlayingSongName);
    remoteViews.setTextViewText(R.id.tvn_singer, mPlayingSongArtist);

    // The play or pause icon reflects the player's state at the moment the views are built.
    if (mMusicService.mediaPlayer != null && mMusicService.mediaPlayer.isPlaying()) {
      remoteViews.setImageViewResource(R.id.ivn_play, R.drawable.ntf_pause);
    } else {
      remoteViews.setImageViewResource(R.id.ivn_play, R.drawable.ntf_play);
    }

    // Mirrors updateMusicPlayerModeImage, so the notification shows the same mode as the player
    // bar.
    switch (mCurrentMusicPlayMode) {
      case 0:
        remoteViews.setImageViewResource(R.id.ivn_one, R.drawable.ntf_one);
        break;
      case 1:
        remoteViews.setImageViewResource(R.id.ivn_one, R.drawable.ntf_repeat);
        break;
      case 2:
        remoteViews.setImageViewResource(R.id.ivn_one, R.drawable.ntf_repeat_all);
        break;
    }
  }

  public void showMusicPlayerView(boolean isShow) {
    // Slides the mic, wave and player bar left by fractions of the screen width. For example, a
    // width of 1080 px gives -345 px for the mic and wave and -723 px for the bar; hiding animates
    // them to 0, back in place.
    isShowPlayer = isShow;

    DisplayMetrics dm = new DisplayMetrics();
    MyApplication.activity.getWindowManager().getDefaultDisplay()
        .getMetrics(dm);
    int width = dm.widthPixels;
    log.debug("android width px:  " + width);
    int aniMicLen = (isShow) ? (-(int) (width * 0.32d)) : 0;
    int aniPlayLen = (isShow) ? (-(int) (width * 0.67d)) : 0;

    if (isShow) {
      // A running load rotation is stopped before its view is moved.
      if (ViewAnimationUtils.isRotateRunning()) {
        ViewAnimationUtils.stopRotate(mLoadIv);
      }

      // 屏幕宽（px）的18%
      ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(mLoadIv.getLayoutParams());
      // Places the load spinner 18% of the width from the left, less 34 dp, near the shifted mic.
      // For example, 1080 px gives 194 px minus 34 dp in pixels; the new params keep that margin
      // and centre it vertically.
      margin.setMargins((int) (width * 0.18) - AppUtils.dpToPx(MyApplication.activity, 34.0F), 0, 0, 0);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      mLoadIv.setLayoutParams(layoutParams);
    } else {
      // Hiding reuses the current layout params and adds CENTER_IN_PARENT.
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLoadIv.getLayoutParams();
      layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      mLoadIv.setLayoutParams(layoutParams);
    }

    ObjectAnimator voiceAnimator = ObjectAnimator.ofFloat(mVoiceIv, "translationX", 0, aniMicLen);
    voiceAnimator.setDuration(500);
    voiceAnimator.start();
    ObjectAnimator waveAnimator = ObjectAnimator.ofFloat(mWaveIv, "translationX", 0, aniMicLen);
    waveAnimator.setDuration(500);
    waveAnimator.start();

    ObjectAnimator playerAnimator = ObjectAnimator.ofFloat(mPlayerRl, "translationX", 0, aniPlayLen);
    playerAnimator.setDuration(500);
    playerAnimator.start();
  }

  public void startSpeechWithChat(String text) {
    // Forwards to the static voice service, which must be bound by the time this is called;
    // stopSpeech below works the same way.
    mVoiceService.speakReply(text);
  }

  public void stopSpeech() {
    mVoiceService.stopSpeaking();
  }

  private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * 拖动条停止拖动的时候调用
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      log.debug("on stop Tracking touch");
      // Progress is in milliseconds, because the max was set from getDuration, so it passes
      // straight to seekTo.
      mMusicService.mediaPlayer.seekTo(seekBar.getProgress());
    }


    /**
     * 拖动条开始拖动的时候调用
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * 拖动条进度改变的时候调用
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


    }

  }
}
