// Stand-in for ActiveAndroid's (Sebbia's fork) Delete: new Delete().from(X.class).where(..).execute() deletes rows.
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
