/*
 * Small string checks for text handling: trimming a run of trailing punctuation down to one mark,
 * and testing a string for containment in or equality with the entries of a word list.
 */
package com.dalteza.yling.util.common;

import android.text.TextUtils;

/**
 * 字符串处理类
 */
public class StringUtils {

    /**
     * 语气词集合
     */
    public static String[] interjections = {"啊", "哦", "呀", "呗", "吧", "了", "啦", "嘛", "啰"};

    /**
     * Regex character class made of the same characters that removeTrailingPunctuation tests one
     * by one with contains.
     */
    public static String punctuationPattern = "[，。？！：；“”、 ]";

    /**
     * 将结尾的多个标点符号只保留一个
     */
    public static String removeTrailingPunctuation(String str) {
        // Null and one-character strings come back unchanged.
        if (str == null || str.length() <= 1) return str;

        int lastIndex = str.length() - 1;
        String lastStr = null;
        // Strips marks from the end backwards and remembers the last one removed, which is the
        // first mark of the run; that one is appended back. For example, "好吧？！" drops "！" then "？"
        // and returns "好吧？". The index stops above 0, so the first character always stays.
        while (lastIndex > 0 && "[，。？！：；“”、 ]".contains(String.valueOf(str.charAt(lastIndex)))) {
            lastStr = String.valueOf(str.charAt(lastIndex));
            str = str.substring(0, lastIndex);
            lastIndex--;
        }
        if (lastStr != null) {
            str = str + lastStr;
        }
        return str;
    }

    /**
     * 是否包含数组中任一项
     */
    public static boolean containsAnyOf(String input, String[] words) {
        if (TextUtils.isEmpty(input) || words == null || words.length == 0) {
            return false;
        }

        // An empty entry stops the scan with false, so entries after it are never checked.
        // Otherwise the first entry found inside input returns true.
        for (int i = 0; i < words.length; i++) {
            if (TextUtils.isEmpty(words[i])) {
                return false;
            }

            if (input.contains(words[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * 是否完全匹配数组中任一项
     */
    public static boolean equalsAnyOf(String input, String[] words) {
        if (TextUtils.isEmpty(input) || words == null || words.length == 0) {
            return false;
        }

        for (int i = 0; i < words.length; i++) {
            if (TextUtils.isEmpty(words[i])) {
                return false;
            }

            if (input.equals(words[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns input itself when it equals an entry, else null. Empty input, a null or empty array,
     * or an empty entry before the match also give null.
     */
    public static String findExactMatch(String input, String[] words) {
        if (TextUtils.isEmpty(input) || words == null || words.length == 0) {
            return null;
        }

        for (int i = 0; i < words.length; i++) {
            if (TextUtils.isEmpty(words[i])) {
                return null;
            }

            if (input.equals(words[i])) {
                return input;
            }
        }

        return null;
    }
}
