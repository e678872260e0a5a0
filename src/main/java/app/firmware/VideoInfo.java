/*
 * Describes one video entry read from JSON, or a placeholder that carries only a category name.
 * Both kinds are built through static factories, all fields are final, and isPlaceholder tells the
 * two kinds apart.
 */
package app.firmware;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoInfo implements Serializable {
    private final String category;
    private final String title;
    private final String[] tags;
    private final String summary;
    private final String image;
    private final String url;
    private final boolean placeholder;

    private VideoInfo(String category2, String title2, String summary2, String[] tags2, String image2, String url2) {
        this.category = category2;
        this.title = title2;
        this.summary = summary2;
        this.tags = tags2;
        this.image = image2;
        this.url = url2;
        this.placeholder = false;
    }

    /**
     * The title repeats the category, and the tags, summary, image and url stay null, so callers
     * must check isPlaceholder before using them.
     */
    private VideoInfo(String category2) {
        this.placeholder = true;
        this.category = category2;
        this.title = category2;
        this.tags = null;
        this.summary = null;
        this.image = null;
        this.url = null;
    }

    public static VideoInfo ofCategory(String category) {
        return new VideoInfo(category);
    }

    /**
     * Every key is required. A missing key or a value of the wrong type throws, which is logged
     * and makes the method return null. The tags are copied one by one into a new string array.
     */
    public static VideoInfo fromJson(JSONObject obj) {
        VideoInfo videoInfo = null;
        try {
            String category = obj.getString("category");
            String title = obj.getString("title");
            String summary2 = obj.getString("summary");
            String image2 = obj.getString("image");
            String url2 = obj.getString("url");
            JSONArray tags = obj.getJSONArray("tags");
            int len = tags.length();
            ArrayList<String> foundItems = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                foundItems.add(tags.getString(i));
            }
            videoInfo = new VideoInfo(category, title, summary2, foundItems.toArray(new String[0]), image2, url2);
        } catch (Exception err) {
            Log.d("VideoInfo", "Error parsing JSONObject: " + err.getMessage());
        }
        return videoInfo;
    }

    public String getCategory() {
        return this.category;
    }

    public String getImage() {
        return this.image;
    }

    public String getSummary() {
        return this.summary;
    }

    public String[] getTags() {
        return this.tags;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isPlaceholder() {
        return this.placeholder;
    }
}
