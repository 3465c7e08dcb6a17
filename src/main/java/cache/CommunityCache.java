package cache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.animation.BaseAsyncTask;
import app.settings.Sync;
import logging.Logger;
import model.Community;
import tools.UrlSettings;

/**
 * The communities and organizations the server listed (GET /community/list), kept in memory:
 * items holds each with the time it was listed, own those the account is in.
 */
public class CommunityCache {
    public static final Map<Community, Long> items = new ConcurrentHashMap<Community, Long>();
    public static final Communities own = new Communities();

    /** The account's communities and organizations. */
    public static class Communities {
        private final ArrayList<Community> list = new ArrayList<Community>();

        public synchronized ArrayList<Community> toList() {
            return new ArrayList<Community>(list);
        }

        synchronized void replace(ArrayList<Community> communities) {
            list.clear();
            list.addAll(communities);
        }
    }

    /**
     * Asks the server for the list in the background and keeps what it answers.
     */
    public static void refresh() {
        refresh(null);
    }

    /** Whether the account is in the community or organization, as the server last listed. */
    public static boolean isMember(int id) {
        return own.toList().contains(new Community(id, "", 0));
    }

    /**
     * Joins (join) or leaves the community or organization on the server, in the background;
     * then runs done on the main thread, with the list as the server keeps it.
     */
    public static void join(final int id, final boolean join, final Runnable done) {
        new BaseAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Sync.request("POST", UrlSettings.COMMUNITY_JOIN_PATH, "element=1:" + id + "&join=" + (join ? 1 : 0));
                } catch (Exception e) {
                    Logger.error("COMMUNITIES", "join not sent", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                refresh(done);
            }
        }.execute();
    }

    /**
     * The same, then runs done (when not null) on the main thread.
     */
    public static void refresh(final Runnable done) {
        new BaseAsyncTask() {
            @Override
            protected void onPostExecute(Void result) {
                if (done != null) {
                    done.run();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONArray communities = Sync.request("GET", UrlSettings.COMMUNITY_LIST_PATH, null).getJSONArray("communities");
                    ArrayList<Community> mine = new ArrayList<Community>();
                    long now = System.currentTimeMillis();
                    items.clear();
                    for (int i = 0; i < communities.length(); i++) {
                        JSONObject item = communities.getJSONObject(i);
                        Community community = new Community(item.getInt("id"), item.optString("title", ""), item.optInt("type", 0));
                        items.put(community, now);
                        if (item.optBoolean("member", false)) {
                            mine.add(community);
                        }
                    }
                    own.replace(mine);
                } catch (Exception e) {
                    Logger.error("COMMUNITIES", "list not loaded", e);
                }
                return null;
            }
        }.execute();
    }
}
