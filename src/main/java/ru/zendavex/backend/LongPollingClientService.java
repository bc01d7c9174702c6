/*
 * Keeps one background thread asking the server for updates for as long as the service runs. Each
 * answer carries a "ts" value that is sent with the next request, and each successful answer goes
 * to the app's LongPollingObservable. The worker field is both the thread handle and the stop
 * signal: clearing it in onDestroy ends the loop at its next check.
 */
package ru.zendavex.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

/**
 * While started, asks the server for updates in a loop on its own thread (each request waits at
 * the server until there is news) and hands every answer to the LongPollingObservable.
 */
public class LongPollingClientService extends Service {

    private static final long RETRY_DELAY_MS = 5000;

    /**
     * Volatile because onDestroy clears it on the main thread while the polling thread reads it.
     */
    private volatile Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the running thread; START_STICKY asks the system to
        // restart the service if it is killed.
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, "LongPolling");
            worker.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Thread running = worker;
        // Cleared before the interrupt so the loop sees it is no longer the current worker, even
        // if it is blocked in a request.
        worker = null;
        if (running != null) {
            running.interrupt();
        }
        super.onDestroy();
    }

    private void poll() {
        LPApplication app = LPApplication.getInstance();
        // The first request sends 0; after that each answer's ts is used, and the previous value
        // is kept when an answer has none.
        long ts = 0;
        while (worker == Thread.currentThread()) {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ts", String.valueOf(ts)));
            LPResponse response = app.getAccountService().httpRequestWrapper("a-longpoll/", params, false);
            // An answer that arrives after the service stopped is dropped.
            if (worker != Thread.currentThread()) {
                return;
            }
            if (response.ok) {
                ts = response.jsResponse.optLong("ts", ts);
                app.getLongPollingObservable().onUpdate(response.jsResponse);
            } else {
                try {
                    // A failed request waits 5 seconds before retrying; an interrupt during the
                    // wait ends the thread.
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
