package com.transsion.api.tcm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import x.y.z.z.d.f;

/**
 * Apps extend this receiver and pass it to TcmSdk.registerMessageReceiver, which registers it for
 * exactly these four actions. onReceive maps each action to one abstract callback, and any other
 * action is ignored.
 */
public abstract class ITcmMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        f.d(context.getPackageName() +" tcm messahe receiver action:" + intent.getAction());
        if ("TCM_RECEIVER_ACTION_MESSAGE".equals(intent.getAction())) {
            // -1 marks a missing id extra. An explicit id of -1 is rejected as well, as is null or
            // empty data.
            long msgId = intent.getLongExtra("TCM_RECEIVER_MESSAGE_ID", -1);
            String data = intent.getStringExtra("TCM_RECEIVER_MESSAGE_DATA");
            if (msgId == -1 || TextUtils.isEmpty(data)) {
                f.e("invalid message, msgId or data is null, not delivered");
                return;
            }
            onMessageReceive(msgId, data);
        } else if ("TCM_CONNECTION_SUCCESS".equals(intent.getAction())) {
            onTcmConnectSuccess();
        } else if ("TCM_CONNECTION_FAIL".equals(intent.getAction())) {
            // The reason is null when the "TCM_FAIL_REASON" extra is absent. The fail and close
            // actions both read this key.
            onTcmConnectFail(intent.getStringExtra("TCM_FAIL_REASON"));
        } else  if ("TCM_CONNECTION_CLOSE".equals(intent.getAction())) {
            onTcmConnectionClose(intent.getStringExtra("TCM_FAIL_REASON"));
        }
    }

    /**
     * 接收tcm消息回调
     * @param msgId  业务消息id
     * @param message  业务数据
     */
    public abstract void onMessageReceive(long msgId, String message);

    /**
     * 连接成功回调
     */
    public abstract void onTcmConnectSuccess();

    /**
     * 连接失败回调
     */
    public abstract void onTcmConnectFail(String msg);

    /**
     * tcm后台服务断开连接回调
     */
    public abstract void onTcmConnectionClose(String msg);
}
