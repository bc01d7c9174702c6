// Stand-in for Firebase App Indexing's Actions builders (not served by any registry).
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {
    /** A "view" action on the content named {@code name} at {@code url}. */
    public static Action newView(String name, String url) {
        return new ViewAction(name, url);
    }

    private record ViewAction(String name, String url) implements Action {
    }
}
