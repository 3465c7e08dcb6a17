package app.animation;

import android.os.AsyncTask;

/**
 * A request or other slow work off the main thread: doInBackground runs on a worker thread,
 * onPreExecute before and onPostExecute after it on the main thread. A task whose screen can go
 * away checks isActivityValid (also called isAttached and isActive) before it touches the screen.
 */
public abstract class BaseAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Whether the screen the task works for is still there; true unless a task knows its screen.
     */
    public boolean isActivityValid() {
        return true;
    }

    public boolean isAttached() {
        return isActivityValid();
    }

    public boolean isActive() {
        return isActivityValid();
    }

    public boolean canRun() {
        return isActivityValid();
    }
}
