// Stand-in for the robot of the app's backend (ApiConfig.ROBOT_URL), which can't be had: turns
// the recognized text into an intent and results as RemoteResultResolver reads them. Music
// control words, songs of the catalog songs.tsv (columns name, singer, type) and a few chat
// rules; every reply is computed from the request, the catalog and the clock.
package standin;

import com.dalteza.yling.constants.ApiConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class Robot {

    static final String[] EXIT = {"退出", "关闭音乐", "关掉音乐", "别放了", "不听了"};
    static final String[] PAUSE = {"暂停", "停止播放", "停一下"};
    static final String[] CONTINUE = {"继续", "接着放", "恢复播放"};
    /** Words asking for music in general. */
    static final String[] MUSIC = {"音乐", "歌", "曲", "放首", "放一首", "来首", "来一首", "听首", "播放",
            "下一首", "换一首", "换首"};
    /** Weaker words, enough when a song or singer of the catalog is named. */
    static final String[] LISTEN = {"听", "放", "唱"};
    static final String[] GREETING = {"你好", "您好", "嗨", "哈喽", "hello", "早上好", "晚上好"};

    private final List<Map<String, String>> songs;
    private final AtomicInteger turn = new AtomicInteger();

    Robot(List<Map<String, String>> songs) {
        this.songs = songs;
    }

    JsonObject reply(JsonObject body) {
        String userId = StandInServer.at(body, "requestData", "userInfo", "userId");
        String question = StandInServer.at(body, "requestData", "content", 0, "data");
        if (userId == null || userId.isEmpty()) {
            return answer("400001", "1000", new JsonObject(), null);
        }
        if (question == null || question.trim().isEmpty()) {
            return answer("400002", "1000", new JsonObject(), null);
        }
        String said = question.replaceAll("[\\p{P}\\p{S}\\s]", "").toLowerCase();
        if (has(said, EXIT)) {
            return answer("20002", "1002", new JsonObject(), text("好的，已关闭音乐"));
        }
        if (has(said, PAUSE)) {
            return answer("20002", "1003", new JsonObject(), text("好的，已暂停"));
        }
        if (has(said, CONTINUE)) {
            return answer("20002", "1004", new JsonObject(), text("好的，继续播放"));
        }
        int song = pickSong(said);
        if (song < 0) {
            return answer("10001", "1000", new JsonObject(), text(chat(said, question.trim())));
        }
        Map<String, String> row = songs.get(song);
        String name = StandInServer.value(row, "name");
        String singer = StandInServer.value(row, "singer");
        String operate = said.contains("单曲循环") ? "1014" : said.contains("单曲播放") ? "1015" : "1000";
        JsonObject reply = answer("20001", operate,
                StandInServer.json("name", name, "singer", singer, "type", StandInServer.value(row, "type")),
                StandInServer.json("type", "voice", "value",
                        StandInServer.json("voice", ApiConfig.BASE_URL + "/music/" + song + ".mp3")));
        reply.getAsJsonArray("results").add(text("为您播放" + singer + "的" + name));
        return reply;
    }

    /** Index of the song asked for, or -1: a named song, else a named singer's, else any. */
    private int pickSong(String said) {
        boolean music = has(said, MUSIC);
        boolean listen = music || has(said, LISTEN);
        List<Integer> bySinger = new ArrayList<Integer>();
        for (int i = 0; i < songs.size(); i++) {
            String name = StandInServer.value(songs.get(i), "name");
            String singer = StandInServer.value(songs.get(i), "singer");
            if (!name.isEmpty() && (said.equals(name) || listen && said.contains(name))) {
                return i;
            }
            if (!singer.isEmpty() && (said.equals(singer) || listen && said.contains(singer))) {
                bySinger.add(i);
            }
        }
        if (!bySinger.isEmpty()) {
            return bySinger.get(Math.floorMod(turn.getAndIncrement(), bySinger.size()));
        }
        return music && !songs.isEmpty() ? Math.floorMod(turn.getAndIncrement(), songs.size()) : -1;
    }

    private static String chat(String said, String question) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        if (has(said, new String[] {"几点", "时间"})) {
            return String.format("现在是%d点%02d分", hour, now.get(Calendar.MINUTE));
        }
        if (has(said, GREETING)) {
            String part = hour < 5 ? "夜深了" : hour < 11 ? "早上好" : hour < 13 ? "中午好" : hour < 18 ? "下午好" : "晚上好";
            return "你好，" + part + "！有什么可以帮您？";
        }
        return "你说的是“" + question + "”，我还在学习呢";
    }

    private static boolean has(String said, String[] words) {
        for (String w : words) {
            if (said.contains(w)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject text(String message) {
        return StandInServer.json("type", "text", "value", StandInServer.json("text", message));
    }

    /** An error (null result) carries no results, so the app asks the user to repeat. */
    private static JsonObject answer(String code, String operate, JsonObject parameter, JsonObject result) {
        JsonObject intent = StandInServer.json("code", code, "operate", operate, "parameter", parameter);
        if (result == null) {
            return StandInServer.json("intent", intent);
        }
        JsonArray results = new JsonArray();
        results.add(result);
        return StandInServer.json("intent", intent, "results", results);
    }
}
