/*
 * Loads a bitmap for an ImageView off the UI thread. download tags the view with the URL and
 * starts a BitmapDownloaderTask. The task fetches and decodes the image in doInBackground, then on
 * the UI thread sets it only if the view's tag still equals the URL it fetched. Each call makes
 * its own HTTP request, and nothing is cached.
 */
package ie.valvovo.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.widget.ImageView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import java.io.InputStream;

/**
 * Fetches an image in the background and sets it on the ImageView. A view that has been given
 * another URL meanwhile (a recycled grid cell) keeps the newer image.
 */
public class ImageDownloader {

    public void download(String url, ImageView imageView) {
        // The tag records the latest URL asked for this view. It is set before the task starts so
        // onPostExecute can compare against it.
        imageView.setTag(url);
        new BitmapDownloaderTask(imageView).execute(url);
    }

    /**
     * Being static, the task holds no reference to the downloader, only the view and its URL.
     */
    private static class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView mImageView;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the second only
         * after the first returns.
         */
        private String mUrl;

        BitmapDownloaderTask(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            mUrl = params[0];
            final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
            HttpGet getRequest = null;
            try {
                getRequest = new HttpGet(mUrl);
                HttpResponse response = client.execute(getRequest);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return null;
                }
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        // decodeStream returns null for data it cannot decode as an image, which
                        // onPostExecute treats like a failed fetch.
                        return BitmapFactory.decodeStream(inputStream);
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }
            } catch (Exception e) {
                // getRequest is null only if the HttpGet constructor itself threw, for example on
                // a malformed URL.
                if (getRequest != null) {
                    getRequest.abort();
                }
            } finally {
                client.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Example: a cell is tagged with icon A, recycled, then tagged with icon B. If A's
            // task finishes last, the tag is B, so A's bitmap is dropped. A null bitmap leaves the
            // view as it is.
            if (bitmap != null && mUrl.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
