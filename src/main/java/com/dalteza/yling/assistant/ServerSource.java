/*
 * Voice event whose source is always reported as "SERVER".
 */
package com.dalteza.yling.assistant;

/**
 * <p>
 * 来源于服务端
 */
public class ServerSource implements VoiceEvent {
	
	private String source = "SERVER";

	@Override
	public String getEvent() {
		return source;
	}

}
