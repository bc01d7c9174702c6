// Stand-in for ActiveAndroid's (Sebbia's fork) Select: new Select().from(X.class)... reads rows of X's table.
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
