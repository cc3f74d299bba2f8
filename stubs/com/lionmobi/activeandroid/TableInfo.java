// Part of the ActiveAndroid stand-in: a model class's table, id column and @Column fields, read from its annotations.
package com.lionmobi.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;

import com.lionmobi.activeandroid.annotation.Column;
import com.lionmobi.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();
    private static final Set<String> CREATED = new HashSet<>();

    final String tableName;
    final String idName;
    private final Class<? extends Model> type;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        this.type = type;
        tableName = table.name();
        idName = table.id();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    fields.add(field);
                    columns.add(column.name());
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    static synchronized void clearCreated() {
        CREATED.clear();
    }

    /** The open database, with this class's table created if it is not there yet. */
    SQLiteDatabase database() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        synchronized (TableInfo.class) {
            // This stub creates each table the first time it is used after the database opens,
            // whereas ActiveAndroid creates every model's table when it first creates the
            // database.
            if (CREATED.add(tableName)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                        .append(quote(tableName)).append(" (")
                        .append(quote(idName)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                for (int i = 0; i < fields.size(); i++) {
                    sql.append(", ").append(quote(columns.get(i))).append(' ')
                            .append(sqlType(fields.get(i).getType()));
                }
                db.execSQL(sql.append(')').toString());
            }
        }
        return db;
    }

    /** Rows matching where (null for all), its '?' bound in order to args with their SQL types. */
    public <T extends Model> List<T> select(String where, final Object[] args) {
        String sql = "SELECT * FROM " + quote(tableName) + (where == null ? "" : " WHERE " + where);
        // This stub binds each argument with its own SQL type, whereas ActiveAndroid's From passes
        // the arguments to the query as strings.
        SQLiteDatabase.CursorFactory factory = (db, driver, editTable, query) -> {
            for (int i = 0; args != null && i < args.length; i++) {
                bind(query, i + 1, args[i]);
            }
            return new SQLiteCursor(driver, editTable, query);
        };
        List<T> rows = new ArrayList<>();
        Cursor cursor = database().rawQueryWithFactory(factory, sql, null, null);
        try {
            while (cursor.moveToNext()) {
                rows.add(this.<T>fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static void bind(SQLiteProgram program, int index, Object value) {
        if (value == null) {
            program.bindNull(index);
        } else if (value instanceof Boolean) {
            program.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            program.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            program.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof byte[]) {
            program.bindBlob(index, (byte[]) value);
        } else {
            program.bindString(index, value.toString());
        }
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < fields.size(); i++) {
                Object value = fields.get(i).get(model);
                String column = columns.get(i);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof byte[]) {
                    values.put(column, (byte[]) value);
                } else {
                    // In this stub, a field of any other type, including a reference to another
                    // Model, is stored as its toString text, whereas ActiveAndroid stores a model
                    // reference as that model's id.
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    <T extends Model> T fromCursor(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = (T) constructor.newInstance();
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow(idName));
            for (int i = 0; i < fields.size(); i++) {
                int index = cursor.getColumnIndex(columns.get(i));
                if (index >= 0) {
                    setField(fields.get(i), model, cursor, index);
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Field field, Object model, Cursor cursor, int index)
            throws IllegalAccessException {
        Class<?> t = field.getType();
        if (cursor.isNull(index)) {
            if (!t.isPrimitive()) {
                field.set(model, null);
            }
        } else if (t == int.class || t == Integer.class) {
            field.set(model, cursor.getInt(index));
        } else if (t == long.class || t == Long.class) {
            field.set(model, cursor.getLong(index));
        } else if (t == short.class || t == Short.class) {
            field.set(model, cursor.getShort(index));
        } else if (t == byte.class || t == Byte.class) {
            field.set(model, (byte) cursor.getInt(index));
        } else if (t == boolean.class || t == Boolean.class) {
            field.set(model, cursor.getInt(index) != 0);
        } else if (t == float.class || t == Float.class) {
            field.set(model, cursor.getFloat(index));
        } else if (t == double.class || t == Double.class) {
            field.set(model, cursor.getDouble(index));
        } else if (t == byte[].class) {
            field.set(model, cursor.getBlob(index));
        } else if (t == String.class) {
            field.set(model, cursor.getString(index));
        } else {
            // This stub throws for any other field type, whereas ActiveAndroid also reads model
            // references, enums and types that have a registered type serializer.
            throw new IllegalArgumentException("unsupported column type " + t.getName());
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return "INTEGER";
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
