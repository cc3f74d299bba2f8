// Stand-in for ActiveAndroid's From clause: an optional WHERE with bound arguments, run by execute().
package com.lionmobi.activeandroid.query;

import com.lionmobi.activeandroid.Model;
import com.lionmobi.activeandroid.TableInfo;

import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private String where;
    private Object[] args;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public From where(String clause, Object... args) {
        this.where = clause;
        this.args = args;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return TableInfo.of(type).select(where, args);
    }
}
