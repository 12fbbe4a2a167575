/*
 * Loads contact photos in the background and shows them in list row image views. loadPhoto keys
 * each view by contact id, or by thumbnail URI when there is no id, and answers at once from the
 * bitmap cache or the no-photo set. Otherwise it shows the placeholder and posts a read to a
 * lazily started worker thread. The result comes back on the main looper, where it fills the cache
 * or the no-photo set and is drawn only if the view still carries the same key. clear drops queued
 * work; release also empties both stores and stops the thread.
 */
package data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.service.meetingschedule.R;

import java.io.InputStream;

/**
 * Loads contact thumbnails from the contacts provider into the image views of list rows, off the
 * UI thread. Photos are cached by contact id; a view that is rebound before its photo arrives
 * gets only the photo of its latest row.
 */
public class ContactImageLoader {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * LruCache without a sizeOf override counts entries, so at most 64 bitmaps are kept and the
     * least recently used is evicted first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(64);
    /** Contact ids known to have no photo, so they are not queried again. */
    private final java.util.Set<String> noPhoto = new java.util.HashSet<>();
    private HandlerThread worker;
    private Handler workerHandler;

    public ContactImageLoader(Context context) {
        // Keeps the application context when there is one, so the loader refers to the
        // process-wide context rather than the caller's.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Shows the photo of the contact in {@code view} (an ImageView or QuickContactBadge). Without a
     * contact or a photo the view shows its placeholder.
     */
    public void loadPhoto(final View view, final String contactId, final String thumbnailUri) {
        if (!(view instanceof ImageView)) {
            return;
        }
        final ImageView imageView = (ImageView) view;
        final String key = TextUtils.isEmpty(contactId) ? thumbnailUri : contactId;
        // The tag is set before any early return, so a load still running for this view's previous
        // row fails the key check at delivery and cannot overwrite it.
        imageView.setTag(R.id.contact_photo_key, key);
        if (TextUtils.isEmpty(key) || noPhoto.contains(key)) {
            showPlaceholder(imageView);
            return;
        }
        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The placeholder replaces whatever a recycled view showed for its previous row while the
        // photo is read.
        showPlaceholder(imageView);
        workerHandler().post(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = readPhoto(contactId, thumbnailUri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            cache.put(key, bitmap);
                        } else {
                            // A failed or empty read is remembered, so the key is not queried
                            // again until release empties the set.
                            noPhoto.add(key);
                        }
                        // Example: a row bound to contact 12 and then rebound to 40 now has tag
                        // 40; the late bitmap for 12 is cached but not drawn.
                        if (key.equals(imageView.getTag(R.id.contact_photo_key)) && bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** Cancels the loads not started yet; the cache is kept. */
    public void clear() {
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        // Removing main-thread callbacks also drops reads that finished but were not delivered, so
        // their results are neither cached nor recorded as missing.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Cancels pending loads, frees the cache and stops the worker thread. */
    public void release() {
        clear();
        cache.evictAll();
        noPhoto.clear();
        if (worker != null) {
            // After quit, the next loadPhoto starts a fresh thread through workerHandler().
            worker.quit();
            worker = null;
            workerHandler = null;
        }
    }

    public void close() {
        release();
    }

    private Handler workerHandler() {
        if (workerHandler == null) {
            // Created on first use, so a loader that never loads a photo starts no thread.
            worker = new HandlerThread("ContactImageLoader");
            worker.start();
            workerHandler = new Handler(worker.getLooper());
        }
        return workerHandler;
    }

    private static void showPlaceholder(ImageView view) {
        view.setImageResource(android.R.drawable.ic_menu_myplaces);
    }

    private Bitmap readPhoto(String contactId, String thumbnailUri) {
        ContentResolver resolver = context.getContentResolver();
        InputStream in = null;
        try {
            if (!TextUtils.isEmpty(thumbnailUri)) {
                in = resolver.openInputStream(Uri.parse(thumbnailUri));
            } else {
                // A digits-only key is a row id and is appended to the contacts URI; any other key
                // is treated as a lookup key and resolved, which yields null when no contact
                // matches.
                Uri contact = TextUtils.isDigitsOnly(contactId)
                        ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId))
                        : ContactsContract.Contacts.lookupContact(resolver,
                                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactId));
                if (contact != null) {
                    in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact);
                }
            }
            // decodeStream returns null for data it cannot decode, which the caller records as no
            // photo.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // A contact that was deleted or is not readable just shows the placeholder.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    /**
     * These subclasses add nothing and behave exactly like ContactImageLoader.
     */
    public static class ContactPhotoHelper extends ContactImageLoader {
        public ContactPhotoHelper(Context context) {
            super(context);
        }
    }

    public static class AdapterHelper extends ContactImageLoader {
        public AdapterHelper(Context context) {
            super(context);
        }
    }

    public static class ShareHelper extends ContactImageLoader {
        public ShareHelper(Context context) {
            super(context);
        }
    }

    public static class DataHelper extends ContactImageLoader {
        public DataHelper(Context context) {
            super(context);
        }
    }

    public static class SuggestionHelper extends ContactImageLoader {
        public SuggestionHelper(Context context) {
            super(context);
        }
    }

    public static class ImageLoader extends ContactImageLoader {
        public ImageLoader(Context context) {
            super(context);
        }
    }
}
