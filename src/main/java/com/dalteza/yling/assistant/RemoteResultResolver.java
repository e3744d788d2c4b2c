/*
 * Turns a JSON reply from the remote voice server into spoken replies through VoiceService and
 * music-player broadcasts. parseSuccessResponse parses the text, reads intent.code and routes
 * error and text codes to parseTextResult, with errors going through handleErrorResult, and play
 * codes to parseCommandResult; unknown codes do nothing. The command path first handles fixed
 * player operations. Otherwise it gathers track details from intent.parameter and a URL and text
 * from results before broadcasting.
 */
package com.dalteza.yling.assistant;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.service.VoiceService;

public class RemoteResultResolver {
	
	private Context context;
	private VoiceService voiceService;
	
	private static Gson gson = new Gson();
	
	public RemoteResultResolver(Context context) {
		this.context = context;
		// The context must itself be the VoiceService, otherwise this cast throws
		// ClassCastException.
		this.voiceService = (VoiceService) context;
	}
	
	public void onResultIgnored(String error){
	}
	
	private void handleErrorResult(JsonArray results){
		Log.i("RemoteResultResolver", "parserErrorResult");
		// Error codes are spoken exactly like text replies, falling back to the repeat request
		// when results are empty.
		parseTextResult(results);
	}
	
	/**
	 * Speaks value.text of the first result element. With null or empty results, a fixed request to
	 * repeat is spoken instead.
	 */
	public void parseTextResult(JsonArray results){
		Log.i("RemoteResultResolver", "parserText");
		String message = "亲爱的，我没听清楚您在说什么，可以再说一遍吗?";
		if (results != null && results.size() > 0) {
			// The first element must be an object with a string type and a value object holding
			// text, or the getters below throw.
			JsonObject result = (JsonObject) results.get(0);
			JsonObject value = result.getAsJsonObject("value");
			JsonElement typeEle = result.get("type");
			String type = typeEle.getAsString();
			JsonElement textEle = value.get("text");
			message = textEle.getAsString();
		}
		voiceService.speakReply(message);
	}
	
	/**
	 * @param intent
	 * @param results
	 * 
	 */
	public void parseCommandResult(JsonObject intent, JsonArray results){
		// A null intent only gets the repeat request spoken, and no broadcast is sent.
		if (intent == null) {
			String message = "亲爱的，我没听清楚您在说什么，可以再说一遍吗?";
			voiceService.speakReply(message);
			return;
		}
		JsonElement codeElement = intent.get("code");
		JsonElement operateEle = intent.get("operate");
		String code = codeElement.getAsString();
		
		String operate = operateEle.getAsString();
		// Operate values 1002, 1003 and 1004 close, pause or resume the player and ignore
		// parameter and results.
		if ("1002".equals(operate)) {
			/**
			 * 退出
			 */
			Intent mIntent = new Intent(BroadcastActions.ACTION_MUSIC_PLAYER);
			mIntent.putExtra("type", "music_close");
			voiceService.sendBroadcast(mIntent);
		} else if ("1003".equals(operate)) {
			/**
			 * 音乐暂停
			 */
			Intent mIntent = new Intent(BroadcastActions.ACTION_MUSIC_PLAYER);
			mIntent.putExtra("type", "music_pause");
			voiceService.sendBroadcast(mIntent);
		} else if ("1004".equals(operate)) {
			/**
			 * 音乐播放
			 */
			Intent mIntent = new Intent(BroadcastActions.ACTION_MUSIC_PLAYER);
			mIntent.putExtra("type", "music_continue");
			voiceService.sendBroadcast(mIntent);
		} else {
			// 其他操作，先获取parameter参数
			JsonElement parameter = intent.get("parameter");
			JsonObject pObject = new JsonObject();
			// pObject stays empty when parameter is missing or is not a JSON object.
			if (parameter instanceof JsonObject) {
				pObject = (JsonObject) parameter;
			}
			// These defaults are used when the parameter lacks singer or type; a missing name
			// stays null and is still put into the play intent.
			String artist = "未知";
			String name = null;
			String eleType = "未知";
			
			if (pObject.has("singer")) {
				JsonElement singerEle = pObject.get("singer");
				artist = singerEle.getAsString();
			}
			
			if (pObject.has("type")) {
				JsonElement typeEle = pObject.get("type");
				eleType = typeEle.getAsString();
			}
			
			// 名称
			if (pObject.has("name")) {
				JsonElement nameEle = pObject.get("name");
				name = nameEle.getAsString();
			}
			
			String voiceUrl = null;
			String replyMessage = null;

			// When several elements share a type, the last one wins. Missing results hold neither.
			if (results == null) {
				results = new JsonArray();
			}
			for (JsonElement jsonElement : results) {
				// Each element must be an object with type and value, as in parseTextResult; types
				// other than text and voice are skipped.
				JsonObject jObject = (JsonObject) jsonElement;
				JsonElement typeEle = jObject.get("type");
				String type = typeEle.getAsString();
				JsonObject value = jObject.getAsJsonObject("value");
				if ("text".equals(type)) {
					JsonElement text = value.get("text");
					replyMessage = text.getAsString();
				} else if ("voice".equals(type)) {
					JsonElement voiceUrlEle = value.get("voice");
					voiceUrl = voiceUrlEle.getAsString();
				}
			}
			if (!TextUtils.isEmpty(voiceUrl)) {
				Intent mIntent = new Intent(BroadcastActions.ACTION_MUSIC_PLAYER);
				mIntent.putExtra("type", "music_play_url");
				// For code 20001 the artist extra is the singer; for other codes it is the
				// parameter's type, so parameter {"type":"story"} under code 20002 sends artist
				// "story".
				if ("20001".equals(code)) {
					mIntent.putExtra("artist", artist);
				} else {
					mIntent.putExtra("artist", eleType);
				}
				mIntent.putExtra("name", name);
				mIntent.putExtra("url", voiceUrl);

				voiceService.sendBroadcast(mIntent);
				
				// The mode is sent after the play-url broadcast: operate 1015 gives 0, 1014 gives
				// 1, and any other operate gives 2.
				int playMode = 2;
				if ("1015".equals(operate)) {
					playMode = 0;
				} else if ("1014".equals(operate)) {
					playMode = 1;
				}
				Intent modeIntent = new Intent(BroadcastActions.ACTION_MUSIC_PLAYER);
				modeIntent.putExtra("type", "music_play_mode");
				modeIntent.putExtra("playMode", playMode);
				voiceService.sendBroadcast(modeIntent);
				
				if (!TextUtils.isEmpty(replyMessage)) {
					voiceService.speakReply(replyMessage);
				}
			} else {
				// Without a voice URL, any text found in results is dropped and the repeat request
				// is spoken instead.
				replyMessage = "亲爱的，我没听清楚您在说什么，可以再说一遍吗?";
				voiceService.speakReply(replyMessage);
			}
		}
	}
	
	public void parseSuccessResponse(String result) {
		Log.i("RemoteResultResolver", "parserSuccessResponse: "+result);
		// Null or empty input is ignored without speaking anything.
		if (TextUtils.isEmpty(result)) {
			return;
		}
		JsonParser parser = new JsonParser();
		JsonElement element = parser.parse(result);
		JsonObject jsonObject = element.getAsJsonObject();
		JsonObject intent = jsonObject.getAsJsonObject("intent");
		
		JsonElement resultsEle = jsonObject.get("results");
		
		JsonArray results = null;
		// results stays null when the key is missing or is not an array; both downstream parsers
		// accept null.
		if (resultsEle instanceof JsonArray) {
			results = (JsonArray) resultsEle;
		}
		
		JsonElement codeElement = intent.get("code");
		String code = codeElement.getAsString();
		
		switch (code) {
		case "400001":
		case "400002":
		case "400003":
			/** 错误结果 */
			handleErrorResult(results);
			break;
		case "10001":
		case "20003":
		case "20004":
		case "20005":
		case "20007":
			/** 文本回复 */
			parseTextResult(results);
			break;
		case "20001":
		case "20002":
			/** 播放指令 */
			parseCommandResult(intent, results);
			break;
		default:
			break;
		}
		
	}
}
