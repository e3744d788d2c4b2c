/*
 * Checks VoiceCommandParser.parse, which turns recognized text and the previous intent into an
 * event: a call, a navigation, a media mode, or a ServerSource for anything else. call() and
 * navi() flatten the events to short strings for comparison. Follow-ups depend on the previous
 * intent: redial works only after PHONE_CALL_REG, and picking the Nth place only after
 * NAVIGATION_REG.
 */
package com.dalteza.yling.assistant;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandParserTest {

    private static String call(String intent, String text) {
        PhoneCallEvent e = (PhoneCallEvent) VoiceCommandParser.parse(intent, text);
        return e.getName() + "/" + e.getNumber();
    }

    private static String navi(String intent, String text) {
        NavigationEvent e = (NavigationEvent) VoiceCommandParser.parse(intent, text);
        // A selection prints as '#' and its index, otherwise as type/way/destination: '0/1/天安门' is
        // a plain search, walking.
        return e.getSelectNavigation() ? "#" + e.getIndex() : e.getType() + "/" + e.getWay() + "/" + e.getDestination();
    }

    @Test
    public void callsByNumberOrNameAndRedialOnlyAfterACall() {
        assertEquals("null/10086", call(null, "给10086打电话"));
        assertEquals("张三/null", call(null, "打电话给张三"));
        assertEquals("null/null", call("PHONE_CALL_REG", "重播"));
        assertTrue(VoiceCommandParser.parse("NAVIGATION_REG", "重播") instanceof ServerSource);
    }

    @Test
    public void navigationWayTypeAndSelectionOnlyAfterANavigation() {
        assertEquals("0/0/天安门", navi(null, "导航去天安门"));
        assertEquals("0/1/天安门", navi(null, "导航走路去天安门"));
        // Words before the command are skipped.
        assertEquals("0/1/天安门", navi(null, "你好请帮我导航走路去天安门"));
        // 附近 gives type 1, 最近 type 2, and riding gives way 2.
        assertEquals("1/2/加油站", navi(null, "骑车去附近的加油站"));
        assertEquals("2/0/医院", navi("PHONE_CALL_REG", "带我去最近的医院"));
        assertEquals("#3", navi("NAVIGATION_REG", "那就选第3个吧"));
        assertTrue(VoiceCommandParser.parse("PHONE_CALL_REG", "第3个") instanceof ServerSource);
    }

    @Test
    public void playModeUnderAnyIntentElseServer() {
        String[] modes = {"单曲播放", "单曲循环", "随机播放"};
        for (int i = 0; i < 3; i++) {
            assertEquals(i, ((MediaOperateEvent) VoiceCommandParser.parse("NAVIGATION_REG", modes[i])).getMode());
        }
        // Mode words are found inside longer text, with no previous intent too.
        assertEquals(1, ((MediaOperateEvent) VoiceCommandParser.parse(null, "帮我设置成单曲循环")).getMode());
        VoiceEvent other = VoiceCommandParser.parse(null, "今天天气怎么样");
        assertEquals("SERVER", other.getEvent());
    }
}
