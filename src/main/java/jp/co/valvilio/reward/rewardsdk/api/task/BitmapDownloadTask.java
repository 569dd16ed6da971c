package jp.co.valvilio.reward.rewardsdk.api.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.valvilio.reward.rewardsdk.api.model.BitmapResult;
import jp.co.valvilio.reward.rewardsdk.api.http.HttpConnections;
import jp.co.valvilio.reward.rewardsdk.api.callback.BitmapCallback;

/**
 * Downloads image bytes in the background and decodes them into a Bitmap on the main thread.
 */
public class BitmapDownloadTask extends AsyncTask<String, String, byte[]> {

    // URL
    private URL url;

    // bitmap callback
    private BitmapCallback callback;

    //Image name
    private String  imageName;

    /*** CONSTRUCTORS ***/

    /**
     * Constructor: BitmapDownloadTask
     *
     * Description: creates a new instance of this BitmapDownloadTask
     *
     * @param urlStr bitmap url
     * @param imageName name the image is handed back under
     * @param callback bitmap callback
     */
    public BitmapDownloadTask(String urlStr, String imageName, BitmapCallback callback) {
        // Set first, so the invalid-URL failure below can still reach the callback.
        this.callback = callback;
        try {
            url = new URL(urlStr);
            this.imageName = imageName;
        } catch (MalformedURLException e) {
            Log.d("LoyaltyKit", "Image URL is invalid");
            if (this.callback != null) {
                this.callback.downloadBitmapImageFailed("Image URL is invalid");
            }
            // On a bad URL, url stays null and imageName stays unset.
            cancel(true);
        }
    }

    /**
     * Maps a file extension to an image MIME type, or returns null for any other extension.
     */
    private String resolveMimeType() {
        String mimeType = null;
        String file = url.toString();
        // Throws StringIndexOutOfBoundsException if the URL has no ".", because lastIndexOf
        // returns -1. A query string after the extension makes every match fail.
        String extension = file.substring(file.lastIndexOf("."));

        // Matching is case-sensitive, so ".JPG" resolves to null.
        if (".jpeg".equals(extension) || ".jpg".equals(extension)) {
            mimeType = "image/jpeg";
        } else if (".png".equals(extension)) {
            mimeType = "image/png";
        } else if (".gif".equals(extension)) {
            mimeType = "image/gif";
        } else if (".bmp".equals(extension)) {
            mimeType = "image/bmp";
        }

        return mimeType;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        // HTTP connection to api
        HttpURLConnection connection = null;
        // Input stream - used to receive data
        InputStream inputStream = null;
        // Temporary byte array output stream, used for streaming data
        ByteArrayOutputStream baos = null;
        byte[] imgBytes = null;
        try {
            // Opened without a cookie override, unlike ApiRequestTask.
            connection = HttpConnections.open(url);
            // If the connection is not null
            if (connection != null) {
                // Set the HTTP method
                connection.setRequestMethod("GET");
                // Set the read timeout
                connection.setReadTimeout(8000);
                // Set the connection timeout
                connection.setConnectTimeout(8000);
                // Ensure that connections close
                connection.setRequestProperty("Connection", "close");
                // Runs before connect, because request properties cannot be set after the
                // connection is made.
                String mimeType = resolveMimeType();
                if (null != mimeType) {
                    connection.setRequestProperty("Accept", mimeType);
                }

                // Open the connection
                connection.connect();

                int responseCode = connection.getResponseCode();
                Log.d("LoyaltyKit", "API response code: " + responseCode);
                // If the response code is OK (200)
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Retrieve the input stream from the connection
                    inputStream = connection.getInputStream();
                } else {
                    // Retrieve error body stream from connection
                    inputStream = connection.getErrorStream();
                    // The error stream may be null; it is drained before it is closed in finally.
                    if (inputStream != null) {
                        //Used to drain the stream
                        byte[] buffer = new byte[8096];
                        // Read bytes from the stream
                        while (inputStream.read(buffer) > 0) ;
                    }
                    // Always null here, which onPostExecute reports as the failed download; the
                    // finally block still closes the stream and disconnects.
                    return imgBytes;
                }
                // Define a buffer for writing to
                byte[] buffer = new byte[8096];
                baos = new ByteArrayOutputStream();
                // Read bytes from the stream
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    // Write for each byte read
                    baos.write(buffer, 0, bytesRead);
                }
                // Keep the downloaded bytes
                imgBytes = baos.toByteArray();
            } else {
                // A null connection is reported as a failed download too.
                return imgBytes;
            }
        } catch (IOException e) {
            Log.d("LoyaltyKit", "Connection failed");
            // An IOException is reported through the callback from onPostExecute.
            return imgBytes;
        } finally {

            // Attempt to close the baos
            if (baos != null) {
                // Close the stream
                try {
                    // Close the stream
                    baos.close();
                } catch (IOException e) {
                    Log.d("LoyaltyKit", "Body close failed");
                }
            }
            // Attempt to close the input stream
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.d("LoyaltyKit", "Image download InputStream close failed");
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a 200 response; the result may be an empty array.
        return imgBytes;
    }

    @Override
    protected void onPostExecute(byte[] imgBytes) {
        // Return from the super class definition
        super.onPostExecute(imgBytes);

        // Decode the downloaded bytes, if any
        Bitmap bitmap = null;
        // decodeByteArray returns null for bytes it cannot decode.
        if (null != imgBytes && imgBytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
        }

        // Callback the bitmap on response acquired
        if (null != callback && null != bitmap) {
            //New BitmapResult
            BitmapResult bitmapResult = new BitmapResult();
            bitmapResult.setImageName(imageName);
            bitmapResult.setBitmap(bitmap);
            // New callback with response
            callback.downloadBitmapImage(bitmapResult);
        } else if (null != callback) {
            // Failures are told here on the main thread, as the image is
            callback.downloadBitmapImageFailed(null == imgBytes ? "Image download Connection failed" : "Image decode failed");
        }
    }
}
