/*
 * Receives iFlytek speech-synthesis callbacks and reports playback start and stop to the app as
 * ACTION_SPEECH broadcasts sent through the hosting VoiceService. When playback begins while the
 * recognizer is still listening, voiceService.stopSpeaking is called before the start is
 * announced. A failed session is reported with a toast and a log line after the stop broadcast.
 * Progress, pause, resume, buffer and event callbacks are left empty.
 */
package com.dalteza.yling.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.util.common.ToastUtils;

/**
 * 合成回调监听。
 */
public class SynthesisListener implements SynthesizerListener {

    private Context context;
    /**
     * The context cast to VoiceService; construction throws ClassCastException unless the context
     * is a VoiceService.
     */
    private VoiceService voiceService;
    private SpeechRecognizer recognizer;
    private SpeechSynthesizer synthesizer;

    public SynthesisListener(Context context, SpeechRecognizer recognizer, SpeechSynthesizer synthesizer) {
        this.context = context;
        this.voiceService = (VoiceService) context;
        this.recognizer = recognizer;
        this.synthesizer = synthesizer;
    }

    /**
     * 缓冲进度回调。
     * @param percent 缓冲进度。
     * @param beginPos 开始位置。
     * @param endPos 结束位置。
     * @param info 当前缓冲的信息（文本信息）。
     */
    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, String info) {}

    /**
     * 会话结束回调接口。
     * @param speechError 错误信息。
     */
    @Override
    public void onCompleted(SpeechError speechError) {
        // The stop broadcast goes out whether or not the session failed. A non-null error adds a
        // toast and logs the error's plain description.
        Intent intent = new Intent(BroadcastActions.ACTION_SPEECH);
        intent.putExtra("type", "speech_synthesizer_stop");
        voiceService.sendBroadcast(intent);
        if (null != speechError) {
            ToastUtils.showToastWithDuration(context, "网络不给力，小依说不了话了！", Toast.LENGTH_SHORT);
            Log.i("SpeechSynthesizerListen", "语音合成失败，错误码：" + speechError.getPlainDescription(true));
        }
    }

    /**
     * 事件推送回调。
     * @param eventType 事件类型。
     */
    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {}

    /**
     * 合成开始回调，该函数被调用时表示引擎已经启动，开始合成并播报。
     */
    @Override
    public void onSpeakBegin() {
        // recognizer may be null. Only a non-null recognizer that is listening triggers
        // voiceService.stopSpeaking, and the start broadcast follows in every case.
        if (null != recognizer) {
            if (recognizer.isListening()) {
                voiceService.stopSpeaking();
            }
        }
        Intent intent = new Intent(BroadcastActions.ACTION_SPEECH);
        intent.putExtra("type", "speech_synthesizer_start");
        voiceService.sendBroadcast(intent);
    }

    /**
     * 暂停播放回调。
     * 在播放态调用pause函数后，该函数被调用。
     */
    @Override
    public void onSpeakPaused() {}

    /**
     * 播放进度回调。
     */
    @Override
    public void onSpeakProgress(int percent, int beginPos, int endPos) {}

    /**
     * 恢复播放回调。
     * 在暂停播放态调用resume函数后，该函数被调用。
     */
    @Override
    public void onSpeakResumed() {}

}
