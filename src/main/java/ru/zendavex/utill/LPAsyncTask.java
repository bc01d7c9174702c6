/*
 * Subclasses supply doInBackground, while this base class times each run and manages the progress
 * dialog on the UI thread. showDialog and cancelable are read in onPreExecute, so their setters
 * must be called before the task is executed. A dismissable dialog routes cancellation through
 * lpCancel, which stops the app's HTTP requests and then the task. executeInThreadPool and
 * executeSerial choose the executor and fall back to plain execute after unexpected errors.
 */
package ru.zendavex.utill;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.wonder.dating.R;

import java.util.concurrent.Executor;

import ru.zendavex.app.LPApplication;

/**
 * AsyncTask that shows a progress dialog from onPreExecute until onPostExecute or onCancelled
 * and logs how long it ran.
 */
abstract public class LPAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private static final String TAG = LPAsyncTask.class.getSimpleName();
    private final CharSequence loadTitle;
    private final Context mContext;
    private boolean mCancelable = true;
    protected ProgressDialog mDialog;
    private long start;
    /**
     * Each new task takes the next value as its id, starting at 1; ids appear only in the logs.
     */
    private static long idInit;
    protected boolean showDialog = true;
    private long id;
    private static final int DEF_TITLE = R.string.str_exchange_please_wait;
    private static final int DEF_CANCEL = R.string.err_interrupted;
    private int messageId;

    /**
     * @param context   активити, из которого происходит вызов
     * @param title     текст диалога ожидания
     * @param messageId сообщение, если диалог прерван
     */
    public LPAsyncTask(Context context, String title, int messageId)
    {
        mContext = context;
        this.messageId = messageId;
        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append(title);
        // The whole title is coloured white.
        str.setSpan(new ForegroundColorSpan(LPApplication.getInstance().getResources()
                            .getColor(R.color.white)), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loadTitle = str;
        id = ++idInit;
        Log.d(TAG, "**** new LPAsyncTask created, id " + id);
    }

    public LPAsyncTask(Context context)
    {
        this(context, LPApplication.getInstance().getString(DEF_TITLE), DEF_CANCEL);
    }

    public LPAsyncTask(Context context, int messageId)
    {
        this(context, LPApplication.getInstance().getString(DEF_TITLE), messageId);
    }

    public LPAsyncTask(Context context, String title)
    {
        this(context, title, DEF_CANCEL);
    }

    public void setCancelable(boolean cancelable)
    {
        mCancelable = cancelable;
    }

    public boolean isCancelable()
    {
        return mCancelable;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        start = System.currentTimeMillis();

        // Without a context no dialog is shown; only the start time is recorded.
        if (mContext == null) return;

        if (showDialog)
        {
            // A cancelable dialog cancels the task when the user dismisses it; a non-cancelable
            // one stays until onPostExecute or onCancelled.
            if (mCancelable)
            {
                // Indeterminate dialog; dismissing it cancels the dialog and then the task.
                mDialog = ProgressDialog.show(mContext, "", loadTitle, true, true, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (dialog != null)
                        {
                            dialog.cancel();
                        }
                        // Runs lpCancel on a later turn of the current thread's looper, after this
                        // callback has returned.
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                lpCancel();
                            }
                        }); // в главном потоке?
                    }
                });
            }
            else mDialog = ProgressDialog.show(mContext, "", loadTitle, true);

            mDialog.show();
        }
    }

    /**
     * First asks the account service to cancel all HTTP requests, then cancels the task with
     * interruption; an interrupt during sendHttp's sleep between retries ends its loop.
     */
    public void lpCancel()
    {
        LPApplication.getInstance().getAccountService().cancelAllHttpRequests();
        cancel(true);
    }

    @Override
    protected void onPostExecute(Result result)
    {
        // Whole seconds, truncated: 1999 ms logs as 1.
        long seconds = (System.currentTimeMillis() - start) / 1000;
        Log.d(TAG, "**** LPAsyncTask id " + id + " completed in " + seconds + " seconds");
        try
        {
            // Any exception from dismissing is logged and ignored.
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
        }
    }

    @Override
    protected void onCancelled(Result result)
    {
        // AsyncTask calls this instead of onPostExecute after cancel, so the dialog is also closed
        // here.
        long seconds = (System.currentTimeMillis() - start) / 1000;
        Log.d(TAG, "**** LPAsyncTask id " + id + " cancelled in " + seconds + " seconds");
        try
        {
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
        }
    }

    public LPAsyncTask<Params, Progress, Result> executeInThreadPool(Params... params)
    {
        return executeTask(THREAD_POOL_EXECUTOR, params);
    }

    public LPAsyncTask<Params, Progress, Result> executeSerial(Params... params)
    {
        return executeTask(SERIAL_EXECUTOR, params);
    }

    /**
     * An IllegalStateException, thrown when the task is already running or finished, is only
     * logged; any other Throwable falls back to execute on the default executor. Returns this so
     * calls can be chained.
     */
    private LPAsyncTask<Params, Progress, Result> executeTask(Executor exec, Params... params)
    {
        try
        {
            executeOnExecutor(exec, params);
        }
        catch (IllegalStateException ex)
        {
            try
            {
                throw ex;
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);
            }
        }
        catch (Throwable t)
        {
            try
            {
                execute(params);
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);
            }
        }
        return this;
    }

    public void setShowDialog(boolean show)
    {
        showDialog = show;
    }
}
