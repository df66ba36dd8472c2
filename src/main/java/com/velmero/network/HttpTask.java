/*
 * Runs one HTTP request off the UI thread with AsyncTask. doInBackground chooses GET, POST or
 * multipart from the first RequestData and wraps the returned bytes as UTF-8. onPostExecute then
 * hands a usable result to the listener on the main thread.
 */
package com.velmero.network;

import android.os.AsyncTask;

import com.velmero.core.http.impl.HttpInstance;

public class HttpTask extends AsyncTask<HttpUtils.RequestData, Integer, HttpUtils.ResposneBundle> {
    boolean                 loading = true;
    TaskResultListener      taskResult;


    public HttpTask(TaskResultListener listener) {
        this.taskResult = listener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected HttpUtils.ResposneBundle doInBackground(HttpUtils.RequestData... params) {
        HttpUtils.ResposneBundle bundle = null;

        // Only params[0] is read, so any extra requests are ignored, and calling execute with no
        // arguments fails on this index.
        switch (params[0].method) {
            case GET: {
                byte[] result = HttpInstance.getInstance().get(params[0].uri, this.taskResult);
                bundle = new HttpUtils.ResposneBundle("utf-8", result);

                break;
            }
            case POST: {
                byte[] result = HttpInstance.getInstance()
                        .post(params[0].uri, params[0].body, params[0].header, this.taskResult);
                bundle = new HttpUtils.ResposneBundle("utf-8", result);

                break;
            }
            case MULTIPART: {
                // The header is passed as null here, so a header set on a multipart RequestData is
                // not sent.
                byte[] result = HttpInstance.getInstance()
                        .mpart(params[0].uri, params[0].body, null, this.taskResult, params[0].files);
                bundle = new HttpUtils.ResposneBundle("utf-8", result);

                break;
            }

            // Any other method leaves the bundle null, and onPostExecute then skips the listener.
            default:
                break;
        }

        return bundle;
    }

    @Override
    protected void onPostExecute(HttpUtils.ResposneBundle result) {
        // A null bundle or null body calls nothing, and this class never calls the listener's
        // failed method.
        if (null != result && result.result != null) {
            this.taskResult.result(result);
        }
    }


    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    public interface TaskResultListener {
        void result(HttpUtils.ResposneBundle result);

        void failed(String error);
    }
}
