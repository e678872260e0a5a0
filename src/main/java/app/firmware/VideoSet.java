/*
 * Parses a JSON catalogue of videos and drops any video carrying a tag excluded by the "Android"
 * entry of the tag list. The rest are flattened into one list where each category header is
 * followed by that category's videos. All the work happens in the constructor. A null or empty
 * string, or a parse failure before the final grouping step, leaves the list empty. getVideos
 * returns the live list.
 */
package app.firmware;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSet {
    private double jsonVersion = 1.0;

    private final ArrayList<TagListItem> tagList;
    private final ArrayList<VideoInfo> videos;

    public VideoSet() {
        this.tagList = new ArrayList<>();
        this.videos = new ArrayList<>();
    }

    public VideoSet(String json) {
        tagList = new ArrayList<>();
        videos = new ArrayList<>();

        if (json != null && json.length() > 0) {
            try {
                JSONObject root = new JSONObject(json);
                // getDouble throws when json_version is missing, and that aborts the whole parse.
                jsonVersion = root.getDouble("json_version");

                // tag_list and videos are both required. A missing key throws, and the catch
                // leaves videos empty.
                JSONArray tagListItems = root.getJSONArray("tag_list");
                int count = tagListItems.length();

                for (int i = 0; i < count; i++) {
                    // An entry that fails to parse comes back null and is skipped.
                    TagListItem item = TagListItem.fromJson(tagListItems.getJSONObject(i));
                    if (item != null) {
                        tagList.add(item);
                    }
                }

                ArrayList<VideoInfo> unfiltered = new ArrayList<>();
                JSONArray videoJson = root.getJSONArray("videos");
                count = videoJson.length();

                for (int i = 0; i < count; i++) {
                    VideoInfo video = VideoInfo.fromJson(videoJson.getJSONObject(i));
                    if (video != null) {
                        unfiltered.add(video);
                    }
                }

                // Filter out videos by tag exclusion
                final String[] excludes = TagListItem.findExcludesForTag("Android", tagList);

                // Filter results based on tag group
                ArrayList<VideoInfo> filtered = new ArrayList<>();

                for (VideoInfo video : unfiltered) {
                    boolean include = true;

                    // The break leaves only the tag loop, so the remaining exclusions are still
                    // checked; once include is false this cannot change the result.
                    for (String exclusion : excludes) {
                        for (String tag : video.getTags()) {
                            if (tag.equals(exclusion)) {
                                include = false;
                                break;
                            }
                        }
                    }

                    if (include) {
                        filtered.add(video);
                    }
                }

                // Group remaining videos by category
                HashMap<String, ArrayList<VideoInfo>> categories = new HashMap<>();

                for (VideoInfo video : filtered) {
                    addVideoToGroup(categories, video);
                }

                // Finish the video list by adding every video in by group
                ArrayList<VideoInfo> grouped = videos;

                // grouped is the videos field itself, so these adds fill the list getVideos
                // returns. HashMap iteration order is unspecified, so categories do not follow
                // their JSON order, though videos keep their parsed order within a category.
                for (String category : categories.keySet()) {
                    ArrayList<VideoInfo> group = categories.get(category);

                    if (group != null) {
                        // A header item from VideoInfo.ofCategory goes before each group, so
                        // getVideoCount includes one extra entry per category.
                        grouped.add(VideoInfo.ofCategory(category));
                        grouped.addAll(group);
                    }
                }
            } catch (Exception ex) {
                Log.d("VideoSet", "Error parsing Json: " + ex.getMessage());
            }
        }
    }

    /**
     * Creates the list for a new category key and appends the video. For a known key, the put
     * stores the same list again.
     */
    private static void addVideoToGroup(HashMap<String, ArrayList<VideoInfo>> categories, VideoInfo video) {
        ArrayList<VideoInfo> group;

        if (categories.containsKey(video.getCategory())) {
            group = categories.get(video.getCategory());

            if (group == null) return;
        } else {
            group = new ArrayList<>();
        }

        group.add(video);
        categories.put(video.getCategory(), group);
    }

    public ArrayList<VideoInfo> getVideos() {
        return videos;
    }

    public int getVideoCount() {
        return videos.size();
    }

    private static class TagListItem {
        private final String tag;
        private final String[] exclude;

        private TagListItem(String tag, String[] exclude) {
            this.tag = tag;
            this.exclude = exclude;
        }

        /**
         * Returns an empty array, never null, when no item matches.
         */
        public static String[] findExcludesForTag(String targetTag, ArrayList<TagListItem> list) {
            String[] excludes = new String[0];

            for (TagListItem tagListItem : list) {
                if (tagListItem.getTag().equals(targetTag)) {
                    excludes = tagListItem.getExclude();
                }
            }

            return excludes;
        }

        /**
         * Returns null when tag or exclude is missing or of the wrong type; the VideoSet
         * constructor skips such items.
         */
        public static TagListItem fromJson(JSONObject json) {
            TagListItem tagListItem = null;

            try {
                String tag = json.getString("tag");
                JSONArray exclude = json.getJSONArray("exclude");
                int count = exclude.length();
                ArrayList<String> excludes = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    excludes.add(exclude.getString(i));
                }

                tagListItem = new TagListItem(tag, excludes.toArray(new String[0]));
            } catch (Exception ex) {
                Log.d("TagListItem", "Error parsing JSONObject: " + ex.getMessage());
            }

            return tagListItem;
        }

        public String[] getExclude() {
            return exclude;
        }

        public String getTag() {
            return tag;
        }
    }
}
