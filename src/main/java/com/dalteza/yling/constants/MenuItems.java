/*
 * Fills two static lists at class load, in the order of the add calls. Each entry is a new map
 * with the keys title, text and ico. Only the list references are final; the lists and maps
 * themselves can still be changed by callers.
 */
package com.dalteza.yling.constants;

import com.dalteza.yling.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 主页帮助列表与设置列表的条目（title、text、ico）。
 */
public class MenuItems {

    /** 主页帮助：text 每行一句示例，主页只显示第一行 */
    public static final List<HashMap<String, Object>> HOME_MENU_ITEMS = new ArrayList<HashMap<String, Object>>();

    /** 设置页：顺序与SettingFragment的switch一致 */
    public static final List<HashMap<String, Object>> SETTING_ITEMS = new ArrayList<HashMap<String, Object>>();

    static {
        // Example lines inside text are separated by \n; the call entry holds three examples.
        add(HOME_MENU_ITEMS, "打电话", "给10086打电话\n打电话给张三\n重播", R.drawable.menu_call);
        add(HOME_MENU_ITEMS, "导航", "导航去故宫博物院\n带我走路去附近的肯德基\n导航回家\n第2个", R.drawable.menu_navigation);
        add(HOME_MENU_ITEMS, "听音乐", "我想听周杰伦的歌\n暂停\n继续播放\n退出音乐", R.drawable.menu_music);
        add(HOME_MENU_ITEMS, "播放模式", "单曲循环\n单曲播放\n随机播放", R.drawable.menu_play_mode);
        add(HOME_MENU_ITEMS, "聊天", "你好\n现在几点了", R.drawable.menu_chat);

        add(SETTING_ITEMS, "语音唤醒", "说出唤醒词即可开始对话", R.drawable.setting_awaken);
        // An empty text leaves nothing under this title.
        add(SETTING_ITEMS, "选择人声", "", R.drawable.setting_voice);
        add(SETTING_ITEMS, "导航设置", "导航软件、常用地址等", R.drawable.setting_navi);
        add(SETTING_ITEMS, "权限设置", "打开系统的应用权限页面", R.drawable.setting_permission);
        add(SETTING_ITEMS, "关于", "版本与更新", R.drawable.setting_about);
    }

    /**
     * ico is stored as a boxed Integer resource id, so readers must cast the Object back to
     * Integer.
     */
    private static void add(List<HashMap<String, Object>> items, String title, String text, int ico) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("title", title);
        item.put("text", text);
        item.put("ico", ico);
        items.add(item);
    }
}
