package ch.ralratec.lefa.classes;

import android.os.AsyncTask;

import ch.ralratec.lefa.RestfullClient;

/**
 * Tests the server address passed to execute in the background and reports the result to the
 * listener on the UI thread.
 */
public class CheckConnection extends AsyncTask<String, Void, Boolean> {

    public interface OnConnectionCheckCompleted {
        void onConnectionCheckCompleted(Boolean online);
    }

    private final OnConnectionCheckCompleted listener;

    public CheckConnection(OnConnectionCheckCompleted listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... url) {
        return RestfullClient.checkConnection(url[0]);
    }

    @Override
    protected void onPostExecute(Boolean online) {
        listener.onConnectionCheckCompleted(online);
    }
}
