package com.priratra.djtiktok.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.priratra.djtiktok.offline.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by url, eldest first, bounded by a capacity: an item added beyond it drops the
 * eldest one and deletes its file. Saved to and read from an app-private JSON file.
 */
public class AudioCacheMap {

    // files deleted when the eldest item is dropped
    public interface CacheItemListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    // map that keeps no items
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // item listener
    public CacheItemListener listener;

    // status listener
    public StatusChangeCallback statusListener;

    // maximum number of items
    private final int capacity;

    // items by url
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

            // drop eldest item beyond capacity and delete its file
            if (size() <= capacity) {
                return false;
            }
            deleteFile(eldest.getKey(), eldest.getValue().filePath);
            return true;
        }
    };

    public AudioCacheMap(int capacity, CacheItemListener listener) {
        this.capacity = capacity;
        this.listener = listener;
    }

    // delete the file of a dropped item
    private void deleteFile(final String url, final String path) {
        if (!new File(path).exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                if (listener != null) {
                    listener.onFileDeleted(url, path, success);
                }
            }
        }).execute(path);
    }

    // get item of url, adding it if missing
    private CacheItem putItem(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    // tell status listener
    private void notifyStatus(String url, CacheItemStatus status) {
        StatusChangeCallback callback = statusListener;
        if (callback != null) {
            callback.onStatusChanged(url, status);
        }
    }

    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItemStatus getStatus(String url) {
        return getCacheItem(url).status;
    }

    public void setStatus(String url, CacheItemStatus status) {
        synchronized (this) {
            putItem(url).status = status;
        }
        notifyStatus(url, status);
    }

    public synchronized void setProgress(String url, int progress) {
        putItem(url).progress = progress;
    }

    public void setProgressWithStatus(String url, int progress, CacheItemStatus status) {
        synchronized (this) {
            CacheItem item = putItem(url);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(url, status);
    }

    // set downloaded flag
    public synchronized void setFlag(String url, boolean downloaded) {
        putItem(url).downloaded = downloaded;
    }

    // check if file of url is downloaded
    public boolean isCachedFile(String url) {
        return getCacheItem(url).downloaded;
    }

    public String getFilePath(String url) {
        return getCacheItem(url).filePath;
    }

    public synchronized void setFilePath(String url, String path) {
        putItem(url).filePath = path;
    }

    // file name of the item's path
    public String getItemFileName(String url) {
        return new File(getFilePath(url)).getName();
    }

    // external music folder of the app
    public String getCacheDirectory() {
        return OfflineApplication.getContext()
                .getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    // file in the cache directory named from the url: its hash keeps urls apart, its last
    // segment keeps the extension
    public String generateFilePath(String url) {
        String name = Integer.toHexString(url.hashCode());
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment != null) {
            name += "_" + segment;
        }
        return new File(getCacheDirectory(), name).getPath();
    }

    // add the other map's items, replacing items of the same url
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    // write items to an app-private file
    public void save(Context context, String fileName) throws IOException {

        // items as json
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("url", entry.getKey());
                    object.put("status", item.status.name());
                    object.put("progress", item.progress);
                    object.put("downloaded", item.downloaded);
                    object.put("path", item.filePath);
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // write file
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // read items from an app-private file
    public void load(Context context, String fileName) throws IOException {

        // read file
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }

        // items from json
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItemStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.downloaded = object.getBoolean("downloaded");
                item.filePath = object.getString("path");
                synchronized (this) {
                    items.put(object.getString("url"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
