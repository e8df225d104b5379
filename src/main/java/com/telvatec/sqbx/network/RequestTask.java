/*
 * Runs one HttpRequest through AsyncTask: execute2() on a worker thread in doInBackground, then
 * onResponse() on the UI thread in onPostExecute, after which the request reference is dropped.
 * The constant result 1 is never read.
 */
package com.telvatec.sqbx.network;

import android.os.AsyncTask;

class RequestTask extends AsyncTask<Void, Void, Integer> {
    private HttpRequest request;

    RequestTask(HttpRequest request) {
        this.request = request;
    }

    protected Integer runRequest(Void... params) {
        request.execute2();
        return 1;
    }

    protected void finishRequest(Integer matchCount) {
        request.onResponse();
        request = null;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return runRequest(params);
    }

    @Override
    protected void onPostExecute(Integer matchCount) {
        finishRequest(matchCount);
    }

}
