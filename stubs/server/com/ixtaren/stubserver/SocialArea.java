package com.ixtaren.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The social servers: Facebook Graph (under /graph/), Twitter's REST API 1.1 (under
 * /twitter/1.1/), YouTube and Foursquare, and the backend's social settings.
 */
public class SocialArea
{
	/** Every post made to a Graph feed: its form parameters. */
	public static final List<Map<String, String>> FEED_POSTS = Collections.synchronizedList(new ArrayList<>());
	/** Every status posted to Twitter, in order. */
	public static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<>());

	static void register(StubServer server)
	{
		server.route("/graph/me/feed", (ex, params) -> {
			FEED_POSTS.add(params);
			StubServer.send(ex, 200, "application/json", new JSONObject().put("id", "1_" + FEED_POSTS.size()).toString());
		});
		server.route("/twitter/1.1/statuses/update.json", (ex, params) -> {
			String status = params.get("status");
			synchronized (STATUSES)
			{
				if (STATUSES.contains(status))
				{
					StubServer.send(ex, 403, "application/json",
							"{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
					return;
				}
				STATUSES.add(status);
			}
			StubServer.send(ex, 200, "application/json", tweet(STATUSES.size(), status, "GroceryCoApp").toString());
		});
	}

	/** A tweet as Twitter's API gives it. */
	static JSONObject tweet(long id, String text, String screenName) throws Exception
	{
		String now = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
		JSONObject user = new JSONObject().put("id", 1).put("name", screenName).put("screen_name", screenName)
				.put("created_at", now).put("profile_image_url", "");
		return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
				.put("created_at", now).put("source", "web").put("user", user);
	}
}
