package com.wellatix.lagu.anak.TK;

import android.os.AsyncTask;

/**
 * A track info lookup that runs off the main thread. The screens keep the running one so they can
 * cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
