/*
 * Reacts to system broadcasts in two groups. Boot, user-present and ringer-mode-change broadcasts
 * start VoiceService. Every other action is treated as a call event: an outgoing-call broadcast
 * goes straight to onCallRinging, and anything else is classified by the current phone state. That
 * phone state routes ringing to onCallRinging and idle to onCallIdle, while off-hook is only
 * logged.
 */
package com.dalteza.yling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dalteza.yling.service.VoiceService;
import com.dalteza.yling.util.PermissionUtils;
import com.dalteza.yling.util.common.LogUtil;

public class MyReceiver extends BroadcastReceiver{
    private LogUtil logger = new LogUtil(MyReceiver.class.getSimpleName(), LogUtil.LogLevel.V);
    /**
     * Overwritten with the current broadcast's context at the start of each onReceive.
     */
    private Context context;

    /**
     * 接收广播的入口，当收到广播后，自动执行这个方法
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        logger.info("intent type: " + intent.getAction());
        // 如果是“手机开机”、“USER_PRESENT”或铃声模式改变广播时，则启动 VoiceService服务
        if (intent.getAction().equals("android.intent.action.USER_PRESENT")
                || intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                || intent.getAction().equals("android.media.RINGER_MODE_CHANGED")) {
            // startService runs on every matching broadcast; if VoiceService is already running,
            // Android delivers another onStartCommand rather than creating a second instance.
            Intent i = new Intent(context, VoiceService.class);
            context.startService(i);
            logger.info("MyReceiver.VoiceService.Strat");
        } else {
            // 检查去电权限，结果不影响后续处理
            PermissionUtils.hasAllPermissions(new String[]{"android.permission.PROCESS_OUTGOING_CALLS"}, 7);
            // 如果是拨打电话
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                logger.info("call OUT");
                // Outgoing calls skip the TelephonyManager lookup, so both call directions share
                // onCallRinging.
                onCallRinging();// 去电话响铃状态处理
            } else {
                // Any action other than NEW_OUTGOING_CALL reaches this branch and is classified by
                // the phone's present state rather than by the intent; for example, a broadcast
                // arriving while the phone rings reaches onCallRinging.
                logger.info("call IN");
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int callState = tm.getCallState();// 获得电话状态
                logger.info("call state: " + callState);
                switch (callState) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        logger.info("响铃");

                        onCallRinging();// 来电话响铃状态处理
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        logger.info("接听");
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        logger.info("挂断");
                        // Idle is read after a call ends, and also for any non-call broadcast that
                        // reaches this branch while no call is active.
                        onCallIdle();
                        break;
                }

            }
        }
    }

    public void onCallRinging() {


    }

    public void onCallIdle() {


    }


}
