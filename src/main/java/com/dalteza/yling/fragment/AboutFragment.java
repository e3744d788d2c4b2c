/*
 * Shows the About page: the installed version, whether an update is available, and an exit action.
 * onAttach keeps the activity as the context. onCreateView binds the views and wires taps, plus
 * the swipe-back touch handling inherited from BaseFragment. onResume refreshes the version label
 * and runs an update check each time the page comes back. Tapping the update row starts a second
 * check whose result goes to AppUpdateChecker, while the exit row asks for confirmation before
 * ending the process.
 */
package com.dalteza.yling.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.dalteza.yling.MyApplication;
import com.dalteza.yling.R;
import com.dalteza.yling.activity.AppUpdateChecker;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.common.DialogUtils;

public class AboutFragment extends BaseFragment
{
    /**
     * Set in onAttach and used by onResume and the listeners, so all of them need the fragment to
     * be attached first.
     */
    private Context context;

    private TextView backText;
    private TextView versionText;
    private TextView oldVersionText;
    private TextView exitText;

    private RelativeLayout titleLayout;
    private RelativeLayout newVersionLayout;

    private LinearLayout aboutLayout;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        versionText = (TextView) view.findViewById(R.id.tv_version);
        exitText = (TextView) view.findViewById(R.id.tv_exit);
        oldVersionText = (TextView) view.findViewById(R.id.tv_old);
        backText = (TextView) view.findViewById(R.id.tv_back);

        titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);
        newVersionLayout = (RelativeLayout) view.findViewById(R.id.rl_new);
        aboutLayout = (LinearLayout) view.findViewById(R.id.ll_about);

        backText.setText("关于YLing");
        // The title bar works as a back button through BaseFragment's listener, which calls the
        // activity's onBackPressed.
        titleLayout.setOnClickListener(backClickListener);
        newVersionLayout.setOnClickListener(updateClickListener);
        exitText.setOnClickListener(exitClickListener);
        // These touch listeners feed the fling detector, so a rightward swipe that starts on a
        // button also goes back.
        newVersionLayout.setOnTouchListener(new TouchListener());
        exitText.setOnTouchListener(new TouchListener());

        // 防止穿透
        aboutLayout.setOnTouchListener(new TouchListener());
        aboutLayout.setFocusable(true);
        aboutLayout.setClickable(true);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // 版本信息
        String version = AppUtils.getVersion(context, 0);

        // An empty version string hides the label instead of showing the name with no number after
        // it.
        if (!version.isEmpty())
        {
            versionText.setText("YLing " + version);
        }
        else
        {
            versionText.setVisibility(View.GONE);
        }

        // 检测版本更新
        BDAutoUpdateSDK.cpUpdateCheck(context, new CPCheckUpdateCallback()
        {
            @Override
            public void onCheckUpdateCallback(AppUpdateInfo appInfo, AppUpdateInfoForInstall infoForInstall)
            {
                // A null AppUpdateInfo means the check found nothing newer; any other value
                // switches the label to the upgrade text.
                oldVersionText.setText(appInfo == null ? "已是最新版本" : "可以升级了");
            }
        });
    }

    private View.OnClickListener updateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The check in onResume only updates the label, but this one hands its result to
            // AppUpdateChecker.
            BDAutoUpdateSDK.cpUpdateCheck(context, new AppUpdateChecker());
        }
    };

    private View.OnClickListener exitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each button's listener comes before its label, the same order MainFragment uses. The
            // first button gets a null listener, and the second gets the listener that quits.
            DialogUtils.showIsOkDialog(context, 0, null, "不和小依玩了吗？", null, "玩会儿",
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // 结束activity并退出进程
                            MyApplication.currentActivity.finish();
                            // The activity recorded in MyApplication.currentActivity is finished
                            // first; System.exit(0) then ends the whole process, not just this
                            // screen.
                            System.exit(0);
                        }
                    }, "不玩了");
        }
    };
}
