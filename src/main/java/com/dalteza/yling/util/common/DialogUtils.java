/*
 * Builds four kinds of dialogs from custom layouts on top of a bare AlertDialog: confirm/cancel,
 * update prompt, list and input. All four share the static currentDialog. Every builder follows
 * the same order: inflate its layout, close the previous dialog, create and show a new
 * AlertDialog, put the inflated view into its window, then wire buttons and keys. Each method
 * returns the shown dialog, so callers can dismiss it or look up views in it.
 */
package com.dalteza.yling.util.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteza.yling.R;
import com.dalteza.yling.util.AppUtils;

/**
 * 对话框工具类
 */
@SuppressLint("InflateParams")
public class DialogUtils {

    /**
     * Shared by every method here, it holds the dialog from the latest call; each call first
     * dismisses the one it held, unless that one's activity has gone and taken its window. The
     * default dismiss actions close whatever it holds at click time.
     */
    static Dialog currentDialog;

    /**
     * 确认取消对话框
     *
     * @param cx                上下文
     * @param style             样式（0=黑色，其他=默认样式）
     * @param title             标题
     * @param msg               消息提醒
     * @param cancel_listener   取消按钮事件
     * @param cancelText        取消按钮文字
     * @param confirm_listener  确认按钮事件
     * @param confirmText       确认按钮文字
     */
    public static Dialog showIsOkDialog(Context cx, int style, String title, String msg,
                                        View.OnClickListener cancel_listener, String cancelText,
                                        View.OnClickListener confirm_listener, String confirmText) {
        // A style of 0 picks the black layout and any other value picks the default one. Inflating
        // with a null parent leaves the root without parent layout params, which is what the
        // InflateParams suppression on the class covers.
        FrameLayout contentView = (FrameLayout) LayoutInflater.from(cx).inflate(style == 0 ? R.layout.alert_dialog_isok_black : R.layout.alert_dialog_isok, null);

        if (currentDialog != null && currentDialog.isShowing()
                && currentDialog.getWindow().getDecorView().getParent() != null) {
            currentDialog.dismiss();
        }
        // A fresh dialog is created on every call and stored before any listener is wired, so the
        // listeners below that read currentDialog reach this one unless a later call replaces it.
        currentDialog = new AlertDialog.Builder(cx).create();
        // show() comes before setContentView on the window because the first show lets AlertDialog
        // install its stock content, which would overwrite a view set earlier.
        currentDialog.show();
        Window window = currentDialog.getWindow();
        window.setContentView(contentView);

        TextView dialog_title = (TextView) contentView.findViewById(R.id.dialog_title);
        // A null or empty title hides the title view entirely rather than leaving a blank line.
        if (title == null || title.equals("")) {
            dialog_title.setVisibility(View.GONE);
        } else {
            dialog_title.setText(title);
            dialog_title.setVisibility(View.VISIBLE);
        }

        TextView dialog_msg = (TextView) contentView.findViewById(R.id.dialog_msg);
        // An empty message hides its view, but a non-empty one is only set, so the view's
        // visibility stays whatever the layout declares.
        if (msg == null || msg.equals("")) {
            dialog_msg.setVisibility(View.GONE);
        } else dialog_msg.setText(msg);

        View split = contentView.findViewById(R.id.split);
        Button dialog_ok = (Button) contentView.findViewById(R.id.dialog_ok);
        // With a null confirm listener the OK button and the split view are both hidden, leaving
        // only the cancel button.
        dialog_ok.setOnClickListener(confirm_listener);
        if (confirm_listener == null) {
            dialog_ok.setVisibility(View.GONE);
            split.setVisibility(View.GONE);
        }
        // Null or empty button text keeps the label defined in the layout.
        if (confirmText != null && !confirmText.equals(""))
            dialog_ok.setText(confirmText);

        final Button dialog_cancel = (Button) contentView.findViewById(R.id.dialog_cancel);
        // The default listener is set first, and a non-null cancel_listener then replaces it
        // outright rather than adding to it, so a caller's listener has to dismiss the dialog
        // itself if the dialog should close.
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });
        if (cancel_listener != null) {
            dialog_cancel.setOnClickListener(cancel_listener);
        }
        if (cancelText != null && !cancelText.equals(""))
            dialog_cancel.setText(cancelText);

        currentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back goes through the cancel button once, on release, so it runs the same
                // listener as a tap.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        dialog_cancel.callOnClick();
                    // Returning true on both the down and up events consumes Back, so the dialog's
                    // built-in cancel on Back never runs; every other key returns false and gets
                    // normal handling.
                    return true;
                } else
                    return false;
            }
        });

        currentDialog.setCancelable(true);
        // A transparent window background lets the inflated layout supply the dialog's visible
        // shape instead of the theme's window background.
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return currentDialog;
    }

    /**
     * 更新对话框
     *
     * @param cx                  上下文
     * @param title               更新版本文本
     * @param msg                 更新说明文本
     * @param confirm_listener    确认更新控件事件
     * @param confirmText         确认更新文本
     * @param later_ok_listener   以后确认按钮事件
     * @param laterText           以后确认文本
     */
    public static Dialog showAutoUpdateDialog(Context cx, String title, String msg,
                                              View.OnClickListener confirm_listener, String confirmText,
                                              View.OnClickListener later_ok_listener, String laterText) {
        // Same build order as showIsOkDialog, with the update layout and two action buttons but no
        // default dismiss action. Each button runs only the listener passed in, so callers that
        // want the dialog closed must dismiss it in that listener.
        FrameLayout contentView = (FrameLayout) LayoutInflater.from(cx).inflate(R.layout.auto_update_dialog, null);

        if (currentDialog != null && currentDialog.isShowing()
                && currentDialog.getWindow().getDecorView().getParent() != null) {
            currentDialog.dismiss();
        }
        currentDialog = new AlertDialog.Builder(cx).create();
        currentDialog.show();
        Window window = currentDialog.getWindow();
        window.setContentView(contentView);

        TextView tv_new_version = (TextView) contentView.findViewById(R.id.txt_title);
        if (title == null || title.isEmpty()) {
            tv_new_version.setVisibility(View.GONE);
        } else {
            tv_new_version.setText(title);
            tv_new_version.setVisibility(View.VISIBLE);
        }

        TextView tv_update_msg = (TextView) contentView.findViewById(R.id.txt_minor_tip);
        if (msg == null || msg.isEmpty()) {
            tv_update_msg.setVisibility(View.GONE);
        } else {
            tv_update_msg.setText(msg);
            tv_update_msg.setVisibility(View.VISIBLE);
        }

        Button btn_update_new = (Button) contentView.findViewById(R.id.btn_action_1);
        btn_update_new.setOnClickListener(confirm_listener);
        // A null listener hides its button. With both listeners null, the dialog has no buttons
        // and only the Back handler below closes it from this code.
        if (confirm_listener == null) {
            btn_update_new.setVisibility(View.GONE);
        }
        if (confirmText != null && !confirmText.isEmpty())
            btn_update_new.setText(confirmText);

        Button btn_next = (Button) contentView.findViewById(R.id.btn_action_2);
        btn_next.setOnClickListener(later_ok_listener);
        if (later_ok_listener == null) {
            btn_next.setVisibility(View.GONE);
        }
        if (laterText != null && !laterText.isEmpty()) {
            btn_next.setText(laterText);
        }

        currentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dia, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back dismisses on its first event, the key-down, without running
                    // later_ok_listener. dia is the dialog this listener is attached to, not
                    // whatever currentDialog holds later.
                    dia.dismiss();
                    return true;
                } else
                    return false;
            }
        });

        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return currentDialog;
    }

    /**
     * 列表对话框
     *
     * @param cx      上下文
     * @param list    列表项
     * @param click   点击事件
     */
    public static Dialog showListDialog(Context cx, String[] list, AdapterView.OnItemClickListener click) {
        FrameLayout contentView = (FrameLayout) LayoutInflater.from(cx).inflate(R.layout.alert_dialog_list, null);

        if (currentDialog != null && currentDialog.isShowing()
                && currentDialog.getWindow().getDecorView().getParent() != null) {
            currentDialog.dismiss();
        }
        currentDialog = new AlertDialog.Builder(cx).create();
        currentDialog.show();
        Window window = currentDialog.getWindow();
        window.setContentView(contentView);

        FrameLayout fl_bg = (FrameLayout) contentView.findViewById(R.id.fl_bg);
        ListView listview = (ListView) contentView.findViewById(R.id.list);
        if (list != null && list.length > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listview.getLayoutParams();
            // Height is 30dp plus 60dp per item, capped at six items so longer lists scroll. For
            // example, 3 items give 30 + 3*60 = 210dp and 10 items give 30 + 6*60 = 390dp. With a
            // null or empty list, the layout's own height is kept and no adapter is set.
            params.height = AppUtils.dpToPx(cx, 30 + Math.min(6, list.length) * 60);
            listview.setLayoutParams(params);
            //数据
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(cx, R.layout.alert_dialog_item, list);
            listview.setAdapter(adapter);
            AppUtils.setListAnimation(cx, listview, 0);
        }
        // A null click leaves the rows without a listener. Item taps never dismiss the dialog
        // here, so click has to do that itself when a choice should close it.
        if (click != null)
            listview.setOnItemClickListener(click);

        // A tap that reaches fl_bg closes the dialog, giving the list a tap-away exit besides
        // Back.
        fl_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });

        currentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back dismisses on the key-down and is consumed, the same as in
                    // showAutoUpdateDialog.
                    dialog.dismiss();
                    return true;
                } else
                    return false;
            }
        });

        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return currentDialog;
    }

    /**
     * 输入对话框
     *
     * @param cx                上下文
     * @param title             标题
     * @param msg               输入消息
     * @param cancel_listener   取消按钮控件事件
     * @param cancelText        取消按钮文本
     * @param confirm_listener  确认按钮控件事件
     * @param confirmText       确认按钮文本
     */
    public static Dialog showInputDialog(Context cx, String title, String msg,
                                         View.OnClickListener cancel_listener, String cancelText,
                                         View.OnClickListener confirm_listener, String confirmText) {
        // Same structure and button rules as showIsOkDialog, with the input layout. This method
        // reads nothing back from the layout; listeners reach its views through the returned
        // dialog.
        FrameLayout contentView = (FrameLayout) LayoutInflater.from(cx).inflate(R.layout.alert_dialog_input, null);

        if (currentDialog != null && currentDialog.isShowing()
                && currentDialog.getWindow().getDecorView().getParent() != null) {
            currentDialog.dismiss();
        }
        currentDialog = new AlertDialog.Builder(cx).create();
        currentDialog.show();
        Window window = currentDialog.getWindow();
        window.setContentView(contentView);

        TextView dialog_title = (TextView) contentView.findViewById(R.id.dialog_title);
        if (title == null || title.equals("")) {
            dialog_title.setVisibility(View.GONE);
        } else {
            dialog_title.setText(title);
            dialog_title.setVisibility(View.VISIBLE);
        }

        TextView dialog_msg = (TextView) contentView.findViewById(R.id.dialog_msg);
        if (msg == null || msg.equals("")) {
            dialog_msg.setVisibility(View.GONE);
        } else dialog_msg.setText(msg);

        View split = contentView.findViewById(R.id.split);
        Button dialog_ok = (Button) contentView.findViewById(R.id.dialog_ok);
        dialog_ok.setOnClickListener(confirm_listener);
        if (confirm_listener == null) {
            dialog_ok.setVisibility(View.GONE);
            split.setVisibility(View.GONE);
        }
        if (confirmText != null && !confirmText.equals(""))
            dialog_ok.setText(confirmText);

        final Button dialog_cancel = (Button) contentView.findViewById(R.id.dialog_cancel);
        // As in showIsOkDialog, a non-null cancel_listener below replaces this default instead of
        // running alongside it.
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });
        if (cancel_listener != null) {
            dialog_cancel.setOnClickListener(cancel_listener);
        }
        if (cancelText != null && !cancelText.equals(""))
            dialog_cancel.setText(cancelText);

        currentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back triggers whichever listener the cancel button holds, once, on release.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        dialog_cancel.callOnClick();
                    // Both Back events are consumed, so the dialog's own cancel never runs on
                    // Back.
                    return true;
                } else
                    return false;
            }
        });

        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return currentDialog;
    }
}
