/*
 * Sends a JSON body by HTTP POST on a new background thread and reports the outcome through a
 * ResponseHandler. dispatchResult packs each result into a Message whose arg1 is 0 for success or
 * 1 for failure and whose obj is the response text or "failure". The handler then runs the
 * matching callback on its own thread.
 */
package com.dalteza.yling.util.http;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * json模式网络请求客户端
 */
public class JsonHttpClient {

    /**
     * A null handler means the result is dropped. sendMessage queues the message for the handler's
     * Looper thread, not the calling thread.
     */
    private void dispatchResult(ResponseHandler responseHandler, int actionStatus, String result) {
        if (responseHandler != null) {
            Message message = new Message();
            message.arg1 = actionStatus;
            message.obj = result;
            responseHandler.sendMessage(message);
        }
    }

    /**
     * json模式post提交
     *
     * @param url             请求地址
     * @param params          json参数
     * @param responseHandler 结果回调
     */
    public void postJson(final String url, final String params, final ResponseHandler responseHandler) {
        Log.i("AsyncHttpClient", "sendPostRequestByJson uri:" + url + "  params:" + params);

        // Null or empty params fail at once without starting a thread, and the failure still
        // reaches the callback through the handler's queue.
        if (TextUtils.isEmpty(params)) {
            dispatchResult(responseHandler, 1, "failure");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        URL startUrl = new URL(url);
                        conn = (HttpURLConnection) startUrl.openConnection();
                        // Only the connect wait is bounded, at 5000 ms; no read timeout is set
                        // here.
                        conn.setConnectTimeout(5000);
                        conn.setDoOutput(true);// 使用 URL 连接进行输出
                        conn.setDoInput(true);// 使用 URL 连接进行输入
                        conn.setRequestMethod("POST");// 设置URL请求方法

                        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                        conn.setRequestProperty("Accept-Charset", "UTF-8");

                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                        // getBytes() uses the platform default charset, which is UTF-8 on Android
                        // and matches the declared Content-Type.
                        dos.write(params.getBytes());
                        dos.flush();
                        dos.close();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStreamReader in = new InputStreamReader(conn.getInputStream());
                            //使用字符流加缓冲区
                            BufferedReader bf = new BufferedReader(in);
                            String str;
                            //用于保存服务器端返回的结果
                            String result = "";
                            // Reads line by line and appends "\n" after each line, so the result
                            // always ends with a newline and any "\r\n" becomes "\n".
                            while ((str = bf.readLine()) != null) {
                                result += str + "\n";
                            }

                            //关闭流
                            in.close();
                            //断开连接，释放资源
                            conn.disconnect();
                            dispatchResult(responseHandler, 0, result);
                        } else {
                            // Any status other than 200 reports "failure" without the body.
                            dispatchResult(responseHandler, 1, "failure");
                        }
                    } catch (Exception e) {
                        Log.e("AsyncHttpClient", "run: " + e.getMessage());
                        // Malformed URL, connection and I/O errors all end here as the same
                        // failure result.
                        dispatchResult(responseHandler, 1, "failure");
                    }
                }
            }).start();
        }
    }
}
