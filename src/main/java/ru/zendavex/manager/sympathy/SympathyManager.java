package ru.zendavex.manager.sympathy;

import android.app.Activity;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;

/**
 * Sends like votes.
 */
public class SympathyManager {

    /**
     * Sends the vote in the background and reports my vote as the server now holds it, on the
     * main thread.
     *
     * @param vote     "1" like, "2" no like (OtherUser.LIKE_*)
     * @param fromGame "1" when the vote is cast in the dating game, else "0"
     */
    public void voteSympathy(final Activity activity, final IManagerSympathyCallback callback,
                             final String login, final String vote, final String fromGame) {

        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                return LPApplication.getInstance().getAccountService()
                        .setLike(login, Integer.parseInt(vote), Integer.parseInt(fromGame));
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                if (response.ok)
                    callback.onFinish(String.valueOf(response.jsResponse.optInt("own_like")));
                else
                    callback.onException(response);
            }
        }.executeInThreadPool();
    }
}
