/*
 * Stand-in for Firebase's RemoteMessage (stubs/, see README): every extra is data, and the extras
 * "title" and "body", when either is there, make the notification.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data = new HashMap<String, String>();

	public RemoteMessage(Bundle extras) {
		for (String key : extras.keySet()) {
			data.put(key, String.valueOf(extras.get(key)));
		}
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		if (!data.containsKey("title") && !data.containsKey("body")) {
			return null;
		}
		return new Notification(data.get("title"), data.get("body"));
	}

	public static class Notification {
		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}
}
