// Stand-in for ActiveAndroid's Model: a row of the table named by the subclass's @Table.
package com.lionmobi.activeandroid;

import android.content.ContentValues;

import java.util.List;

public abstract class Model {
    Long id;

    public final Long getId() {
        return id;
    }

    public final void save() {
        TableInfo info = TableInfo.of(getClass());
        ContentValues values = info.toValues(this);
        if (id != null) {
            int rows = info.database().update(TableInfo.quote(info.tableName), values,
                    TableInfo.quote(info.idName) + "=?", new String[]{String.valueOf(id)});
            if (rows > 0) {
                return;
            }
            // When no row has this id, the row is inserted under that same id, whereas
            // ActiveAndroid's save only updates once an id is set.
            values.put(info.idName, id);
        }
        long rowId = info.database().insertOrThrow(TableInfo.quote(info.tableName), null, values);
        id = rowId;
    }

    public final void delete() {
        if (id == null) {
            return;
        }
        TableInfo info = TableInfo.of(getClass());
        info.database().delete(TableInfo.quote(info.tableName),
                TableInfo.quote(info.idName) + "=?", new String[]{String.valueOf(id)});
        id = null;
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        TableInfo info = TableInfo.of(type);
        List<T> rows = info.select(TableInfo.quote(info.idName) + "=?", new Object[]{id});
        return rows.isEmpty() ? null : rows.get(0);
    }
}
