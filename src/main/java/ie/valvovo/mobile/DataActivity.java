/*
 * Downloads a channel list on each resume and turns it into Video objects for subclasses to show.
 * onResume starts a ListDownloader on sDataURL. Its doInBackground fetches the body off the UI
 * thread as one string, or returns null on a non-200 status, a missing body or any exception.
 * onPostExecute runs on the UI thread, clears and refills mChans, and calls onDataComplete. mChans
 * is the same list GridAdapter reads through the activity.
 */
package ie.valvovo.mobile;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

/**
 * Base of the channel grids. Each resume downloads the list at sDataURL (set by the subclass
 * before super.onResume(); empty means nothing to load), fills mChans in reply order and then
 * calls onDataComplete() on the UI thread.
 * The list is "code^name^iconUrl^nowInfo~code^name^iconUrl^nowInfo~...".
 */
public abstract class DataActivity extends AppCompatActivity {

    /**
     * Each successful download clears and refills this list in place rather than replacing it.
     */
    public ArrayList<Video> mChans = new ArrayList<Video>();
    /**
     * Starts empty, so a subclass that never sets it triggers no download.
     */
    public String sDataURL = "";

    /**
     * Called after each successful download, once mChans is refilled. It is not called when the
     * fetch fails, so mChans then keeps its previous rows.
     */
    abstract void onDataComplete();

    @Override
    protected void onResume() {
        super.onResume();
        if (sDataURL != null && sDataURL.length() > 0) {
            // A new task is made for each resume because an AsyncTask instance can execute only
            // once, so coming back to the screen reloads the list.
            new ListDownloader().execute(sDataURL);
        }
    }

    private class ListDownloader extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
            final HttpGet getList = new HttpGet(params[0]);
            try {
                HttpResponse response = client.execute(getList);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return null;
                }
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        final StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so a body spread over several lines is
                        // joined with no separator between the parts.
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        return stringBuilder.toString();
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        // Closing the stream and consuming the entity release the connection even
                        // when reading throws.
                        entity.consumeContent();
                    }
                }
            } catch (Exception e) {
                // Any failure aborts the request and falls through to the final return null.
                getList.abort();
            } finally {
                client.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String sList) {
            // A failed download leaves mChans, and so the grid, as they were.
            if (sList == null) {
                return;
            }
            mChans.clear();
            try {
                // Example: "n1^News^i1^Headlines~s1^Sport^i2^" splits into two rows, and the
                // second row yields a Video with an empty nowInfo.
                String[] arRows = sList.split("~");
                for (int i = 0; i < arRows.length; i++) {
                    // The -1 limit keeps trailing empty fields, so a row ending in "^" still has
                    // four columns.
                    String[] arCols = arRows[i].split("\\^", -1);
                    // A row with fewer than four columns, or an icon that is not a valid URI,
                    // throws and ends the loop. Rows already added stay, and onDataComplete still
                    // runs.
                    mChans.add(new Video(arCols[0], arCols[1], new URI(arCols[2]), arCols[3]));
                }
            } catch (Exception ex) {
            }
            onDataComplete();
        }
    }
}
