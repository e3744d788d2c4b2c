/*
 * Turns wake-word events into a recognition session: on wp.data it logs the detected word and
 * calls VoiceService.startListening, and on wp.exit it only logs. The constructor casts its
 * context to VoiceService, so it must be built with that service.
 */
package com.dalteza.yling.service;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.baidu.speech.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音唤醒事件监听，唤醒成功后启动语音识别
 */

public class WakeupListener implements EventListener{
	
	private VoiceService service;
	
	
	public WakeupListener(Context context) {
		service = (VoiceService) context;
	}
	

	
	@Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        try {
            if ("wp.data".equals(name)) {
                // 每次唤醒成功, 将会回调name=wp.data的事件, 被激活的唤醒词在params的word字段
                Log.i("BDWakeupListener","wp 唤醒成功, 唤醒词: " + new JSONObject(params).getString("word") + "\r\n");

            	service.startListening();
            } else if ("wp.exit".equals(name)) {
                Log.i("BDWakeupListener","wp 唤醒已经停止: " + params + "\r\n");
            }
        } catch (JSONException e) {
            // A wp.data payload without a readable word field is rethrown unchecked.
            throw new AndroidRuntimeException(e);
        }
    }

}
