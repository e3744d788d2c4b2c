/*
 * Maps recognized text and the current intent to a VoiceEvent by trying regexes in a fixed order.
 * The order is: play mode regardless of intent, redial words only under PHONE_CALL_REG, calls, a
 * list index only under NAVIGATION_REG, then navigation. Anything else becomes ServerSource. Text
 * that fits two patterns gets the earlier event.
 */
package com.dalteza.yling.assistant;

import com.dalteza.yling.util.common.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceCommandParser {
    public static final String[] repeatKeywords = new String[]{"重播", "重拔", "重新拨打", "重新呼叫"};  // 重新呼叫上一次

    public static final String[] driveKeywords = new String[]{"开车", "打车", "驾车", "坐车", "乘车"};
    public static final String[] walkKeywords = new String[]{"走路", "步行", "走着"};
    public static final String[] rideKeywords = new String[]{"骑车", "骑行", "骑单车", "骑自行车"};

    public static final String[] nearbyKeywords = new String[]{"附近", "周围", "周边"};
    public static final String[] nearestKeywords = new String[]{"最近"};

    public static final String[] playModeKeywords = new String[]{"单曲播放", "单曲循环", "随机播放"}; // 设置音乐播放模式


    public static VoiceEvent parse(String intent, String content) {
        // Group 8 holds the target after a dial word, and group 11 holds the target in the 给…打电话
        // form.
        Pattern callPattern = Pattern.compile("^(.{0,5})((((给|帮)我)?(拨打|打给|拨打|打电话|拨号|呼叫)(给)?(.{1,11}))|((给)(.{1,11})(打电话)))$");
        Pattern navigationPattern = Pattern.compile("^(.{0,5})((导航|带我)(开车|打车|驾车|坐车|乘车|走路|走着|步行|骑车|骑单车|骑自行车|骑行)|(导航|带我)|(开车|打车|驾车|坐车|乘车|走路|走着|步行|骑车|骑单车|骑自行车|骑行))(到|去|回)((附近|周围|周边|最近)(的)?)?(.{1,10})$");
        Pattern indexPattern = Pattern.compile("^(那)?(我)?(就)?(选)?第([1-9]\\d*)个(.{1,3})?$");
        Pattern playModePattern = Pattern.compile("^(((.{1,3}?(你好)?(.{1,5})?)?(帮我|麻烦))?(设|调|换)(置)?成)?(单曲(播放|循环)|随机播放)(吗|可以不|不)?$") ;

        Matcher callMatcher = callPattern.matcher(content);
        Matcher navigationMatcher = navigationPattern.matcher(content);
        Matcher indexMatcher = indexPattern.matcher(content);
        Matcher playModeMatcher = playModePattern.matcher(content);

        boolean isPlayMode = playModeMatcher.find();  // 不用考虑intent
        if (isPlayMode) {
            // Group 9 is the mode phrase: 单曲播放 maps to 0, 单曲循环 to 1, and anything else, including
            // 随机播放, stays 2.
            String mode = StringUtils.findExactMatch(playModeMatcher.group(9),playModeKeywords);
            int result = 2 ;
            if(playModeKeywords[0].equals(mode)) {
                result = 0 ;
            }else if(playModeKeywords[1].equals(mode)) {
                result = 1 ;
            }

            return new MediaOperateEvent(result);
        }

        boolean isCallRegIntent = "PHONE_CALL_REG".equals(intent);
        if (isCallRegIntent && StringUtils.equalsAnyOf(content, repeatKeywords)) {  // 重新呼叫上一次
            return new PhoneCallEvent(null , null);
        }

        if (callMatcher.find()) {
            String num0 = callMatcher.group(8), num1 = callMatcher.group(11);
            String num = num0 == null ? num1 : num0;
            if (num != null) {   // 打电话
                // Three to thirteen digits count as a number, anything else as a contact name;
                // e.g. 拨打12345 yields number 12345.
                if(num.matches("^\\d{3,13}$")) {
                    return new PhoneCallEvent(null , num);
                }else {
                    return new PhoneCallEvent(num , null);
                }
            }
        }

        boolean isNavigationRegIntent = "NAVIGATION_REG".equals(intent);
        // Index text is honoured only under a navigation intent, e.g. 选第3个 gives index 3.
        if (isNavigationRegIntent && indexMatcher.find()) {
            String intStr = indexMatcher.group(5);
            int result = intStr != null ? Integer.valueOf(intStr) : 1;
            return new NavigationEvent(result);
        }

        if (navigationMatcher.find()) {  // 导航
            // The travel word sits in group 4 after 导航 or 带我, or in group 6 when it stands alone.
            String drive = navigationMatcher.group(4) != null ? navigationMatcher.group(4) : navigationMatcher.group(6);
            String neaby = navigationMatcher.group(9);
            String destination = navigationMatcher.group(11);

            // Way and type default to 0; e.g. 带我走路去附近的超市 gives way 1, type 1 and destination 超市.
            int way = 0;   // 0：开车   1：行走  2：骑行
            if (StringUtils.containsAnyOf(drive, walkKeywords)) {
                way = 1;
            } else if (StringUtils.containsAnyOf(drive, rideKeywords)) {
                way = 2;
            }

            int type = 0;   // 0：普通搜索   1：附近  2：最近
            if (StringUtils.containsAnyOf(neaby, nearbyKeywords)) {
                type = 1;
            } else if (StringUtils.containsAnyOf(neaby, nearestKeywords)) {
                type = 2;
            }

            return new NavigationEvent(type, way, destination);
        }

        // Text that no pattern claims falls back to a ServerSource event.
        return new ServerSource();
    }
}
