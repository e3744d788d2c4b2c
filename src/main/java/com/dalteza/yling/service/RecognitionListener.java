/*
 * Receives callbacks from the iFlytek speech recognizer and turns them into app behaviour: start
 * and stop broadcasts on ACTION_SPEECH, wave-animation broadcasts, spoken prompts and chat records
 * through the hosting VoiceService. Each result chunk is parsed into words and merged into
 * resultMap by its sn, so onResult always works on the whole text recognized so far. Only the last
 * chunk triggers anything beyond logging. When the synthesizer is already speaking, onResult and
 * onError only log instead of prompting. Non-empty final text is saved as a chat record, then
 * passed to voiceService.handleSpeechText after 500 ms on one shared background HandlerThread.
 */
package com.dalteza.yling.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.ViewAnimationUtils;
import com.dalteza.yling.util.common.StringUtils;
import com.dalteza.yling.util.common.ToastUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 识别回调监听。
 */
public class RecognitionListener implements RecognizerListener {

    private Context context;
    /**
     * The context cast to VoiceService; the constructor throws ClassCastException unless the
     * context passed in is a VoiceService.
     */
    private VoiceService voiceService;
    private SpeechRecognizer recognizer;
    private SpeechSynthesizer synthesizer;
    /**
     * Recognized text per result sequence number. The LinkedHashMap keeps the order in which each
     * sn first arrived, and a repeated sn replaces its text without moving its position. Entries
     * stay across calls on this listener.
     */
    private HashMap<String, String> resultMap = new LinkedHashMap<>();
    /**
     * The one thread, with its looper, on which recognized text is handled, so that the handlers
     * created there (the server's replies) run on it too. Started at the first text.
     */
    private static HandlerThread textThread;

    public RecognitionListener(Context context, SpeechRecognizer recognizer, SpeechSynthesizer synthesizer) {
        this.context = context;
        this.voiceService = (VoiceService) context;
        this.recognizer = recognizer;
        this.synthesizer = synthesizer;
    }

    /**
     * 累计结果
     *
     * @param recognizerResult 识别结果
     * @return 累计后的结果
     */
    private String accumulateResult(RecognizerResult recognizerResult) {
        // Words are parsed before the sn is read. If the JSON can't be read for the sn, sn stays
        // null and the text is stored under the null key, which LinkedHashMap accepts.
        String text = parseWords(recognizerResult.getResultString());
        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(recognizerResult.getResultString());
            // optString returns "" when sn is missing, so chunks without an sn overwrite one
            // another in a single entry.
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resultMap.put(sn, text);
        // Example: chunks with sn 1 "今天" and sn 2 "天气" give "今天天气"; a later chunk re-sent with sn
        // 2 "天气好" then gives "今天天气好".
        StringBuffer resultBuffer = new StringBuffer();
        for (String key : resultMap.keySet()) {
            resultBuffer.append(resultMap.get(key));
        }
        return resultBuffer.toString();
    }

    /**
     * 解析识别结果
     * @param json 识别结果JSON
     * @return 拼接后的文字
     */
    private String parseWords(final String json) {
        // Expects an object whose ws array holds word slots, each with a cw array of candidates,
        // and keeps only the first candidate's w per slot. Any parse error stops the loop and
        // returns the words collected so far, so unreadable JSON yields an empty string.
        StringBuffer words = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);
            JSONArray words_array = joResult.getJSONArray("ws");
            for (int i = 0; i < words_array.length(); i++) {
                JSONArray items = words_array.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                words.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return words.toString();
    }

    /**
     * 开始语音识别。
     *
     */
    @Override
    public void onBeginOfSpeech() {
        // Tells ACTION_SPEECH receivers that the user started speaking; type is the only extra.
        Intent intent = new Intent(BroadcastActions.ACTION_SPEECH);
        intent.putExtra("type", "speech_recognizer_start");
        voiceService.sendBroadcast(intent);
    }

    /**
     * 结束语音识别。
     *
     */
    @Override
    public void onEndOfSpeech() {
        // The stop broadcast goes out first, then wake-up listening is restarted on the
        // VoiceService, and recording is stopped last.
        Intent intent = new Intent(BroadcastActions.ACTION_SPEECH);
        intent.putExtra("type", "speech_recognizer_stop");
        voiceService.sendBroadcast(intent);
        voiceService.startWakeup();
        voiceService.stopRecording();
    }

    /**
     * 识别异常回调。
     * @param speechError 语音识别错误信息。
     */
    @Override
    public void onError(SpeechError speechError) {
        Log.i("SpeechRecognizerListene", "SpeechError:　" + speechError);
        // Prompts only when the synthesizer is silent, so an error never starts speech over speech
        // already playing. Error code 20002 gets a toast; any other code gets a spoken prompt.
        if (synthesizer.isSpeaking()) {
            Log.i("SpeechRecognizerListene", "onError: speech synthesizer is speaking...");
        } else {
            // 网络超时
            if (20002 == speechError.getErrorCode()) {
                ToastUtils.showToastWithDuration(context, "你的网络有点不稳定呢！", Toast.LENGTH_SHORT);
            }
            else {
                voiceService.speak("你似乎没有说话呢！");
            }
        }
        // Both stop and stopLoad are sent in every case, whether the synthesizer was speaking or
        // not.
        AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_WAVE_ANIMATION, "stop");
        AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_WAVE_ANIMATION, "stopLoad");
    }

    /**
     * 事件推送回调。
     * @param eventType 事件类型。
     * @param bundle 事件打包数据。
     */
    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
    }

    /**
     *
     * @param volume 音量。
     * @param bytes 音频数据。
     */
    @Override
    public void onVolumeChanged(final int volume, byte[] bytes) {
    }

    /**
     * 识别回调接口。
     *
     * 分析处理语音识别结果。
     *
     * @param recognizerResult 识别结果。
     * @param isLast　表示是否最后一块结果。
     */
    @Override
    public void onResult(RecognizerResult recognizerResult, boolean isLast) {
        // Runs for every chunk, so each partial result is merged and logged. Trailing punctuation
        // is removed from the accumulated text, not from the single chunk.
        final String speechText = StringUtils.removeTrailingPunctuation(accumulateResult(recognizerResult));
        Log.i("SpeechRecognizerListene", "onResult speechText: " + speechText);

        if (isLast) {
            // The main activity is brought up (and the screen woken) on the final chunk before the
            // speaking check, so this happens even when the text is then ignored.
            AppUtils.launchMainActivity(context);
            if (synthesizer.isSpeaking()) {
                Log.i("SpeechRecognizerListene", "onResult: speech synthesizer is speaking...");
            } else {
                AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_WAVE_ANIMATION, "stop");
                // startLoad is sent only when the rotate animation isn't already running, so a
                // running animation isn't restarted.
                if (!ViewAnimationUtils.isRotateRunning()) {
                    AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_WAVE_ANIMATION, "startLoad");
                }
                voiceService.startWakeup();
                // Text that is null or consists only of punctuation counts as silence: the user is
                // prompted, loading stops, and nothing is recorded.
                if (null == speechText || speechText.replaceAll(StringUtils.punctuationPattern, "").isEmpty()) {
                    voiceService.speak("你似乎没有说话哦！");
                    voiceService.startWakeup();
                    AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_WAVE_ANIMATION, "stopLoad");
                } else {
                    // The text is recorded as the person's side of the chat before any handling
                    // starts.
                    voiceService.saveChatRecord("people", speechText, false);
                    // Handling of the recognized text starts 500 ms later on the text thread, not on
                    // the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The check and creation of the static thread run on the main looper,
                            // so listeners can't race to create it. The thread is started once and
                            // reused for later texts.
                            if (textThread == null) {
                                textThread = new HandlerThread("speech-text");
                                textThread.start();
                            }
                            // stopLoad and handleSpeechText run on the text thread, so long work
                            // in handleSpeechText doesn't hold up the main thread.
                            new Handler(textThread.getLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_WAVE_ANIMATION, "stopLoad");
                                    voiceService.handleSpeechText(speechText);
                                }
                            });
                        }
                    }, 500);
                }
            }
        }
    }

}
