package com.velnevio.musikindieindonesia;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch the track info dialog's data. The screens hold any of
 * them in one field, only to cancel it; a cancelled task reports nothing.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {
}
