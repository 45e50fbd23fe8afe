/*
 * Fetches a web page in the background to get its title and icon, then reports both, with the URL,
 * to a listener on the main thread. doInBackground normalizes the URL. fetchPage downloads and
 * parses the HTML and stores the title and the extracted icon URL in fields. downloadIcon saves
 * that icon to a temp file, then decodes and scales it. loadIcon falls back to a letter-avatar
 * default when any step fails, and onPostExecute reads the fields written in the background.
 */
package com.veltazo.wheellauncher.job;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.veltazo.wheellauncher.utils.DisplayUtils;
import com.veltazo.wheellauncher.utils.LetterAvatar;
import com.veltazo.wheellauncher.utils.UrlUtils;
import com.veltazo.wheellauncher.web.IconExtractor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

public class IconLoadTask extends AsyncTask<Void, Void, Void> {

    private final File tempDir;
    private Bitmap icon;
    private IconLoadListener listener;
    private UserAgentHolder userAgentHolder = new UserAgentHolder();
    private OkHttpClient httpClient = new OkHttpClient();
    private String defaultPage = "index.html";
    private String url;
    private String iconUrl = "";
    private String title = "";
    private WeakReference<Context> contextRef;

    public IconLoadTask(Context context, String url, IconLoadListener listener) {
        this.url = url;
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        // The temp folder under the app's files is created up front, because downloadIcon writes
        // into it.
        this.tempDir = new File(context.getFilesDir(), "temp");
        tempDir.mkdirs();
    }

    /**
     * On network or parse failure it returns false and title stays empty. The fetch uses the URL
     * as given; a trailing slash only changes the base URI, which gets index.html appended so
     * relative icon links resolve from that page.
     */
    private boolean fetchPage(String url) {
        String html;
        // Directory URLs get the default page as base URI for parsing
        String newUrl = url;
        if (newUrl.endsWith("/")) {
            newUrl += defaultPage;
        }

        try {
            html = fetchHtml(url);
            title = parseDocument(html, newUrl);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private String fetchHtml(String url) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("User-Agent", userAgentHolder.getUserAgent());
        builder.tag("TAG");
        Request request = builder.build();
        Response response = httpClient.newCall(request).execute();
        // The body is read whatever the status code, so an error page is parsed like any other
        // page.
        String html = response.body().string();
        response.body().close();
        return html;
    }

    private String parseDocument(String html, String url) {
        Document doc = Jsoup.parse(html, url);
        doc.outputSettings().escapeMode(Entities.EscapeMode.extended);
        iconUrl = IconExtractor.getInstance().extract(doc);
        return doc.title();
    }

    private void loadIcon() {
        if (fetchPage(url)) {
            // iconUrl holds the extracted icon URL at this point.
            icon = downloadIcon(iconUrl);
        }

        if (icon == null) {
            int iconSize = (int) DisplayUtils.dpToPx(48f, contextRef.get());
            icon = LetterAvatar.getDefaultIcon(contextRef.get(), iconSize);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The normalized URL overwrites the field, so the listener receives that form rather than
        // the one passed in.
        url = UrlUtils.normalize(url);
        loadIcon();
        return null;
    }

    public Bitmap downloadIcon(String url) {
        // Every call writes the same icon.png, overwriting whatever an earlier download left.
        File file = new File(tempDir, "icon.png");

        try {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.addHeader("User-Agent", userAgentHolder.getUserAgent());
            builder.tag("TAG");
            Request request = builder.build();

            // Closing the response closes its body and stream, also when the copy throws.
            try (Response response = httpClient.newCall(request).execute();
                 FileOutputStream output = new FileOutputStream(file)) {
                InputStream is = response.body().byteStream();
                byte[] data = new byte[1024 * 32];
                int count;

                while ((count = is.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
            }

        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            // The file may still hold an earlier site's icon.
            return null;
        }

        int iconSize = (int) DisplayUtils.dpToPx(48f, contextRef.get());

        try {
            // decodeFile gives null for data that is not an image, such as an HTML error page.
            // That case, and any exception while scaling, ends in a null return, which makes
            // loadIcon use the default icon.
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
            if (bmp != null) {
                return LetterAvatar.scaleBitmap(contextRef.get(), bmp, iconSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LetterAvatar.getDefaultIcon(contextRef.get(), iconSize);
        return null;
    }

    /**
     * Runs on the main thread after the background work; title may be empty, and icon is whatever
     * loadIcon settled on.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        if (listener != null) {
            listener.onIconLoaded(title, url, icon);
        }
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    class UserAgentHolder {

        /**
         * Every request sends this single-space User-Agent.
         */
        private String userAgent = " ";

        public String getUserAgent() {
            return userAgent;
        }
    }

    public interface IconLoadListener {
        void onIconLoaded(String title, String url, Bitmap icon);
    }
}
