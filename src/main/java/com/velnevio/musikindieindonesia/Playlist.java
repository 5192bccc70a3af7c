/*
 * Tracks stay in list order in items, while order holds a permutation of item indexes used only in
 * SHUFFLE mode. indexAt and positionOf convert between a play-order position and an item index, so
 * currentIndex always names an item, and changing shuffleMode keeps the same current track.
 * Expander fills a playlist on a worker thread, can be cancelled from the main thread, and build
 * returns null after a cancel or a failed feed. Loader writes every field except state, including
 * order and currentIndex, as one JSON object, so a reloaded playlist resumes in the same order at
 * the same track.
 */
package com.velnevio.musikindieindonesia;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

// The playlist model of an audio screen: its tracks, current track, play order and modes, the Expander
// that builds it from the resource arrays (fetching podcast feeds), and the Loader that keeps it in a
// JSON file in app-private storage.
public class Playlist {

    // Persisted by name under the pref "PLAYLIST_MODE".
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    // Persisted by name under the pref "REPEAT_MODE".
    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    // What moves to the next track: the user, or the end of the current track.
    enum Trigger {
        MANUAL,
        COMPLETION
    }

    // How the Expander finds the tracks of a feed: it fetches and reads the feed itself.
    enum ScannerMode {
        AUTOMATIC
    }

    /**
     * Compared by matches. build sets it to the same value as folder.
     */
    String id;
    String name;
    String folder;
    String baseUrl;
    String defaultArtist;
    String defaultAlbum;
    String artworkUrl;
    // The screen the playback notification opens.
    String activityClassName;
    /**
     * Not written by Loader, so a loaded playlist always starts as Stopped.
     */
    AudioService.State state = AudioService.State.Stopped;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * A copy of the constructor's list. Nothing here adds or removes tracks, so its size always
     * equals the length of order.
     */
    private final List<AudioItem> items;
    // The shuffled play order: positions in items. Used while shuffleMode is SHUFFLE.
    private int[] order;
    /**
     * An index into items, not a position in play order.
     */
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
        // Identity permutation, so SHUFFLE mode before any shuffle call plays the tracks in list
        // order.
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // A new playlist starts at its first track; -1 means none.
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    // Comparisons keep no state between calls, so there is nothing to reset.
    static void resetFlags() {
    }

    // True when a track of the arrays is a podcast feed, which must be fetched to list its tracks.
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Stops at the shorter of the two arrays, so extra type entries are ignored. Only the type
        // words are examined and no feed is fetched.
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.forWord(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reference identity only: two playlists with the same id and tracks are still different here,
     * unlike with matches.
     */
    boolean sameAs(Object other) {
        return this == other;
    }

    // The same playlist (same id), whatever its tracks are now.
    boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    // Both play their tracks in the same order.
    boolean sharesOrderWith(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares URIs slot by slot, each through its own playlist's play order. A shuffled and a
        // sequential playlist therefore agree when they play the same URIs in the same sequence,
        // whatever their titles or modes.
        for (int position = 0; position < size(); position++) {
            String uri = items.get(indexAt(position)).uri;
            String otherUri = other.items.get(other.indexAt(position)).uri;
            if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
                return false;
            }
        }
        return true;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check. Any value is stored, and one out of range makes getCurrentItem return null.
     */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // Always false for -1, so with no current track no row is reported as current.
        return isValidIndex(index) && index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that isSameTrack with the argument wins, so with duplicate tracks the
            // earliest index is returned.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        // A null uri fails the loop condition at once and matches nothing.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    int size() {
        return items.size();
    }

    // The track before the current one in play order, wrapping to the last.
    void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Example with 3 tracks in sequential order: current 0 gives position -1, which wraps to
        // 2. With no current track, positionOf gives -1, so position -2 also wraps to the last
        // track in play order.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    // The track after the current one in play order. At the end of a track ONE_TRACK keeps the same
    // track, and past the last one OFF leaves no current track (-1); otherwise it wraps to the first.
    void next(Trigger trigger) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // ONE_TRACK repeats only on COMPLETION. A MANUAL next still moves on, and wraps past the
        // last track.
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With no current track positionOf gives -1, so next starts at position 0, the first track
        // in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example with 3 tracks and the current one at position 2: COMPLETION under OFF ends
            // playback with -1, while MANUAL, or ALL_TRACKS, goes to position 0.
            if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    // A new random play order that starts with the current track.
    void shuffle() {
        Random random = new Random();
        // Fisher–Yates: each step swaps slot i with a random slot from 0 to i, so any order of the
        // tracks can come out. It runs in either mode, but the order only takes effect under
        // SHUFFLE.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            // The current track is then swapped into slot 0 and the track it displaces takes its
            // old slot. For example, order [2,0,1] with current 1 becomes [1,0,2].
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
    }

    // The row's cache key.
    String getKey(int position) {
        // position is used as an item index, not a play-order position. Out of range it gives
        // null.
        AudioItem item = getItem(position);
        return item != null ? item.uri : null;
    }

    // The first track in play order, or -1 without tracks.
    int getFirstIndex() {
        return items.isEmpty() ? -1 : indexAt(0);
    }

    private int indexAt(int position) {
        // No range check. Every caller here passes a position from 0 to size-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    // The place of a track in play order; -1 for none.
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // Linear scan of the permutation for the slot holding index.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    // Builds a playlist from the resource arrays (activities) or from a seed's id and name (managers).
    // A podcast track is fetched and read as an RSS feed, and each of its episodes becomes a remote file.
    static class Expander {

        /**
         * Moves PENDING to RUNNING to DONE. CANCELLED can be set at any time and is never left.
         */
        private enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Becomes both id and folder of the built playlist.
         */
        String folder;
        ScannerMode scannerMode = ScannerMode.AUTOMATIC;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String activityClassName;
        String baseUrl;
        String defaultArtist;
        String defaultAlbum;
        String artworkUrl;

        /**
         * Set only by the seed constructor. The Context constructor leaves it null.
         */
        private String name;
        /**
         * Filled by expand on the worker thread. build copies it into the new Playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        // cancel() runs on the main thread while expand runs on a worker thread.
        private volatile State state = State.PENDING;
        /**
         * Set when any feed fails. The other tracks are still collected, but build then returns
         * null.
         */
        private volatile boolean failed;

        /**
         * Leaves every field at its default, so the caller sets folder, the modes and the defaults
         * before calling expand.
         */
        Expander(Context context) {
        }

        // The managers' seed: the id ("AudioNNN/playlist_...") starts with the name of its screen.
        Expander(String id, String name) {
            // For example, the id "Screen/list" gives "<package>.Screen". An id with no '/', or
            // one that starts with '/', leaves activityClassName null.
            this.folder = id;
            this.name = name;
            if (id != null && id.indexOf('/') > 0) {
                activityClassName = Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
            }
        }

        /**
         * All four arrays are read by file index. A titles, descriptions or types array shorter
         * than files gives null for the missing entries through valueAt.
         */
        Expander fromResources(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int typesArrayRes) {
            return expand(context.getResources().getStringArray(filesArrayRes),
                    context.getResources().getStringArray(titlesArrayRes),
                    context.getResources().getStringArray(descriptionsArrayRes),
                    context.getResources().getStringArray(typesArrayRes));
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Runs only once. A second call, or a call after cancel, returns without doing
            // anything.
            if (!setState(State.PENDING, State.RUNNING)) {
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Type type = AudioItem.Type.forWord(valueAt(trackTypes, i));
                if (type == null) {
                    type = files[i].contains("://") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
                }
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        readFeed(files[i]);
                    }
                    catch (IOException | XmlPullParserException e) {
                        // One failed feed marks the whole expansion as failed, but the loop goes
                        // on over the remaining files.
                        e.printStackTrace();
                        failed = true;
                    }
                }
                else {
                    AudioItem item = new AudioItem(valueAt(titles, i), valueAt(descriptions, i), files[i], type);
                    item.artist = defaultArtist;
                    item.album = defaultAlbum;
                    items.add(item);
                }
            }
            // Has no effect if cancel ran meanwhile, so the state stays CANCELLED and build
            // returns null.
            setState(State.RUNNING, State.DONE);
            return this;
        }

        // Null when the expansion was cancelled or a feed could not be read.
        Playlist build() {
            if (isCancelled() || failed) {
                return null;
            }
            // The constructor copies the tracks, so the Expander's list and the playlist's list
            // stay separate.
            Playlist playlist = new Playlist(items);
            playlist.id = folder;
            playlist.folder = folder;
            playlist.name = name;
            playlist.baseUrl = baseUrl;
            playlist.defaultArtist = defaultArtist;
            playlist.defaultAlbum = defaultAlbum;
            playlist.artworkUrl = artworkUrl;
            playlist.activityClassName = activityClassName;
            // Modes left null keep the Playlist defaults, OFF and SEQUENTIAL.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            // A new non-empty playlist has item 0 as its current track, so this shuffle always
            // puts item 0 first in the play order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Synchronized with setState, so a cancel is never lost between setState's check and its
         * write. Because state is volatile, the loops in expand and readFeed see the cancel on
         * their next check.
         */
        synchronized void cancel() {
            state = State.CANCELLED;
        }

        /**
         * A compare-and-set: the state changes only if it still equals from, and the result tells
         * whether it did.
         */
        private synchronized boolean setState(State from, State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        private static String valueAt(String[] values, int i) {
            // A null array, or an index past its end, gives null rather than throwing.
            return values != null && i < values.length ? values[i] : null;
        }

        // Adds one remote-file item per feed item that has an enclosure.
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // 15 s to connect and 30 s for any single read, longer than FileDownloader's read
            // timeout.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding itself.
                parser.setInput(in, null);
                String channelTitle = null;
                AudioItem item = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (isCancelled()) {
                        return;
                    }
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                        }
                        else if ("enclosure".equals(tag) && item != null) {
                            // Only the url attribute is kept. The enclosure's other attributes are
                            // ignored.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                        else if ("title".equals(tag)) {
                            String text = parser.nextText();
                            if (item != null) {
                                item.title = text;
                            }
                            else if (channelTitle == null) {
                                channelTitle = text;
                            }
                        }
                        else if ("description".equals(tag) && item != null) {
                            item.description = parser.nextText();
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                        // Items without an enclosure url are dropped. defaultAlbum, when set,
                        // takes precedence over the channel title, and the channel title counts
                        // only if it was read before the item.
                        if (item.uri != null) {
                            item.artist = defaultArtist;
                            item.album = defaultAlbum != null ? defaultAlbum : channelTitle;
                            items.add(item);
                        }
                        item = null;
                    }
                    event = parser.next();
                }
            }
            finally {
                connection.disconnect();
            }
        }
    }

    // Keeps a playlist as a JSON file in the app's private files: save on one Loader, load and
    // toPlaylist on another. storeAction may be set to CANCEL from another thread while it works.
    static class Loader {

        enum StoreAction {
            NONE,
            LOAD,
            SAVE,
            CANCEL
        }

        /**
         * Volatile so that a CANCEL written by another thread is seen inside the read loop of load
         * and before the rename in save.
         */
        volatile StoreAction storeAction = StoreAction.NONE;
        // When the file was saved, in ms since the epoch.
        long timestamp;

        /**
         * The playlist that save writes, or after a successful load, the one that was read.
         */
        private Playlist playlist;
        /**
         * Set by any failed load or save and never cleared afterwards.
         */
        private volatile boolean failed;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return storeAction == StoreAction.LOAD;
        }

        boolean isSaving() {
            return storeAction == StoreAction.SAVE;
        }

        boolean isCancelled() {
            return storeAction == StoreAction.CANCEL;
        }

        boolean hasFailed() {
            return failed;
        }

        // A missing file throws FileNotFoundException.
        void load(Context context, String filename) throws IOException {
            // Returns without reading once the Loader is cancelled. Otherwise the state becomes
            // LOAD until end runs.
            if (!begin(StoreAction.LOAD)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            // A cancel during the read returns with playlist and timestamp
                            // unchanged. end then leaves CANCEL in place, because the state is no
                            // longer LOAD.
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                }
                finally {
                    in.close();
                }
                // The whole file is buffered and then parsed as UTF-8 JSON. A missing required
                // key, such as items, order, currentIndex or timestamp, throws a JSONException,
                // which is rethrown as an IOException.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException e) {
                failed = true;
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e) {
                failed = true;
                throw e;
            }
            finally {
                end(StoreAction.LOAD);
            }
        }

        // The playlist the last load read.
        Playlist toPlaylist(Context context) {
            // Gives the playlist passed to the constructor until a load replaces it, and null for
            // a fresh Loader that has not loaded yet.
            return playlist;
        }

        // Writes a temporary file and renames it over the old one, so a cancelled save leaves the old file.
        void save(Context context, String filename) throws IOException {
            if (!begin(StoreAction.SAVE)) {
                return;
            }
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                long now = System.currentTimeMillis();
                // The same now value is written into the file and copied into the timestamp field,
                // and only after the rename succeeds.
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                }
                finally {
                    out.close();
                }
                // The cancel check happens once, after the write and before the rename. A cancel
                // that arrives during the write is still caught here, and the old file stays.
                if (isCancelled()) {
                    temp.delete();
                    return;
                }
                // A failed rename leaves the old file in place and marks the save as failed.
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                timestamp = now;
            }
            catch (JSONException e) {
                failed = true;
                throw new IOException("Cannot write " + file, e);
            }
            catch (IOException e) {
                failed = true;
                throw e;
            }
            finally {
                end(StoreAction.SAVE);
            }
        }

        /**
         * Refuses to start once cancelled. Otherwise it overwrites any earlier LOAD or SAVE state.
         */
        private synchronized boolean begin(StoreAction action) {
            if (storeAction == StoreAction.CANCEL) {
                return false;
            }
            storeAction = action;
            return true;
        }

        private synchronized void end(StoreAction action) {
            // Leaves CANCEL in place, so every later begin on this Loader still refuses.
            if (storeAction == action) {
                storeAction = StoreAction.NONE;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("baseUrl", playlist.baseUrl);
            json.put("defaultArtist", playlist.defaultArtist);
            json.put("defaultAlbum", playlist.defaultAlbum);
            json.put("artworkUrl", playlist.artworkUrl);
            json.put("activityClassName", playlist.activityClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            // order is written in full even in SEQUENTIAL mode, so switching back to SHUFFLE after
            // a reload restores the same shuffled sequence.
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.title);
                itemJson.put("album", item.album);
                itemJson.put("artist", item.artist);
                itemJson.put("albumArtist", item.albumArtist);
                itemJson.put("uri", item.uri);
                itemJson.put("description", item.description);
                // Stored by enum name and read back with valueOf.
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                AudioItem item = new AudioItem(text(itemJson, "title"), text(itemJson, "description"),
                        text(itemJson, "uri"), AudioItem.Type.valueOf(itemJson.getString("type")));
                item.album = text(itemJson, "album");
                item.artist = text(itemJson, "artist");
                item.albumArtist = text(itemJson, "albumArtist");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = text(json, "id");
            playlist.name = text(json, "name");
            playlist.folder = text(json, "folder");
            playlist.baseUrl = text(json, "baseUrl");
            playlist.defaultArtist = text(json, "defaultArtist");
            playlist.defaultAlbum = text(json, "defaultAlbum");
            playlist.artworkUrl = text(json, "artworkUrl");
            playlist.activityClassName = text(json, "activityClassName");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray order = json.getJSONArray("order");
            // An order whose length differs from the item count is skipped, which leaves the
            // identity order. For example, 5 items with 4 order entries play sequentially even in
            // SHUFFLE mode.
            if (order.length() == items.size()) {
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            int currentIndex = json.getInt("currentIndex");
            // A saved index that is out of range, such as -1 after playback ended, falls back to
            // the first track in play order, or -1 when there are no tracks.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : playlist.getFirstIndex();
            return playlist;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key as well as for JSON null, and put with a null value
            // leaves the key out, so null strings round-trip as null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
