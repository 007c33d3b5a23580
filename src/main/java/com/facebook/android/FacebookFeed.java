package com.facebook.android;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook feed information class.
 */
public class FacebookFeed {

    private String id;

    private String userId;

    private String userName;

    private String userImageUrl;

    private String message;

    private Date creationDate;

    private String type;

    /**
     * @return Facebook feed ID.
     */
    public String getId() {
        return id;
    }

    /**
     * @return ID of feed parent user.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return Name of feed parent user.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return Feed parent user image URL.
     */
    public String getUserImageUrl() {
        return userImageUrl;
    }

    /**
     * @return Feed message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return Feed creation date.
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @return Feed type.
     */
    public String getType() {
        return type;
    }

    /**
     * Creates {@link FacebookFeed} object from {@link JSONObject}.
     * 
     * @param jsonObject JSON object with all information from Facebook. Can be
     *            taken from feed fetching request.
     * @throws JSONException if parsing is failed.
     * @throws ParseException if the creation date can not be parsed.
     */
    public FacebookFeed(JSONObject jsonObject) throws JSONException, ParseException {
        // Every field is required. A missing key, such as a post without "message", throws
        // JSONException and no object is built.
        id = jsonObject.getString("id");
        JSONObject from = jsonObject.getJSONObject("from");
        userId = from.getString("id");
        userName = from.getString("name");
        // Built from the poster's id rather than read from the JSON.
        userImageUrl = String.format(System.getProperty("graph.url", "http://graph.facebook.com/") + "%s/picture", userId);
        message = jsonObject.getString("message");
        // A malformed timestamp throws ParseException. Unlike a missing key, this is not a
        // JSONException.
        creationDate = Util.parseDateFromISO8601(jsonObject.getString("created_time"));
        type = jsonObject.getString("type");
    }

}
