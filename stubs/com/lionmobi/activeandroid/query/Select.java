// Stand-in for ActiveAndroid's Select query builder: SELECT * FROM a model's table.
package com.lionmobi.activeandroid.query;

import com.lionmobi.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
