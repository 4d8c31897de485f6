/*
 * ORMLite open helper for a database named after the app package plus ".flames", at version 1,
 * holding the download-entry and message-history tables.
 */
package com.dalsaria.flames.phrike.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, context.getPackageName() + ".flames", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A failure to create either table is only printed.
        try {
            TableUtils.createTable(connectionSource, DownloadEntry.class);
            TableUtils.createTable(connectionSource, MessageHistory.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Any version change drops both tables, ignoring errors when one is absent, then recreates
        // them, so stored downloads and history are discarded.
        try {
            TableUtils.dropTable(connectionSource, DownloadEntry.class, true);
            TableUtils.dropTable(connectionSource, MessageHistory.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            // Rethrown unchecked because onUpgrade cannot declare SQLException.
            throw new RuntimeException(e);
        }
    }

}
