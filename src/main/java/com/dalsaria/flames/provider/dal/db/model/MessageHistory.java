/*
 * Maps one history row to the ORMLite table "messagehistory". The id column is the primary key, so
 * saving a second record with the same id refers to the same row.
 */
package com.dalsaria.flames.provider.dal.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 消息操作记录，主键为消息的openid
 */
@DatabaseTable(tableName = "messagehistory")
public class MessageHistory implements Serializable {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String type;

    @DatabaseField
    private Long time;

    /**
     * ORMLite needs this no-argument constructor to build objects when it reads rows back from the
     * table.
     */
    public MessageHistory() {
    }

    /**
     * `time` is a boxed Long, so a null value can be stored for a record that has no time.
     */
    public MessageHistory(String id, String title, String type, Long time) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.time = time;
    }

    public String getId() {
        return id;
    }
}
