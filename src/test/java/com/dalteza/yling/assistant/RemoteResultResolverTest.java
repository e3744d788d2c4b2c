/*
 * Feeds hand-built server replies to VoiceService.handleServerSuccess and records what follows:
 * music-player broadcasts and spoken lines. reply() builds the JSON from an intent code, an
 * operate code, an optional parameter object and result objects, then idles the app. It lists each
 * ACTION_MUSIC_PLAYER broadcast as its type and extras, followed by every line said during that
 * reply. Broadcasts are cleared and the spoken count noted first, so each call sees only its own
 * effects.
 */
package com.dalteza.yling.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.dalteza.yling.AppHost;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.service.VoiceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server reply's codes and operates, as VoiceService hands them to RemoteResultResolver. */
@RunWith(RobolectricTestRunner.class)
public class RemoteResultResolverTest {
    private static final String REPEAT = "亲爱的，我没听清楚您在说什么，可以再说一遍吗?";
    private static final String TEXT = "{\"type\":\"text\",\"value\":{\"text\":\"好的\"}}";
    private static final String VOICE = "{\"type\":\"voice\",\"value\":{\"voice\":\"http://x/1.mp3\"}}";
    /**
     * Parameter for the play commands: a name, a singer and a type field.
     */
    private static final String SONG = "{\"name\":\"晴天\",\"singer\":\"周杰伦\",\"type\":\"流行\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private VoiceService service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        service = Robolectric.buildService(VoiceService.class).create().get();
    }

    /** What is said and broadcast to the player ("type" and its extras) for one reply. */
    private List<String> reply(String code, String operate, String parameter, String... results) {
        shadowOf(app).clearBroadcastIntents();
        int said = AppHost.spoken().size();
        // For example, reply("20001", "1014", SONG, VOICE, TEXT) sends
        // {"intent":{"code":"20001","operate":"1014","parameter":SONG},"results":[VOICE,TEXT]}; a
        // null parameter or no results leaves that key out.
        service.handleServerSuccess("{\"intent\":{\"code\":\"" + code + "\",\"operate\":\"" + operate + "\""
                + (parameter == null ? "" : ",\"parameter\":" + parameter) + "}"
                + (results.length == 0 ? "" : ",\"results\":[" + String.join(",", results) + "]") + "}");
        AppHost.idle();
        List<String> seen = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (BroadcastActions.ACTION_MUSIC_PLAYER.equals(i.getAction())) {
                // A play broadcast reads 'type name - artist url', and a mode broadcast adds its
                // playMode; -1 would show a missing mode.
                seen.add(i.getStringExtra("type") + (i.hasExtra("url") ? " " + i.getStringExtra("name") + " - "
                        + i.getStringExtra("artist") + " " + i.getStringExtra("url") : "")
                        + (i.hasExtra("playMode") ? " " + i.getIntExtra("playMode", -1) : ""));
            }
        }
        for (String s : AppHost.spoken().subList(said, AppHost.spoken().size())) {
            seen.add("says " + s);
        }
        return seen;
    }

    @Test
    public void textAndErrorCodesSpeakTheFirstResultOrTheRepeatPrompt() {
        // Codes 10001 and 400001 speak the first text result; with no results, or a single "" that
        // makes an empty results array, the repeat prompt is said; 30001 does nothing.
        assertEquals(Arrays.asList("says 好的"), reply("10001", "1000", "{}", TEXT));
        assertEquals(Arrays.asList("says 好的"), reply("400001", "1000", "{}", TEXT));
        assertEquals(Arrays.asList("says " + REPEAT), reply("400001", "1000", "{}"));
        assertEquals(Arrays.asList("says " + REPEAT), reply("10001", "1000", "{}", ""));
        assertEquals(Arrays.asList(), reply("30001", "1000", "{}", TEXT));
    }

    @Test
    public void controlOperatesClosePauseAndContinueTheMusicSilently() {
        // Under code 20002, operates 1002, 1003 and 1004 send close, pause and continue and say
        // nothing, even with a text result present.
        assertEquals(Arrays.asList("music_close"), reply("20002", "1002", null, TEXT));
        assertEquals(Arrays.asList("music_pause"), reply("20002", "1003", null, TEXT));
        assertEquals(Arrays.asList("music_continue"), reply("20002", "1004", null, TEXT));
    }

    @Test
    public void playCommandsPlayTheUrlInTheOperatesModeOrAskToRepeat() {
        // Operate 1014 plays in mode 1, 1015 in mode 0 and any other operate in mode 2; the url
        // comes from the voice result, and a text result after it is still spoken. Under 20002 the
        // artist is taken from the parameter's type field instead of singer, and with no parameter
        // the name is null and the artist 未知.
        assertEquals(Arrays.asList("music_play_url 晴天 - 周杰伦 http://x/1.mp3", "music_play_mode 1", "says 好的"),
                reply("20001", "1014", SONG, VOICE, TEXT));
        assertEquals(Arrays.asList("music_play_url 晴天 - 流行 http://x/1.mp3", "music_play_mode 0"),
                reply("20002", "1015", SONG, VOICE));
        assertEquals(Arrays.asList("music_play_url 晴天 - 周杰伦 http://x/1.mp3", "music_play_mode 2"),
                reply("20001", "1000", SONG, VOICE));
        // Without a voice result nothing plays and the repeat prompt is said.
        assertEquals(Arrays.asList("says " + REPEAT), reply("20001", "1000", SONG, TEXT));
        assertEquals(Arrays.asList("says " + REPEAT), reply("20001", "1000", SONG));
        assertEquals(Arrays.asList("music_play_url null - 未知 http://x/1.mp3", "music_play_mode 2"),
                reply("20001", "1000", null, VOICE));
    }
}
