package base;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its last result: it hands the cached data back on start and only
 * loads again when there is none or the content changed.
 */
public abstract class DataLoader<D> extends AsyncTaskLoader<D> {

    private D data;

    public DataLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D result) {
        if (isReset()) {
            return;
        }
        data = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }

    /** The same cached loader under the name some callers use. */
    public abstract static class BaseLoader<D> extends DataLoader<D> {
        public BaseLoader(Context context) {
            super(context);
        }
    }
}
