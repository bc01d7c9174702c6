package ru.zendavex.manager.sympathy;

import android.app.Activity;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

/**
 * Sends like votes.
 */
public class SympathyManager {

    /**
     * Sends the vote in the background and reports my vote as the server now holds it, on the
     * activity's UI thread.
     *
     * @param vote     "1" like, "2" no like (OtherUser.LIKE_*)
     * @param fromGame "1" when the vote is cast in the dating game, else "0"
     */
    public void voteSympathy(final Activity activity, final IManagerSympathyCallback callback,
                             final String login, final String vote, final String fromGame) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                final LPResponse response = LPApplication.getInstance().getAccountService()
                        .setLike(login, Integer.parseInt(vote), Integer.parseInt(fromGame));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.ok)
                            callback.onFinish(String.valueOf(response.jsResponse.optInt("own_like")));
                        else
                            callback.onException(response);
                    }
                });
            }
        }).start();
    }
}
