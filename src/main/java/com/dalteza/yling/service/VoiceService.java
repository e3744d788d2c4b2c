/*
 * Runs the voice assistant as a bound service. onCreate builds the speech recognizer and
 * synthesizer, the wake-up event manager, a media session for headset buttons and a Bluetooth
 * headset proxy, and onDestroy releases them. A turn starts from wake-up or a direct call to
 * startListening. handleSpeechText then either hands a parsed media, phone or navigation command
 * to LocalResultResolver and logs it to the server, or posts the text to the robot endpoint and
 * passes the reply to RemoteResultResolver. speakReply synthesizes a reply and appends it to the
 * chat history kept in preferences. Recognition and synthesis are kept apart: startListening stops
 * speech first, and speak does nothing while listening.
 */
package com.dalteza.yling.service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.dalteza.yling.MyApplication;
import com.dalteza.yling.R;
import com.dalteza.yling.assistant.LocalResultResolver;
import com.dalteza.yling.assistant.MediaOperateEvent;
import com.dalteza.yling.assistant.NavigationEvent;
import com.dalteza.yling.assistant.PhoneCallEvent;
import com.dalteza.yling.assistant.RemoteResultResolver;
import com.dalteza.yling.assistant.VoiceCommandParser;
import com.dalteza.yling.assistant.VoiceEvent;
import com.dalteza.yling.constants.ApiConfig;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.constants.VoiceConfig;
import com.dalteza.yling.receiver.MediaButtonReceiver;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.PermissionUtils;
import com.dalteza.yling.util.PreferenceUtils;
import com.dalteza.yling.util.SoundUtils;
import com.dalteza.yling.util.common.StringUtils;
import com.dalteza.yling.util.common.ToastUtils;
import com.dalteza.yling.util.http.JsonHttpClient;
import com.dalteza.yling.util.http.ResponseHandler;
import com.dalteza.yling.util.location.LocationInfo;
import com.dalteza.yling.util.location.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Service负责处理VoiceService的初始化、部分逻辑处理
public class VoiceService extends Service {

	private static final String TAG = "VoiceService";
	
	//手机蓝牙适配器
    private BluetoothAdapter bluetoothAdapter ;  
    //远程设备
    private BluetoothDevice bluetoothDevice;  
    //蓝牙耳机配置文件代理
    private BluetoothHeadset bluetoothHeadset ;  
    //应用程序的上下文
    private Context context;
    
    /** 绑定时返回的Binder*/
    private IBinder binder = new LocalBinder();
    
    /**
     * Returned from onBind so that clients in the same process can reach the service object
     * through getService and call its public methods directly.
     */
    public class LocalBinder extends Binder {
    	public VoiceService getService() {
    		return VoiceService.this;
    	}
    }
    
    /** 系统AudioManager*/
    private AudioManager audioManager = null;
    
    /** 耳机连接状态监听等*/
    private BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {	
			// Only headset connection changes are handled. The decision reads the adapter's
			// headset profile state rather than any extra in the intent, and states such as
			// connecting or disconnecting match neither branch, leaving the proxy as it was.
			String action = intent.getAction();
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
				BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
				if(mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothAdapter.STATE_DISCONNECTED){
					Log.d(TAG, "bluetooth headset is now disconnected");
					// Only the proxy is closed and dropped; bluetoothDevice keeps the last device.
					if (bluetoothHeadset != null) {
						mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
					}
					bluetoothHeadset = null;
				}
				else if (BluetoothAdapter.STATE_CONNECTED == mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)){		
					Log.d(TAG, "bluetooth headset is now connected");
					
		            // A fresh proxy is requested on every connection so that
		            // headsetServiceListener can pick up the device that just connected. The proxy
		            // arrives asynchronously in onServiceConnected, not here.
		            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    	    /** 获取蓝牙适配器 */
		    	    bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();  
		    	    // The proxy held so far is closed before a new one is asked for.
		    	    if (bluetoothHeadset != null) {
		    	    	bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
		    	    }
		    	    /** 获取耳机的BluetoothProfile代理*/
		    	    bluetoothAdapter.getProfileProxy(VoiceService.this.context, 
		    	    										headsetServiceListener, 
		    	    										BluetoothProfile.HEADSET);
				}
		        
			}
		}		
	};
	
	/** 服务监听*/
    private BluetoothProfile.ServiceListener headsetServiceListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceDisconnected(int profile){
			// Clearing the proxy when the profile service goes away makes startHeadsetRecognition
			// and stopRecording skip their Bluetooth steps.
			if(profile == BluetoothProfile.HEADSET){
				bluetoothHeadset = null;
			}
		}
		
		// Stores the proxy and takes the first connected device as bluetoothDevice. With no
		// connected device, bluetoothDevice keeps whatever it held before, possibly null.
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			//监听配置文件管理器中的耳机连接状态
			if(profile == BluetoothProfile.HEADSET) {
				//该对象将会监听和控制蓝牙硬件
				bluetoothHeadset = (BluetoothHeadset) proxy;				
				
				//获取已连接的蓝牙设备
				List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
				if(devices.size() > 0){
					// 默认使用第一个连接的蓝牙耳机，如果连了多个要做判断
					bluetoothDevice = devices.get(0);
					
					//获取蓝牙设备的连接状态
					int state = bluetoothHeadset.getConnectionState(bluetoothDevice);
					Log.d(TAG, "headset state:" + state);
					if (state == BluetoothHeadset.STATE_CONNECTED) {
						Log.d(TAG, "bluetooth headset connected");
					}
				}
			}
		}
    };
    
    /** 记录当前会话*/
    private String eventType;   

	/** 语音识别对象*/
	private SpeechRecognizer speechRecognizer;    
	/** 语音合成对象*/               
	private SpeechSynthesizer speechSynthesizer;		
	
	/** 语音识别监听函数*/
	private RecognitionListener recognizerListener;
	/** 语音合成监听函数*/
	private SynthesisListener synthesizerListener; 
	/** 语音唤醒监听函数*/
	private EventListener wakeupListener;   
	/**
	 * Created in onCreate for wake-up. startWakeup and stopWakeup send it the wp.start and wp.stop
	 * commands, and its events go to wakeupListener.
	 */
	private EventManager eventManager;       
	
	/** 服务器响应处理器*/
	private RemoteResultResolver speechResponseHandler;
	/** 本地数据处理*/
	private LocalResultResolver intentExecutor;     
	
	/**
	 * Built by registerMediaButton during onCreate and released in onDestroy.
	 */
	private MediaSessionCompat mediaSession;
	/**
	 * Never registered on its own in the shown paths; the media session callback calls its
	 * onReceive directly for each button event.
	 */
	private MediaButtonReceiver mediaButtonReceiver;
	
	/**
	 * 语音识别库初始化监听器
	 */
	private InitListener recognizerInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			// The result arrives through this callback rather than from createRecognizer, and only
			// a failure is shown, as a short toast.
			if (code != ErrorCode.SUCCESS) {	
	        	ToastUtils.showToastWithDuration(context, "语音听写初始化失败， 错误码: " + code, Toast.LENGTH_SHORT);
			}			
		}
	};

	/**
	 * 语音合成库初始化监听器
	 */
	private InitListener synthesizerInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			if (code != ErrorCode.SUCCESS) {	
				ToastUtils.showToastWithDuration(context, "语音合成初始化失败，错误码：" + code,
						Toast.LENGTH_SHORT);
			}
		}
	};
	
    /** 配置语音识别*/
	public void configureRecognizer() {
		// 清除参数
		speechRecognizer.setParameter("params", null);

		// 云端识别
		speechRecognizer.setParameter("engine_type", "cloud");

		// 返回结果格式，支持json和plain
		speechRecognizer.setParameter("result_type", "json");

		// 设置语言 , zh_cn为中文识别，en_us为英文识别
		speechRecognizer.setParameter("language", "zh_cn");
		// 设置语言区域 ,zh_cn为中文普通话
		speechRecognizer.setParameter("accent", "zh_cn");

		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		speechRecognizer.setParameter("vad_bos", "5000");
		// 设置语音后端点:用户停止说话多长时间内即认为不再输入
		speechRecognizer.setParameter("vad_eos", "1000");

		// 返回结果带标点
		speechRecognizer.setParameter("asr_ptt", "1");

		speechRecognizer.setParameter("timeout", "10000");
		speechRecognizer.setParameter("speech_timeout", "30000");

		// 音频格式
		speechRecognizer.setParameter("audio_format", "wav");
		// 设置录音保存的音频文件路径
		speechRecognizer.setParameter(
						"asr_audio_path",
						Environment.getExternalStorageDirectory()
								+ "/YLing_Msc/iat.wav");
	}
	
	/**
	 * 启动语音识别
	 */
	public void startListening() {
		// Pauses wake-up when it is enabled, opens the headset voice channel, plays the start
		// tone, stops any speech and reapplies the recognizer settings. It then waits 150 ms
		// before telling the UI to animate and another 150 ms before recognizing, so listening
		// starts about 300 ms after the call.
		Log.i(TAG, "startSpeechRecognizer");
		
		boolean awaken = (boolean) PreferenceUtils.getPreference(context, PreferenceUtils.AWAKEN, false, PreferenceUtils.CONFIG_NAME);
		/** 暂停唤醒*/
		if (awaken) {
        	stopWakeup();
		}
		
		startHeadsetRecognition();
    	SoundUtils.playSound(context, R.raw.voice_start); 
    	
		//先停止合成
		stopSpeaking();
		// Reapplied every time because configureRecognizer first clears all recognizer parameters.
		configureRecognizer();
		
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				//发送语音启动的广播，让界面的显示话筒的响应
				AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_WAVE_ANIMATION, "start");
				
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					
					@Override
					public void run() {
						int ret = speechRecognizer.startListening(recognizerListener);

						// On failure the wave animation is stopped and wake-up restarted.
						// startWakeup itself does nothing unless the app is in the foreground with
						// wake-up enabled.
						if (ret != ErrorCode.SUCCESS) {
							AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_WAVE_ANIMATION, "stop");
			        		startWakeup();
			        		ToastUtils.showToastWithDuration(context, "听写失败，错误码：" + ret, Toast.LENGTH_SHORT);
			        		SoundUtils.playSound(context, R.raw.voice_error);
			        	}
					}
				} ,150);
			}
		}, 150);
	}	
	
    /**
	 * 发送识别到的文本
	 * @param word
	 */
	public void sendRecognizedText(String word) {
		
		// Posts the text, the user id and the last known location to the robot endpoint. The reply
		// is handled asynchronously by handleServerSuccess or handleServerFailure. With no stored
		// user id, nothing is sent and only a toast is shown.
		Log.i(TAG, "dealSpeechRecognizerText:" + word);
		
		// 从sharedpreference中获取之前设置过的userid
		String userId = (String) PreferenceUtils.getPreference(context,
				PreferenceUtils.USER_ID, "", PreferenceUtils.CONFIG_NAME);

		if (TextUtils.isEmpty(userId)) {
			Log.e(TAG, "sendRequestToServer: userid null");
			ToastUtils.showToast(context, "userid为空" );
		}
		else {
			String json = buildRequestJson(userId, word);
			Log.i(TAG, "sendRequestToServer: " + json);

			JsonHttpClient client = new JsonHttpClient();
			client.postJson(ApiConfig.ROBOT_URL, json, new ResponseHandler() {
				@Override
				public void onSuccess(String response) {
					Log.i(TAG, "success: " + response);
					handleServerSuccess(response);
					
				}

				@Override
				public void onFailure(String e) {
					Log.i(TAG, "failure: " + e);
					handleServerFailure(e);
				}
			});
		}
	}
 	
	/**
	 * 处理识别的文字
	 * @param text 语音识别得到的字符串
	 */
	public void handleSpeechText(String text) {		

		//去掉标点符号方便匹配意图，替换掉
		String voice = text.replaceAll(StringUtils.punctuationPattern, "");
		
		// The previous eventType goes to the parser together with the new text, so the field
		// carries context from one turn to the next; it is then replaced by the type the parser
		// returns. Punctuation is stripped only for matching, and the original text is what gets
		// saved or sent.
		VoiceEvent event = VoiceCommandParser.parse(eventType, voice);
		
		eventType = event.getEvent();
		Log.i(TAG, "handleSpeechText: eventtype " + eventType);
		
		// The casts below rely on the parser returning the matching subclass for each event
		// string. Any other type goes to the server as plain text through sendRecognizedText.
		switch(eventType) {

			//上一首 下一首
			case "MEDIA_OPERATE" :
				MediaOperateEvent mediaEvent = (MediaOperateEvent) event;
				
				//把控制类型交给本地处理
				intentExecutor.processMediaOperate(mediaEvent);
				
				saveQaToServer(text, event);
				break;
				
			//打电话
			case "PHONE_CALL_REG" :
				
				PhoneCallEvent phoneEvent = (PhoneCallEvent) event;
				//如果有写通讯录和打电话的权限，则直接打电话
				if (PermissionUtils.hasAllPermissions(new String[] {Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS}, 0)) {
					intentExecutor.processPhoneCall(phoneEvent);
				} 		
	            else {
	            	ToastUtils.showToastWithDuration(context, "应用需要获取打电话权限, 请先在权限管理页面中设置权限", Toast.LENGTH_LONG);	    			
	    		}
	            saveQaToServer(text, event);
	            break;
	            
			//导航
			case "NAVIGATION_REG":
				
				NavigationEvent navigationEvent = (NavigationEvent) event;
				
				// Location and internet permission gate navigation. As with calls, the question is
				// saved whether or not navigation ran.
				if (PermissionUtils.hasAllPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET}, 5)){
					intentExecutor.processNavigation(navigationEvent);		
				}
	            else {
	    			ToastUtils.showToastWithDuration(context, "应用需要获取位置信息权限, 请先在权限管理页面中设置权限", Toast.LENGTH_LONG);	    			
	    		} 
	            saveQaToServer(text, event);
	            break;
	            
			//其余		
			default:
				sendRecognizedText(text);
				break;					
		}
	}
	
    /**
	 * 语音合成
	 * @param text
	 */
	public void speak(String text) {
		// Returns without speaking while the recognizer listens or while speech is already
		// playing, so a new text arriving during playback is dropped rather than queued.
		if (speechRecognizer.isListening()) {
			Log.i(TAG, "speech is listening...");
			return;
		}
		
		if (!speechSynthesizer.isSpeaking()) {
			// 停止识别
			stopRecognition();
			// 设置参数
			configureSynthesizer();
			// 开始合成
			int code = speechSynthesizer.startSpeaking(text, synthesizerListener);
			Log.i(TAG, "start speaking code: " + code);
			
			// A missing synthesis component is reported by an ACTION_TTS_APK_INSTALLER broadcast;
			// any other error shows a toast.
			if (code != ErrorCode.SUCCESS) {
				if(code == ErrorCode.ERROR_COMPONENT_NOT_INSTALLED){
					sendBroadcast(new Intent(BroadcastActions.ACTION_TTS_APK_INSTALLER));
				} else {
					ToastUtils.showToastWithDuration(context,"语音合成失败，错误码: " + code, Toast.LENGTH_SHORT);
				}			
			}
		}
	}
	
	/**
	 * 构建发送给服务器的请求json
	 * @param userId 用户id
	 * @param content 识别到的文本字符串
	 * @return
	 */
	private String buildRequestJson(String userId, String content) {

		// Location and city stay null when no last location is known. org.json's put with a null
		// value removes the key, so those fields are then absent from userInfo.
		String location = null;
		String city = null;
		
		LocationInfo info = LocationUtils.getLastLocation(context);
		
		if(info != null){
			location = info.getAddress();
			city = info.getCity();
		}
				
        // The body nests as {appkey, timestamp, requestData: {content: [{data: text}], userInfo:
        // {userId, version, city, location}}}.
        JSONObject rootObject = new JSONObject();
        JSONObject requestObject = new JSONObject();
        JSONObject contentObject = new JSONObject();
        JSONObject userInfoObject = new JSONObject();
        JSONArray contentArray = new JSONArray();
        
        
        String message = null;
		try {
			rootObject.put("appkey", ApiConfig.appKey);
			// The timestamp is the current time in milliseconds, sent as a string.
			rootObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
			
			//指定content字符串
			contentObject.put("data", content);
			contentArray.put(contentObject);
			
			userInfoObject.put("userId", userId);
			//指定版本信息
			userInfoObject.put("version", AppUtils.getVersion(context, 1));
			userInfoObject.put("city", city);
			userInfoObject.put("location", location);
			
			requestObject.put("content", contentArray);
			requestObject.put("userInfo", userInfoObject);
			rootObject.put("requestData", requestObject);
			
			message = rootObject.toString();	

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Null when any put threw a JSONException.
		return message;
	}
	
	/**
	 * 保存本地处理的问题和意图到服务器。
	 * @param question 问题（用户提问的问题）
	 * @param event 本地识别出的意图
	 */
	public void saveQaToServer(String question, VoiceEvent event) {
		
		// 从sharedpreference中获取之前设置过的userid
		String userId = (String) PreferenceUtils.getPreference(context, PreferenceUtils.USER_ID, "", PreferenceUtils.CONFIG_NAME);

		// Sends only when a user id is stored. No handler method is overridden, so the outcome is
		// left to ResponseHandler's own behaviour.
		if (TextUtils.isEmpty(userId)) {
			Log.e(TAG, "saveLocalQaDataToServer: userid null");
			ToastUtils.showToast(context, "userid为空" );
		} else {
			String json = buildIntentJson(question, userId, event);			
			Log.i(TAG, "saveLocalQaDataToServer: " + json);
			
			new JsonHttpClient().postJson(ApiConfig.CQA_DATA_URL, json, new ResponseHandler());
		}
	}
	
	/**
	 * Builds the same requestData as buildRequestJson and adds an intent object. Phone and
	 * navigation events get fixed codes with their fields as parameters. Anything else, such as a
	 * media operation, keeps code UNKNOWN with an empty parameter object.
	 */
	private String buildIntentJson(String question, String userId, VoiceEvent event) {
		
		String address = null;
		String city = null;
		
		LocationInfo info = LocationUtils.getLastLocation(context);
		if(info != null){
			address = info.getAddress();
			city = info.getCity();
		}

        JSONObject rootObject = new JSONObject();
        JSONObject requestObject = new JSONObject();
        JSONObject contentObject = new JSONObject();
        JSONObject userInfoObject = new JSONObject();
        JSONArray contentArray = new JSONArray();
        
        JSONObject intentObject = new JSONObject();
        JSONObject parameterObject = new JSONObject();
        
        String message = null;
		
		try {
			
			// This local eventType shadows the field of the same name; the field is not changed
			// here.
			String eventType = "UNKNOWN";
			
			String eventName = event.getEvent();	
			if("PHONE_CALL_REG".equals(eventName)) {
				
				PhoneCallEvent phoneEvent = (PhoneCallEvent) event;
				
				eventType = "30002";
				parameterObject.put("name", phoneEvent.getName());
				parameterObject.put("number", phoneEvent.getNumber());
			}
			else if("NAVIGATION_REG".equals(eventName)) {
				
				NavigationEvent naviEvent = (NavigationEvent) event;
				
				eventType = "30003";
				parameterObject.put("index", naviEvent.getIndex());
				parameterObject.put("type", naviEvent.getType());
				parameterObject.put("way", naviEvent.getWay());
				parameterObject.put("destination", naviEvent.getDestination());
				parameterObject.put("selectNavigation", naviEvent.getSelectNavigation());
			}			
	
			//指定content字符串
			contentObject.put("data", question);
			contentArray.put(contentObject);
			
			userInfoObject.put("userId", userId);
			//指定版本信息
			userInfoObject.put("version", AppUtils.getVersion(context, 1));
			userInfoObject.put("city", city);
			userInfoObject.put("location", address);
			
			//打包RequestObject
			requestObject.put("content", contentArray);
			requestObject.put("userInfo", userInfoObject);
			
			//打包intentObject
			intentObject.put("code", eventType);
			// operate is the same literal for every saved local intent.
			intentObject.put("operate", "1000");
			intentObject.put("parameter", parameterObject);	
			
			//打包rootObject
			rootObject.put("appkey", ApiConfig.appKey);
			rootObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
			
			rootObject.put("requestData", requestObject);
			rootObject.put("intent", intentObject);
			
			message = rootObject.toString();	

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Shared by all instances to read and write the chat history list.
	 */
	private static Gson gson = new Gson();//json转换器
	
	/**
	 *保存在本地Sp，没有保存在数据库中 
	 *
	 * @param type
	 * @param text
	 * @param isText
	 */
	public void saveChatRecord(String type, String text, boolean isText) {
		// Each call reads the whole history from the chatData preference, appends one {type, text}
		// entry and writes it all back, so the list only grows. For example, with one entry
		// stored, saveChatRecord("voice", "ok", false) leaves two.
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		String json = (String) PreferenceUtils.getPreference(this, "chatData", "", PreferenceUtils.VOICE_CHAT);
		if (!TextUtils.isEmpty(json)) {
			list = gson.fromJson(json, new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());
		}
		
		HashMap<String, String> chat = new HashMap<String, String>();
		chat.put("type", type);
		chat.put("text", text);
		list.add(chat);
		
		PreferenceUtils.putPreference(this, "chatData", gson.toJson(list), PreferenceUtils.VOICE_CHAT);
		
		// An ACTION_SWITCH_FRAGMENT broadcast with type chat follows every save and is sent
		// through the application instance.
		Intent intent = new Intent(BroadcastActions.ACTION_SWITCH_FRAGMENT);
		intent.putExtra("type", "chat");
		MyApplication.instance.sendBroadcast(intent);
	}
	
	/** 设置合成参数*/
    private void configureSynthesizer(){ 
		// 清空参数
    	speechSynthesizer.setParameter("params", null);
		
		// 云端合成
		speechSynthesizer.setParameter("engine_type", "cloud");

		// 设置合成语速
		speechSynthesizer.setParameter("speed", "50");
		// 设置合成音调
		speechSynthesizer.setParameter("pitch", "50");
		// 设置合成音量
		speechSynthesizer.setParameter("volume", "80");	

		// 设置播放器音频流类型
		speechSynthesizer.setParameter("stream_type", "3");
		speechSynthesizer.setParameter("request_audio_focus", "true");
		// 设置发音人
		int speakPeople = (int) PreferenceUtils.getPreference(context, PreferenceUtils.SPEAK_PEOPLE, 0, PreferenceUtils.CONFIG_NAME);
		// An index past the end of VOICE_CODES falls back to speaker 0. For example, a stored 20
		// with fewer codes selects code 0.
		speakPeople = speakPeople < VoiceConfig.VOICE_CODES.length ? speakPeople : 0;
		speechSynthesizer.setParameter("voice_name", VoiceConfig.VOICE_CODES[speakPeople]);
		
		// 按发音人调整合成语速
		String speed = "50";
		// Overrides the speed of 50 set above. For example, a stored index 3 ends with speed 70,
		// index 4 with 60, and index 5 keeps 50.
		switch(speakPeople) {
		case 2:
		case 9:
			speed = "45";
			break;
		case 3:
		case 8:
			speed = "70";
			break;
		case 4:
			speed = "60";
			break;
		default:
			speed = "50";
		}
		speechSynthesizer.setParameter("speed", speed);
	}
    
    /** 停止识别*/
    public void stopRecognition() {
    	// Both stop methods check for null and act only while active, so they may be called when
    	// nothing is running or before onCreate has built the engines.
    	if (speechRecognizer != null && speechRecognizer.isListening()) {
    		speechRecognizer.stopListening();
    	}
    }
    
    /** 停止合成*/
    public void stopSpeaking() {
    	if (speechSynthesizer != null && speechSynthesizer.isSpeaking()) {
    		speechSynthesizer.stopSpeaking();
    	}
    }
		
	/**
	 * 启动语音唤醒
	 */
	public void startWakeup() {
		// Wake-up starts only when the app is in the foreground and the awaken preference is true.
		// Otherwise the call returns without touching eventManager.
		if (AppUtils.isAppInForeground(context)) {
			// 唤醒开关
			boolean awaken = (boolean) PreferenceUtils.getPreference(context, PreferenceUtils.AWAKEN, false, PreferenceUtils.CONFIG_NAME);
			if (!awaken) {
				return ;
			}
		} else {
			return ;
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("appid", "YOUR_BAIDU_APP_ID");  // 百度后台注册的APP_ID
        
        // 设置唤醒资源
        params.put("kws-file", "assets:///WakeUp.bin");
        
        // The params map becomes the JSON argument of wp.start, and the wake-word model is read
        // from the app's assets.
        String json = new JSONObject(params).toString();
        eventManager.send("wp.start", json, null, 0, 0);
        
        Log.i(TAG, "wp 启动唤醒功能: " + new JSONObject(params).toString());
        
	}
	
	/**
	 * 停止语音唤醒
	 */
	public void stopWakeup() {
		// Sent without checking whether wake-up was started, as happens on every startListening
		// with wake-up enabled and in onDestroy.
		eventManager.send("wp.stop", null, null, 0, 0);
		Log.i(TAG, "wp 停止唤醒功能");
	}

	/**
	 * 合成语音并保存聊天记录
	 */
	public void speakReply(String text) {
		// The text is saved to the chat history even when speak returns without speaking because
		// listening or playback is in progress.
		speak(text);
		saveChatRecord("voice", text, false);
	}
	
	/**
	 * 处理服务器返回error。
	 * @param e error
	 */
	public void handleServerFailure(String e) {		
		// Both server outcomes go to the RemoteResultResolver created in onCreate.
		speechResponseHandler.onResultIgnored(e);
	}
	
	/**
	 * 处理服务器返回Success。
	 * @param result success。
	 */
	public void handleServerSuccess(String result){
		speechResponseHandler.parseSuccessResponse(result);
	}
	
	private void initPreferences() {
		// On the first run, while FIRST_SETTINGS is still false, the music play mode is set to 2
		// and the flag is set, so a later choice is not overwritten on restart. PLAY_STORY is
		// reset to false on every service start.
		boolean firstStartup = (boolean) PreferenceUtils.getPreference(context, PreferenceUtils.FIRST_SETTINGS, false, PreferenceUtils.CONFIG_NAME);
		if (!firstStartup) {
			// 音乐播放模式
			PreferenceUtils.putPreference(context, PreferenceUtils.MUSIC_PLAY_MODE, 2, PreferenceUtils.CONFIG_NAME);
			PreferenceUtils.putPreference(context, PreferenceUtils.FIRST_SETTINGS, true, PreferenceUtils.CONFIG_NAME);
		}
		PreferenceUtils.putPreference(context, PreferenceUtils.PLAY_STORY, false, PreferenceUtils.CONFIG_NAME);
	}
	
	
	
	/**
	 * 启动耳机操作
	 */
	private void startHeadsetRecognition() {
		// Uses the audioManager set in onCreate. Returns early when the device cannot use
		// Bluetooth SCO outside calls, and otherwise starts headset voice recognition only when
		// both a proxy and a device are known.
		if(!audioManager.isBluetoothScoAvailableOffCall()) {//判断手机硬件是否支持蓝牙录音
	    	Log.d(TAG, "系统不支持蓝牙录音");
	    	return;
	    }
		
		if(bluetoothHeadset != null){//判断手机连接的设备是否是耳机

			if(bluetoothDevice != null) {
				Log.i(TAG, "startRecordWav");
				//通过蓝牙开始语音识别
				bluetoothHeadset.startVoiceRecognition(bluetoothDevice);
				
			}
		} else {
			Log.d(TAG, "蓝牙耳机对象null");
		}
	}
	
	/**
	 * 耳机停止录音
	 */
	public void stopRecording() {
		// Uses the last device stored by onServiceConnected; nothing happens while no proxy is
		// held.
		Log.e(TAG, "停止录音");
		if(bluetoothHeadset != null){//判断手机连接的设备是否是耳机
			
			//通过蓝牙停止语音识别
			bluetoothHeadset.stopVoiceRecognition(bluetoothDevice);
			
		}
	}
	
	
	//服务启动
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate: voice service");

		// Assigned first because initPreferences, registerMediaButton, the engine factories and
		// the Bluetooth proxy request all read it.
		context = this;

		initPreferences();
		
		//监听媒体按键
		registerMediaButton();
	
		// 监听蓝牙耳机连接状态
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		
		registerReceiver(headsetStateReceiver, intentFilter);

		// 应用程序的语音库初始化（分为   识别库 和 合成库）
		// 参数： 应用程序上下文，appid
		SpeechUtility.createUtility(VoiceService.this, "appid="
				+ ApiConfig.appId);	
		

		// 创建语音识别SpeechRecognizer对象
		speechRecognizer = SpeechRecognizer.createRecognizer(context,
				recognizerInitListener);
		// 创建语音合成对象
		speechSynthesizer = SpeechSynthesizer.createSynthesizer(context,
				synthesizerInitListener);


		//监听识别结果、合成结果和语音唤醒
		// 语音识别监听
		recognizerListener = new RecognitionListener(this,
				speechRecognizer, speechSynthesizer);
		// 语音合成监听
		synthesizerListener = new SynthesisListener(this,
				speechRecognizer, speechSynthesizer);
		// 语音唤醒监听
		wakeupListener = new WakeupListener(this);
		

		
		// 解析服务器返回的数据
		speechResponseHandler = new RemoteResultResolver(this);
		// 本地数据处理（语音识别返回的本地值进行处理）
		intentExecutor = new LocalResultResolver(this);

    	// Created after wakeupListener exists so that the listener can be registered straight
    	// away.
    	eventManager = EventManagerFactory.create(context, "wp");
    	eventManager.registerListener(wakeupListener);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		/** 初始化蓝牙耳机，获取耳机的BluetoothProfile代理 */
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The proxy arrives later in headsetServiceListener, so bluetoothHeadset stays null until
		// then and an early startListening skips the headset step.
		bluetoothAdapter.getProfileProxy(context, headsetServiceListener,
				BluetoothProfile.HEADSET);
	}
	
	//绑定服务
	@Override
	public IBinder onBind(Intent intent) {
		
		// Every bind gets the same LocalBinder.
		return binder;
	}

	//解绑服务
	@Override
	public boolean onUnbind(Intent intent) {
		
		return super.onUnbind(intent);
	}

	
	//销毁服务时把全部的广播接收者给取消了
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mediaSession.release();
			
		// unregister headsetReceiver
		unregisterReceiver(headsetStateReceiver);
		
		
		if (mediaButtonReceiver != null) {
			// mediaButtonReceiver is set by registerMediaButton in onCreate.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mediaButtonReceiver);
		}

		// The engines and the wake-up made in onCreate end with the service.
		stopWakeup();
		eventManager.unregisterListener(wakeupListener);
		speechRecognizer.destroy();
		speechSynthesizer.destroy();
		if (bluetoothHeadset != null) {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
		}
	}
	
	/**
	 * 注册蓝牙耳机对应的媒体按键事件
	 */
	public void registerMediaButton() {  
        
		//启用该组件
		ComponentName componentName = new ComponentName(context.getPackageName(),	
		        MediaButtonReceiver.class.getName());
		// The receiver component is enabled first so that the PendingIntent built from it below
		// can deliver media button broadcasts to it.
		PackageManager packageManager = context.getPackageManager();
		packageManager.setComponentEnabledSetting(componentName, 
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
		        				PackageManager.DONT_KILL_APP);

		
		Intent mediaButtonIntent = new Intent(
						Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(componentName);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for this same
		// intent.
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 
												0, 
												mediaButtonIntent, PendingIntent.FLAG_CANCEL_CURRENT);  
        // 创建MediaSession 第三个参数：指定一个ComponentName对象，该对象对应用户自己写的BroadcastReceiver  
        mediaSession = new MediaSessionCompat(
	        			context, 
	        			"mbr", 
	        			componentName, 
	        			null);  
        // 处理媒体按键和传输控制指令
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
        		| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        
        mediaSession.setMediaButtonReceiver(mediaPendingIntent);//将PendingIntent和MediaSession关联起来。  
  
        // 表明该MediaSession可以处理的传输控制指令：播放/暂停、播放、暂停、停止、上一首、下一首、快进
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
        											.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
        													| PlaybackStateCompat.ACTION_PLAY
        													| PlaybackStateCompat.ACTION_PAUSE
        													| PlaybackStateCompat.ACTION_STOP
        													| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        													| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        													| PlaybackStateCompat.ACTION_FAST_FORWARD) 
        										.build();
        mediaSession.setPlaybackState(state);
  
        mediaButtonReceiver = new MediaButtonReceiver();  
  
        // Button events reaching the session go straight to MediaButtonReceiver.onReceive on the
        // main thread. Returning true marks them handled, so the callback's default play and pause
        // handling is not used.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {  
            @Override  
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            	
            	mediaButtonReceiver.onReceive(context, mediaButtonEvent);
                return true;  
            }  
        }, new Handler(getMainLooper()));  
            
        // 主动激活MediaSession
        if (!mediaSession.isActive()) {
        	// A media session gets button events only while it is active.
        	mediaSession.setActive(true);  
        }  
    }

}
