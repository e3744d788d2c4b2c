/*
 * Home page: a scrolling header with a settings icon above a list of help entries taken from
 * MenuItems.HOME_MENU_ITEMS. Tapping an entry stores its position in the static selectedIndex and
 * broadcasts a switch to the list page, which ListFragment reads back. The settings icon
 * broadcasts a switch to the settings page instead. On the first resume while the FIRST_MAP flag
 * is unset, it offers a map download guide if neither of two map app packages is installed.
 * onDestroy closes that guide if it is still showing.
 */
package com.dalteza.yling.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalteza.yling.R;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.constants.MenuItems;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.PreferenceUtils;
import com.dalteza.yling.util.common.DialogUtils;

import java.util.HashMap;

/**
 * 主页面
 */
public class MainFragment extends Fragment
{
    // 系统上下文
    private Context context;

    // 对话框
    private Dialog dialog;

    // 控件
    private ListView helpList;
    /**
     * Kept in a field so the guide can be closed from its own buttons and from onDestroy.
     */
    private ScrollView topScroll;
    private ImageView settingIcon;

    // 适配器
    private HomeAdapter adapter;

    // 最近选中的条目位置
    private static int selectedIndex;

    public static int getSelectedIndex()
    {
        return selectedIndex;
    }

    public static void setSelectedIndex(int selectedIndex)
    {
        MainFragment.selectedIndex = selectedIndex;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        helpList = (ListView) view.findViewById(R.id.lv_help);
        topScroll = (ScrollView) view.findViewById(R.id.sl_top);
        settingIcon = (ImageView) view.findViewById(R.id.iv_setting);

        // 设置滚动条默认位置
        topScroll.smoothScrollTo(0, 0);
        helpList.setFocusable(false);

        // 注入点击监听器
        helpList.setOnItemClickListener(itemClickListener);
        settingIcon.setOnClickListener(settingClickListener);

        adapter = new HomeAdapter();
        helpList.setAdapter(adapter);

        AppUtils.setListAnimation(context, helpList, 1);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // 仅首次进入时检查并弹出地图下载引导
        boolean isFirstMap = (boolean) PreferenceUtils.getPreference(context, PreferenceUtils.FIRST_MAP, false,
                PreferenceUtils.CONFIG_NAME);

        if (!isFirstMap)
        {
            showMapDownloadDialog();
            // The flag is set whether or not the guide appeared, so installing or removing a map
            // app later does not bring it back.
            PreferenceUtils.putPreference(context, PreferenceUtils.FIRST_MAP, true, PreferenceUtils.CONFIG_NAME);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The guide is shown once only, so it is closed here, with its activity, not on pause.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    /**
     * 显示地图下载引导
     */
    private void showMapDownloadDialog()
    {
        boolean isBaiduExist = AppUtils.isPackageInstalled(context, "com.baidu.BaiduMap");
        boolean isAutoNaviExist = AppUtils.isPackageInstalled(context, "com.autonavi.minimap");

        // The guide appears only when both package checks fail; having either app installed
        // suppresses it.
        if (!isBaiduExist && !isAutoNaviExist)
        {
            // 先关闭仍在显示的对话框
            if (dialog != null)
            {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }

            // Each button's listener comes before its label: the first button only dismisses, and
            // the second dismisses and calls openMarket with the first map package.
            dialog = DialogUtils.showIsOkDialog(context, 0, null, "检测到手机无任何地图软件，若使用导航功能, 请先下载百度地图或高德地图",
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The inner listeners read the dialog field when tapped, and by then
                            // it holds the dialog returned by this call.
                            dialog.dismiss();
                        }
                    }, "取消", new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                            AppUtils.openMarket(context, "com.baidu.BaiduMap", null);
                        }
                    }, "确定");

            dialog.show();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // 记录选中位置
            MainFragment.setSelectedIndex(position);

            // 通知主页切换到list界面显示
            AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_SWITCH_FRAGMENT, "list");
        }
    };

    private View.OnClickListener settingClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // 通知主页切换到设置界面显示
            AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_SWITCH_FRAGMENT, "setting");
        }
    };

    private class HomeAdapter extends BaseAdapter
    {
        // 返回条目数量
        @Override
        public int getCount()
        {
            // The row count comes straight from the shared menu table, so adding an entry there
            // adds a row here.
            return MenuItems.HOME_MENU_ITEMS.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            LayoutInflater inflater;

            // Rows are recycled: a view is inflated, and its child views cached in a ViewHolder
            // tag, only when the list has no view to reuse.
            if (convertView == null)
            {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_main_list, null);

                holder = new ViewHolder();

                holder.titleView = (TextView) convertView.findViewById(R.id.tv_auto_title);
                holder.textView = (TextView) convertView.findViewById(R.id.tv_auto_text);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_auto_ico);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> info = MenuItems.HOME_MENU_ITEMS.get(position);

            holder.titleView.setText((String) info.get("title"));
            // "ico" must hold an Integer drawable resource id, which this cast unboxes.
            holder.iconView.setImageResource((int) info.get("ico"));
            // Only the first line of the entry's text is shown here; for example, "Say hi\nMore
            // details" shows "Say hi", while ListFragment shows the whole text.
            String firstLine = ((String) info.get("text")).split("\n")[0];
            holder.textView.setText(firstLine);

            return convertView;
        }
    }

    /**
     * Caches a row's three child views so that recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        TextView titleView;
        TextView textView;
        ImageView iconView;
    }
}
