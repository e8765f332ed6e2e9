/*
 * Fetches an image over HTTP from the configured server and decodes it into a Bitmap off the
 * caller's thread. All loaders share one static single-thread executor, so requests run one at a
 * time in submission order. Results come back through Callback on that executor's thread, not the
 * caller's, and releaseExecutor shuts the shared executor down for every loader.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvirex.cloudlarkxrkit.Config;
import com.evvirex.cloudlarkxrkit.XrSystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 获取一些资源图片用于Loading,注意asset资源变成bitmap渲染的时候需要Y轴翻转一下
 * 当前版本固定从服务器获取图片资源
 */

class BitmapLoader {

    public static String IMAGE_START_LOGO = "/images/start_logo.png";
    public static String IMAGE_FOOTER_LOGO = "/images/footer.png";
    private static final String TAG = "BitmapLoader";

    /**
     * Static and single-threaded: every instance queues its work here, and after releaseExecutor
     * any further getBitmap call is rejected by the executor.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private String mAssetUrl = "";
    private Callback mCallback = null;

    public static void releaseExecutor(){
        sExecutor.shutdown();
    }

    public interface Callback {
        public void onSuccess(Bitmap bitmap);
        public void onFail(String msg);
    }

    BitmapLoader(String assetUrl){
        mAssetUrl = assetUrl;
    }

    BitmapLoader(String assetUrl, Callback callback){
        mAssetUrl = assetUrl;
        mCallback = callback;
    }

    /**
     * The callback is stored in a field and read only when the task runs, so a second getBitmap on
     * the same instance before the first task runs sends both results to the newer callback.
     */
    public void getBitmap(Callback callback){
        mCallback = callback;
        sExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                Config config = XrSystem.getConfig();
                URL url = new URL("http://" + config.serverIp + ":" + config.serverPort + mAssetUrl);
                connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    // decodeStream returns null rather than throwing when the bytes are not a
                    // decodable image, hence the separate failure branch.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap != null) {
                        if (mCallback != null)
                            mCallback.onSuccess(bitmap);
                    } else {
                        if (mCallback != null)
                            mCallback.onFail("decode stream failed.");
                    }
                } else {
                    if (mCallback != null)
                        mCallback.onFail("Request Failed." + connection.getResponseCode());
                }
            } catch (IOException e) {
                if (mCallback != null)
                    mCallback.onFail(e.getLocalizedMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}
