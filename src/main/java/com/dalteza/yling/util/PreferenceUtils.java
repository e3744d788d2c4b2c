/*
 * Reads and writes single values in a named SharedPreferences file in private mode. The runtime
 * type of the default value, or of the value being saved, picks the typed getter or setter:
 * Integer, then Boolean, otherwise String.
 */
package com.dalteza.yling.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写工具类。
 */
public class PreferenceUtils {

    /** 配置文件 */
    public static final String CONFIG_NAME = "config";
    /** 聊天记录文件 */
    public static final String VOICE_CHAT = "voice_chat";

    public static final String MUSIC_PLAY_MODE = "music_play_mode";
    public static final String USER_ID = "user_id";
    public static final String AWAKEN = "awaken";
    public static final String FIRST_MAP = "first_map";
    public static final String NAVIGATION_APP = "navigation_app";
    public static final String SPEAK_PEOPLE = "speak_people";
    public static final String AUTO = "auto";
    public static final String FIRST_SETTINGS = "first_settings";
    public static final String PLAY_STORY = "play_story";

    /**
     * 读取与默认值同类型（Integer、Boolean、String）的值，未保存时返回默认值。
     */
    public static Object getPreference(Context context, String key, Object defaultValue, String fileName) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // A default of 0 reads with getInt. A String or null default falls through to getString,
        // so a null default returns null when the key is missing. SharedPreferences throws
        // ClassCastException when the stored type differs from the one requested.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }

    /**
     * 按值的类型保存。
     */
    public static void putPreference(Context context, String key, Object value, String fileName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        // Any type other than Integer or Boolean is cast to String. A Long, for example, throws
        // ClassCastException. A null value reaches putString, which SharedPreferences treats as
        // removing the key.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }
}
