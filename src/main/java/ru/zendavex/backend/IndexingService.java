package ru.zendavex.backend;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.AbstractUser;

/**
 * Puts the profiles the user looked at into the on-device Firebase App Index, under the app's
 * link of the profile.
 */
public class IndexingService {

    public static void addUserIndex(AbstractUser user) {
        Indexable.Builder profile = new Indexable.Builder()
                .setName(user.name)
                .setUrl(LPApplication.getInstance().getString(R.string.BASE_APP_INDEXING_URL) + user.login);
        if (user.getAvatar() != null) {
            profile.setImage(user.getAvatar());
        }
        FirebaseAppIndex.getInstance().update(profile.build());
    }
}
