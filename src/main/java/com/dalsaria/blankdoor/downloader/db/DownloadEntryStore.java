/*
 * Persists download entries in one private preferences file, serialising each one with Gson as
 * JSON under its id, so saving again with the same id replaces the earlier record. find and
 * loadAll parse the stored JSON into new objects every time, so changing a returned entry has no
 * effect until update is called. Writes use apply and return before the data reaches disk.
 */
package com.dalsaria.blankdoor.downloader.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsaria.blankdoor.downloader.entity.DownloadEntry;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the download entries in the app's shared preferences, each as JSON under its id.
 */
public class DownloadEntryStore {

    private static DownloadEntryStore instance;

    private SharedPreferences prefs;
    private Gson gson = new Gson();

    private DownloadEntryStore(Context context) {
        prefs = context.getSharedPreferences("blankdoor_download_entries", Context.MODE_PRIVATE);
    }

    public static DownloadEntryStore getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadEntryStore.class) {
                if (instance == null) {
                    // The store is built with the application context, so it never holds on to an
                    // activity.
                    instance = new DownloadEntryStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public boolean exists(String id) {
        return prefs.contains(id);
    }

    /**
     * Returns a copy of the stored entry, or null when none is stored under the id.
     */
    public DownloadEntry find(String id) {
        String json = prefs.getString(id, null);
        return json == null ? null : gson.fromJson(json, DownloadEntry.class);
    }

    public void update(DownloadEntry entry) {
        prefs.edit().putString(entry.id, gson.toJson(entry)).apply();
    }

    public void remove(DownloadEntry entry) {
        prefs.edit().remove(entry.id).apply();
    }

    public List<DownloadEntry> loadAll() {
        List<DownloadEntry> list = new ArrayList<>();
        // Every value in the file is parsed as an entry's JSON, so nothing else may be written to
        // these preferences.
        for (Object json : prefs.getAll().values()) {
            list.add(gson.fromJson((String) json, DownloadEntry.class));
        }
        return list;
    }
}
