package com.dalteza.yling.constants;

/**
 * 导航软件与发音人的名称。
 */
public class VoiceConfig {

    /** 0 百度地图，1 高德地图 */
    public static final String[] MAP_NAMES = {"百度地图", "高德地图"};

    /** 合成引擎的发音人 */
    public static final String[] VOICE_CODES = {"xiaoyan", "xiaoyu", "vixy", "vixq", "vixf",
            "vixm", "vixl", "vixr", "vixyun", "vixk"};

    /** 与VOICE_CODES一一对应的显示名称 */
    public static final String[] VOICE_DISPLAY_NAMES = {"小燕（青年女声）", "小宇（青年男声）", "小研（知性女声）",
            "小琪（亲切女声）", "小峰（沉稳男声）", "小梅（粤语女声）", "小莉（台湾女声）", "小蓉（四川话女声）",
            "小芸（东北话女声）", "小坤（河南话男声）"};
}
