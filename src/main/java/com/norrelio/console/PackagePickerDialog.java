/*
 * Shows a progress dialog that searches removable storage for a single update package whose file
 * extension matches the application's configured system-update extension. onStart collects mounted
 * removable volumes into a queue, registers for media-mounted broadcasts that add more mount
 * points, and starts a worker thread that takes mount points one at a time. The queue object
 * doubles as the lock and wait/notify monitor for all state shared between the UI thread, the
 * receiver and the worker. The worker stops when exactly one matching file is found, when onStop
 * clears the running flag, or on error, and then posts dismiss to the UI thread; callers read the
 * result through getPackageUri afterwards.
 */
package com.norrelio.console;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.norrelio.compat.storage.StorageManagerCompat;
import com.norrelio.compat.storage.StorageVolumeCompat;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.LinkedList;

public class PackagePickerDialog extends ProgressDialog {
    private static final String TAG = "PackagePickerDialog";
    private static final boolean DEBUG = false;

    /**
     * Created when the dialog is constructed, so posted runnables run on that thread's looper; the
     * worker uses it to hand setMessage and dismiss back to the UI.
     */
    private Handler mHandler = new Handler();
    /**
     * Identifies the one live worker; the worker compares itself to this field under the lock and
     * quits once onStop has nulled it.
     */
    private Thread mThread = null;
    /**
     * Queue of directories still to scan; also the monitor guarding mPackageUri, mRunning and
     * mThread, and the object the worker waits on.
     */
    private LinkedList<File> mMountPoints = new LinkedList<File>();
    private boolean mRunning = false;
    private boolean mCanceled = false;
    private URI mPackageUri = null;

    public PackagePickerDialog(Context context) {
        super(context);
    }

    public PackagePickerDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Returns null after cancel() even if a package was found, so a dismissed-by-user dialog never
     * yields a path.
     */
    public String getPackageUri() {
        if (!mCanceled) {
            synchronized (mMountPoints) {
                return mPackageUri == null ? null : mPackageUri.toString();
            }
        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        // Resets the result and queue and sets mRunning before the worker starts, so the first
        // loop check sees the new session's state.
        synchronized (mMountPoints) {
            mPackageUri = null;
            mMountPoints.clear();
            StorageManagerCompat sm = StorageManagerCompat.getInstance(context);
            for (StorageVolumeCompat volume: sm.getStorageVolumes()) {
                // Only volumes that are both removable and currently mounted are queued; built-in
                // storage is never searched.
                if (volume.isRemovable() && volume.getState().equals(Environment.MEDIA_MOUNTED)) {
                    mMountPoints.addLast(volume.getPathFile());
                }
            }
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            // Media-mounted broadcasts carry a file: URI of the mount path, so the filter must
            // name that scheme or no intents match.
            intentFilter.addDataScheme("file");
            context.registerReceiver(mMediaMountedReceiver, intentFilter);
            mRunning = true;
            mCanceled = false;
        }
        setMessage(context.getString(R.string.scan_usb_packages));
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                threadProc();
            }
        });
        mThread.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        synchronized (mMountPoints) {
            mMountPoints.clear();
            // Wakes a worker blocked in wait(); it then sees mRunning false or a different mThread
            // and exits, posting dismiss.
            mMountPoints.notifyAll();
            context.unregisterReceiver(mMediaMountedReceiver);
            mRunning = false;
            if(mThread != null) {
                mThread = null;
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        mCanceled = true;
    }


    private void onMediaMounted(Intent intent) {
        synchronized (mMountPoints) {
            if (mRunning) {
                try {
                    File mountPoint = new File(intent.getData().getPath());
                    // File equality compares paths, so a volume already queued or re-announced is
                    // scanned at most once while it stays queued.
                    if (!mMountPoints.contains(mountPoint)) {
                        mMountPoints.addLast(mountPoint);
                        // Wakes the worker if it is waiting on an empty queue.
                        mMountPoints.notifyAll();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private void threadProc() {
        try {
            final Context context = getContext();
            final String fileExtension =
                    ((SignageServiceApp)context.getApplicationContext()).getSystemUpdateFileExtension();
            // Accepts regular files whose text after the last dot equals the configured extension,
            // ignoring case: with extension "pkg", "update.PKG" has a dot at 6 and ext "PKG", so
            // it matches. A name with no dot (index -1) or a leading dot only (index 0) is
            // rejected by the extIndex < 1 test.
            final FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    try {
                        if (!file.isFile()) {
                            return false;
                        } else {
                            String fileName = file.getName();
                            int extIndex = fileName.lastIndexOf(".");
                            if (extIndex < 1 || extIndex >= fileName.length()) {
                                return false;
                            } else {
                                String ext = fileName.substring(extIndex + 1);
                                return ext.equalsIgnoreCase(fileExtension);
                            }
                        }
                    } catch (Exception ex) {
                        // ignore exception, return false.
                    }
                    return false;
                }
            };

            while (mRunning) {

                File mountPoint;
                synchronized (mMountPoints) {
                    // After onStop nulls mThread, or a newer onStart replaces it, this worker
                    // returns without posting dismiss.
                    if (mThread != Thread.currentThread()) {
                        return;
                    }
                    if (mMountPoints.size() > 0) {
                        mountPoint = mMountPoints.pollFirst();
                    } else {
                        // Releases the lock while waiting; onMediaMounted and onStop notify, and
                        // continue re-checks mRunning before touching the queue.
                        mMountPoints.wait();
                        continue;
                    }
                }

                try {
                    // listFiles returns null when the path cannot be listed; the resulting
                    // exception is caught below and the loop moves to the next mount point.
                    File[] packageFiles = mountPoint.listFiles(fileFilter);
                    // Exactly one match is a result; more than one only changes the message and
                    // scanning goes on; zero silently moves on.
                    if (packageFiles.length == 1) {
                        synchronized (mMountPoints) {
                            if (mRunning && mThread != Thread.currentThread()) {
                                return;
                            }
                            mPackageUri = packageFiles[0].toURI();
                            break;
                        }
                    } else if (packageFiles.length > 1) {
                        setMessageInThreadProc(context.getString(R.string.too_many_packages));
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        // Reached on a found package, on mRunning turning false, or on an outer exception, so the
        // dialog closes itself in each of these cases.
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        } catch (Exception ex) {}
    }

    private void setMessageInThreadProc(final String message) {
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setMessage(message);
                }
            });
        } catch (Exception ex) {

        }
    }

    private BroadcastReceiver mMediaMountedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onMediaMounted(intent);
        }

    };
}
