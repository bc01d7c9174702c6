// Stand-in for Firebase App Indexing's FirebaseAppIndex (not served by any registry). There is no indexing host
// here: the index is kept in memory, one entry per url, and requests answer with completed tasks.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
    private static FirebaseAppIndex sInstance;

    private final Map<String, Indexable> mIndex = new LinkedHashMap<>();

    public static synchronized FirebaseAppIndex getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAppIndex();
        }
        return sInstance;
    }

    /** Adds the pieces of content, replacing those indexed under the same url. */
    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            mIndex.put(indexable.url, indexable);
        }
        return Tasks.forResult(null);
    }
}
