/*
 * Shows the full text of one help entry picked on the home page. onCreateView copies the index
 * stored in MainFragment's static selectedIndex, so the index must be recorded before this view is
 * created. onResume then fills the title and body from MenuItems.HOME_MENU_ITEMS at that index and
 * animates the body. Swiping right over the scroll area or tapping the title bar goes back.
 */
package com.dalteza.yling.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalteza.yling.R;
import com.dalteza.yling.constants.MenuItems;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 帮助界面
 */
public class ListFragment extends BaseFragment
{
    // 上下文
    private Context context;

    // 控件
    private TextView titleText;
    private TextView helpText;
    private ScrollView helpScroll;
    private RelativeLayout titleLayout;

    // 选中的帮助条目位置
    private int helpIndex;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.helpIndex = MainFragment.getSelectedIndex();
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        titleText = (TextView) view.findViewById(R.id.tv_back);
        titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);
        helpText = (TextView) view.findViewById(R.id.tv_help);
        helpScroll = (ScrollView) view.findViewById(R.id.sl_help);

        // 需要指定滚动条位置
        helpScroll.smoothScrollTo(0, 0);

        // 处理滑动返回手势
        helpScroll.setOnTouchListener(new TouchListener());

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The index must fall within HOME_MENU_ITEMS, and each entry supplies "title" and "text"
        // strings.
        HashMap<String, Object> item = MenuItems.HOME_MENU_ITEMS.get(helpIndex);
        titleText.setText((String) item.get("title"));
        helpText.setText((String) item.get("text"));

        // 加载动画
        helpText.startAnimation(AnimationUtils.loadAnimation(context, R.animator.textview_animation));

        // 标题栏点击返回
        titleLayout.setOnClickListener(backClickListener);
    }

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {

        }
    };

    private View.OnClickListener timePickerClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // 显示初始时间为当前时间的选择器
            final Calendar calendar = Calendar.getInstance();

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // The picker opens one minute ahead of now, for example at 14:06 when the clock reads
            // 14:05. It uses 12-hour mode because the last argument is false.
            int minute = calendar.get(Calendar.MINUTE) + 1;

            TimePickerDialog dialog = new TimePickerDialog(context, TimePickerDialog.THEME_DEVICE_DEFAULT_DARK,
                    timeSetListener, hour, minute, false);

            dialog.show();
        }
    };

    private View.OnClickListener placeholderListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

        }
    };
}
