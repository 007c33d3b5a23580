// Part of the replacement server (StubServer): stands for the Facebook Graph, Twitter, YouTube and
// Foursquare servers' answers, and the app's backend's social settings.
package com.ixtaren.stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

/**
 * The social servers: Facebook Graph (under /graph/), Twitter's REST API 1.1 (under
 * /twitter/1.1/), YouTube and Foursquare, and the backend's social settings. Data: social.xml
 * (backend), facebook.xml, twitter.xml, youtube.xml and foursquare.xml.
 */
public class SocialArea
{
	/** Every post made to a Graph feed: its form parameters. */
	public static final List<Map<String, String>> FEED_POSTS = Collections.synchronizedList(new ArrayList<>());
	/** Every status posted to Twitter, in order. */
	public static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<>());
	/** The ids of the tweets retweeted, in order. */
	public static final List<String> RETWEETS = Collections.synchronizedList(new ArrayList<>());
	/** The venue ids of every Foursquare check-in, in order. */
	public static final List<String> CHECKINS = Collections.synchronizedList(new ArrayList<>());
	/** The Foursquare user tokens the login page has given. */
	static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<>());

	private static final String ATOM = "http://www.w3.org/2005/Atom", MEDIA = "http://search.yahoo.com/mrss/",
			YT = "http://gdata.youtube.com/schemas/2007";

	static void register(StubServer server)
	{
		// Any post is recorded and answered without an access token, whereas the Graph API refuses
		// to publish without a valid one; the id is "1_" plus the count of posts so far, e.g.
		// "1_3" for the third.
		server.route("/graph/me/feed", (ex, params) -> {
			FEED_POSTS.add(params);
			StubServer.send(ex, 200, "application/json", new JSONObject().put("id", "1_" + FEED_POSTS.size()).toString());
		});
		// Any HTTP method is taken and no OAuth signature is checked, whereas Twitter posts a
		// status only on an authenticated POST; the tweet's id is its place in STATUSES (1, 2,
		// ...), and its user is always "GroceryCoApp" with id 1.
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

		// Backend: the area's accounts, and which Foursquare venues are not the chain's stores.
		server.route("/backend/facebook/getFacebook", (ex, params) -> {
			Element area = find(server.xml("social.xml"), "area", "id", params.get("area_id"));
			JSONArray answer = new JSONArray();
			if (area != null)
			{
				answer.put(new JSONObject().put("account_number", area.getAttribute("facebook")));
			}
			StubServer.send(ex, 200, "application/json", answer.toString());
		});
		server.route("/backend/twitter/getTwitter", (ex, params) -> {
			Element area = find(server.xml("social.xml"), "area", "id", params.get("area_id"));
			JSONObject answer = area == null ? new JSONObject() : new JSONObject().put("account_name", area.getAttribute("twitter"));
			StubServer.send(ex, 200, "application/json", answer.toString());
		});
		server.route("/backend/youtubesocial/getUrl", (ex, params) -> {
			Element area = find(server.xml("social.xml"), "area", "id", params.get("area_id"));
			JSONArray answer = new JSONArray();
			if (area != null)
			{
				answer.put(new JSONObject().put("account_name", area.getAttribute("youtube")));
			}
			StubServer.send(ex, 200, "application/json", answer.toString());
		});
		server.route("/backend/stores/foursquareStoreValidation", (ex, params) -> {
			Document data = server.xml("social.xml");
			JSONArray others = new JSONArray();
			for (String id : params.getOrDefault("ids", "").split(","))
			{
				if (!id.isEmpty() && find(data, "store", "venue", id) == null)
				{
					others.put(id);
				}
			}
			StubServer.send(ex, 200, "application/json", others.toString());
		});

		// Graph: the app token, a page's feed one page at a time, a poster's picture.
		server.route("/graph/", (ex, params) -> {
			String[] path = ex.getRequestURI().getPath().substring("/graph/".length()).split("/");
			Document data = server.xml("facebook.xml");
			if (path.length == 2 && path[0].equals("oauth") && path[1].equals("access_token"))
			{
				Element app = find(data, "app", "id", params.get("client_id"));
				if (app == null || !app.getAttribute("secret").equals(params.get("client_secret")))
				{
					graphError(ex, 400, "OAuthException", 1, "Error validating client secret.");
					return;
				}
				StubServer.send(ex, 200, "text/plain", "access_token=" + app.getAttribute("id") + "|"
						+ UUID.nameUUIDFromBytes(app.getAttribute("secret").getBytes(StandardCharsets.UTF_8)));
				return;
			}
			Element page = path.length == 2 ? find(data, "page", "id", path[0]) : null;
			if (page != null && path[1].equals("picture"))
			{
				// The picture file is sent directly, whereas the Graph API's picture edge answers
				// with a redirect to the image unless asked not to.
				StubServer.sendFile(ex, server.data(page.getAttribute("picture")));
				return;
			}
			if (page == null || !path[1].equals("feed"))
			{
				graphError(ex, 400, "GraphMethodException", 100, "Unsupported get request.");
				return;
			}
			String token = params.get("access_token");
			// Any non-empty token is taken here, whereas the Graph API checks that the token is
			// valid.
			if (token == null || token.isEmpty())
			{
				graphError(ex, 400, "OAuthException", 104, "An access token is required to request this resource.");
				return;
			}
			int limit = Integer.parseInt(params.getOrDefault("limit", "25"));
			int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
			NodeList posts = page.getElementsByTagName("post");
			JSONArray feed = new JSONArray();
			JSONObject from = new JSONObject().put("id", page.getAttribute("id")).put("name", page.getAttribute("name"));
			for (int i = offset; i < posts.getLength() && i < offset + limit; i++)
			{
				Element post = (Element)posts.item(i);
				feed.put(new JSONObject().put("id", page.getAttribute("id") + "_" + (posts.getLength() - i))
						.put("from", from).put("message", post.getTextContent()).put("type", "status")
						.put("created_time", ago(post, "yyyy-MM-dd'T'HH:mm:ssZ")));
			}
			// Graph keeps a next link on every page; an empty page ends the feed.
			String next = server.url() + "graph/" + path[0] + "/feed?limit=" + limit + "&offset=" + (offset + limit)
					+ "&access_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
			StubServer.send(ex, 200, "application/json",
					new JSONObject().put("data", feed).put("paging", new JSONObject().put("next", next)).toString());
		});

		// Twitter: a user's timeline by page, a retweet.
		server.route("/twitter/1.1/statuses/user_timeline.json", (ex, params) -> {
			// No authentication is asked for and count is not capped, whereas Twitter's timeline
			// needs an authenticated request and gives at most 200 tweets.
			Element user = find(server.xml("twitter.xml"), "user", "screen_name", params.get("screen_name"));
			if (user == null)
			{
				StubServer.send(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
				return;
			}
			int count = Integer.parseInt(params.getOrDefault("count", "20"));
			int from = (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * count;
			NodeList tweets = user.getElementsByTagName("tweet");
			JSONArray answer = new JSONArray();
			for (int i = Math.max(from, 0); i < tweets.getLength() && i < from + count; i++)
			{
				answer.put(status(server, (Element)tweets.item(i)));
			}
			StubServer.send(ex, 200, "application/json", answer.toString());
		});
		// Any method is taken and no authentication is checked, whereas Twitter retweets only on
		// an authenticated POST; the retweet's id is 900000 plus the number of retweets so far,
		// e.g. 900001 for the first.
		server.route("/twitter/1.1/statuses/retweet/", (ex, params) -> {
			String id = ex.getRequestURI().getPath().replaceAll(".*/(\\w+)\\.json$", "$1");
			Element tweet = find(server.xml("twitter.xml"), "tweet", "id", id);
			if (tweet == null)
			{
				StubServer.send(ex, 404, "application/json", "{\"errors\":[{\"code\":144,\"message\":\"No status found with that ID.\"}]}");
				return;
			}
			synchronized (RETWEETS)
			{
				if (RETWEETS.contains(id))
				{
					StubServer.send(ex, 403, "application/json", "{\"errors\":[{\"code\":327,\"message\":\"You have already retweeted this Tweet.\"}]}");
					return;
				}
				RETWEETS.add(id);
			}
			JSONObject original = status(server, tweet);
			JSONObject retweet = tweet(900000 + RETWEETS.size(), "RT @" + original.getJSONObject("user").getString("screen_name")
					+ ": " + original.getString("text"), "GroceryCoApp").put("retweeted_status", original);
			StubServer.send(ex, 200, "application/json", retweet.toString());
		});

		// YouTube: a channel's videos as an Atom feed, from start-index (1-based), and each video's page.
		server.route("/youtube/feeds/api/videos/", (ex, params) -> {
			Element channel = find(server.xml("youtube.xml"), "channel", "author", params.get("author"));
			int start = Integer.parseInt(params.getOrDefault("start-index", "1"));
			int max = Integer.parseInt(params.getOrDefault("max-results", "25"));
			Document answer = StubServer.newXml();
			Element feed = (Element)answer.appendChild(answer.createElementNS(ATOM, "feed"));
			feed.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:media", MEDIA);
			feed.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:yt", YT);
			NodeList videos = channel == null ? feed.getChildNodes() : channel.getElementsByTagName("video");
			for (int i = start - 1; i >= 0 && i < videos.getLength() && i < start - 1 + max; i++)
			{
				Element video = (Element)videos.item(i);
				Element entry = add(feed, ATOM, "entry", null);
				add(entry, ATOM, "title", video.getAttribute("title"));
				Element group = add(entry, MEDIA, "media:group", null);
				Element content = add(group, MEDIA, "media:content", null);
				content.setAttribute("url", server.url() + "youtube/embed/" + video.getAttribute("id") + "?version=3");
				content.setAttributeNS(YT, "yt:format", "5");
				add(group, MEDIA, "media:description", video.getTextContent());
				Element thumbnail = add(group, MEDIA, "media:thumbnail", null);
				thumbnail.setAttribute("url", server.url() + channel.getAttribute("thumbnail"));
				thumbnail.setAttributeNS(YT, "yt:name", "default");
				add(group, YT, "yt:duration", null).setAttribute("seconds", video.getAttribute("seconds"));
				Element statistics = add(entry, YT, "yt:statistics", null);
				// The favorite count is always 0 here, whereas YouTube gave each video's own
				// count.
				statistics.setAttribute("favoriteCount", "0");
				statistics.setAttribute("viewCount", video.getAttribute("views"));
			}
			StubServer.sendXml(ex, answer);
		});
		server.route("/youtube/embed/", (ex, params) -> {
			Element video = find(server.xml("youtube.xml"), "video", "id", ex.getRequestURI().getPath().substring("/youtube/embed/".length()));
			if (video == null)
			{
				StubServer.send(ex, 404, "text/html", "<html><body>This video is unavailable.</body></html>");
				return;
			}
			// A plain page with the title and description takes the place of the embedded player,
			// so nothing plays.
			StubServer.send(ex, 200, "text/html; charset=utf-8", "<html><body style='background:#000;color:#fff'><h3>"
					+ video.getAttribute("title") + "</h3><p>" + video.getTextContent() + "</p></body></html>");
		});

		// Foursquare: the login page (signs in at once and redirects with the token), venue search,
		// a venue, a check-in. API answers are JSONP when a callback is asked for.
		server.route("/foursquare/", (ex, params) -> {
			String path = ex.getRequestURI().getPath().substring("/foursquare/".length());
			Document data = server.xml("foursquare.xml");
			Element client = find(data, "client", "id", params.get("client_id"));
			if (path.equals("oauth2/authenticate"))
			{
				if (client == null || !client.getAttribute("redirect").equals(params.get("redirect_uri")))
				{
					StubServer.send(ex, 400, "text/html", "<html><body>Invalid client or redirect_uri.</body></html>");
					return;
				}
				String token = UUID.randomUUID().toString().replace("-", "");
				TOKENS.add(token);
				ex.getResponseHeaders().set("Location", params.get("redirect_uri") + "#access_token=" + token);
				StubServer.send(ex, 302, "text/html", "");
				return;
			}
			boolean user = TOKENS.contains(params.get("oauth_token"));
			if (!user && (client == null || !client.getAttribute("secret").equals(params.get("client_secret"))))
			{
				foursquare(ex, params, 401, "invalid_auth", null);
				return;
			}
			if (path.equals("venues/search"))
			{
				String[] ll = params.getOrDefault("ll", "").split(",");
				if (ll.length != 2)
				{
					foursquare(ex, params, 400, "param_error", null);
					return;
				}
				double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
				double radius = Double.parseDouble(params.getOrDefault("radius", "100000"));
				List<JSONObject> near = new ArrayList<>();
				NodeList venues = data.getElementsByTagName("venue");
				for (int i = 0; i < venues.getLength(); i++)
				{
					Element venue = (Element)venues.item(i);
					String category = params.get("categoryId");
					JSONObject compact = venue(server, venue, lat, lng);
					if ((category == null || category.equals(venue.getAttribute("category")))
							&& compact.getJSONObject("location").getInt("distance") <= radius)
					{
						near.add(compact);
					}
				}
				near.sort(Comparator.comparingInt(v -> v.optJSONObject("location").optInt("distance")));
				int limit = Integer.parseInt(params.getOrDefault("limit", "50"));
				foursquare(ex, params, 200, null, new JSONObject().put("venues", new JSONArray(near.subList(0, Math.min(limit, near.size())))));
				return;
			}
			String id = path.startsWith("venues/") ? path.substring("venues/".length()) : params.get("venueId");
			Element venue = find(data, "venue", "id", id);
			if (venue == null)
			{
				foursquare(ex, params, 400, "param_error", null);
			}
			else if (path.startsWith("venues/"))
			{
				foursquare(ex, params, 200, null, new JSONObject().put("venue", completeVenue(server, venue)));
			}
			else if (!path.equals("checkins/add") || !ex.getRequestMethod().equals("POST"))
			{
				foursquare(ex, params, 404, "endpoint_error", null);
			}
			else if (!user)
			{
				foursquare(ex, params, 401, "invalid_auth", null);
			}
			else
			{
				CHECKINS.add(id);
				foursquare(ex, params, 200, null, new JSONObject().put("checkin", new JSONObject().put("id", "c" + CHECKINS.size())
						.put("type", "checkin").put("createdAt", System.currentTimeMillis() / 1000).put("venue", venue(server, venue, 0, 0))));
			}
		});
	}

	/** The first element named tag whose attribute has the value, or null. */
	static Element find(Document data, String tag, String attribute, String value)
	{
		NodeList all = data.getElementsByTagName(tag);
		for (int i = 0; i < all.getLength(); i++)
		{
			if (((Element)all.item(i)).getAttribute(attribute).equals(value))
			{
				return (Element)all.item(i);
			}
		}
		return null;
	}

	/** The element's age (minutes before now) as a date in the pattern, in UTC. */
	private static String ago(Element element, String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() - Long.parseLong(element.getAttribute("age")) * 60000));
	}

	private static void graphError(HttpExchange ex, int status, String type, int code, String message) throws Exception
	{
		StubServer.send(ex, status, "application/json", new JSONObject().put("error",
				new JSONObject().put("message", message).put("type", type).put("code", code)).toString());
	}

	/** A data tweet as Twitter's API gives it, with its user. */
	private static JSONObject status(StubServer server, Element tweet) throws Exception
	{
		Element user = (Element)tweet.getParentNode();
		JSONObject status = tweet(Long.parseLong(tweet.getAttribute("id")), tweet.getTextContent(), user.getAttribute("screen_name"))
				.put("created_at", ago(tweet, "EEE MMM dd HH:mm:ss Z yyyy"));
		status.getJSONObject("user").put("id", Long.parseLong(user.getAttribute("id"))).put("name", user.getAttribute("name"))
				.put("profile_image_url", server.url() + user.getAttribute("image"));
		return status;
	}

	private static Element add(Element parent, String namespace, String name, String text)
	{
		Element child = parent.getOwnerDocument().createElementNS(namespace, name);
		if (text != null)
		{
			child.setTextContent(text);
		}
		return (Element)parent.appendChild(child);
	}

	/** A Foursquare API answer: meta with the code (and error type), then the response. */
	private static void foursquare(HttpExchange ex, Map<String, String> params, int code, String error, JSONObject response) throws Exception
	{
		JSONObject meta = new JSONObject().put("code", code);
		if (error != null)
		{
			meta.put("errorType", error).put("errorDetail", error.replace('_', ' '));
		}
		String json = new JSONObject().put("meta", meta).put("notifications", new JSONArray())
				.put("response", response == null ? new JSONObject() : response).toString();
		String callback = params.get("callback");
		// The HTTP status is 200 with a JavaScript content type even for errors and without a
		// callback, whereas Foursquare's API answers JSON with the HTTP status equal to meta.code
		// unless JSONP is asked for.
		StubServer.send(ex, 200, "application/javascript; charset=utf-8", callback == null ? json : callback + "(" + json + ");");
	}

	/** A compact venue, with its distance in metres from lat, lng. */
	private static JSONObject venue(StubServer server, Element venue, double lat, double lng) throws Exception
	{
		double vlat = Double.parseDouble(venue.getAttribute("lat")), vlng = Double.parseDouble(venue.getAttribute("lng"));
		double a = Math.pow(Math.sin(Math.toRadians(vlat - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(vlat)) * Math.pow(Math.sin(Math.toRadians(vlng - lng) / 2), 2);
		JSONObject location = new JSONObject().put("address", venue.getAttribute("address")).put("city", venue.getAttribute("city"))
				.put("state", venue.getAttribute("state")).put("postalCode", venue.getAttribute("zip")).put("lat", vlat).put("lng", vlng)
				.put("distance", (int)Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))));
		Element category = find(venue.getOwnerDocument(), "category", "id", venue.getAttribute("category"));
		JSONObject categories = new JSONObject().put("id", category.getAttribute("id")).put("name", category.getAttribute("name"))
				.put("icon", server.url() + category.getAttribute("icon")).put("primary", true);
		return new JSONObject().put("id", venue.getAttribute("id")).put("name", venue.getAttribute("name"))
				.put("location", location).put("categories", new JSONArray().put(categories));
	}

	/** A complete venue: its special (if any) and who is here, friends first then others, leaving out a group of nobody. */
	private static JSONObject completeVenue(StubServer server, Element venue) throws Exception
	{
		JSONObject complete = venue(server, venue, 0, 0);
		complete.getJSONObject("location").remove("distance");
		JSONArray specials = new JSONArray();
		if (venue.hasAttribute("special"))
		{
			specials.put(new JSONObject().put("id", venue.getAttribute("id") + "-s").put("type", "frequency")
					.put("message", venue.getAttribute("special")));
		}
		JSONArray groups = new JSONArray();
		NodeList here = venue.getElementsByTagName("here");
		for (String type : new String[] { "friends", "others" })
		{
			JSONArray items = new JSONArray();
			for (int i = 0; i < here.getLength(); i++)
			{
				Element person = (Element)here.item(i);
				if (person.getAttribute("group").equals(type))
				{
					items.put(new JSONObject().put("id", "c-" + person.getAttribute("user")).put("type", "checkin").put("user",
							new JSONObject().put("id", person.getAttribute("user")).put("firstName", person.getAttribute("user"))
									.put("photo", server.url() + person.getAttribute("photo"))));
				}
			}
			if (items.length() > 0)
			{
				groups.put(new JSONObject().put("type", type).put("name", type + " here").put("count", items.length()).put("items", items));
			}
		}
		return complete.put("specials", specials).put("hereNow", new JSONObject().put("count", here.getLength()).put("groups", groups));
	}

	/** A tweet as Twitter's API gives it. */
	static JSONObject tweet(long id, String text, String screenName) throws Exception
	{
		// The date uses the JVM's default time zone, not UTC as in ago, whereas Twitter always
		// gives +0000.
		String now = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
		JSONObject user = new JSONObject().put("id", 1).put("name", screenName).put("screen_name", screenName)
				.put("created_at", now).put("profile_image_url", "");
		return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
				.put("created_at", now).put("source", "web").put("user", user);
	}
}
