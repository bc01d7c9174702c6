// Stand-in for Firebase App Indexing's FirebaseUserActions (not served by any registry). There is no indexing host
// here: it keeps the actions in progress and answers with completed tasks.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public abstract class FirebaseUserActions {
    private static FirebaseUserActions sInstance;

    public static synchronized FirebaseUserActions getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseUserActions() {
                private final Set<Action> mStarted = new HashSet<>();

                @Override
                public synchronized Task<Void> start(Action action) {
                    mStarted.add(action);
                    return Tasks.forResult(null);
                }

                @Override
                public synchronized Task<Void> end(Action action) {
                    mStarted.remove(action);
                    return Tasks.forResult(null);
                }
            };
        }
        return sInstance;
    }

    public abstract Task<Void> start(Action action);

    public abstract Task<Void> end(Action action);
}
