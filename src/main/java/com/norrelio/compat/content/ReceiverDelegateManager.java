/*
 * Keeps one manager per Application, which wraps each registered BroadcastReceiver in a
 * ReceiverDelegateImpl that is registered in its place. Broadcasts whose action matches an added
 * DelegateIntentFilter go to that filter's onReceive on a shared two-thread scheduled executor,
 * and all other broadcasts go straight to the wrapped receiver. Each wrapper runs at most one task
 * at a time: a new matching broadcast or unregistering cancels the previous task and waits for it
 * while it is running. Filters pass intents on through a Handler bound to the thread that built
 * the manager, and they can ask for reruns through tryagain.
 */
package com.norrelio.compat.content;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ReceiverDelegateManager {
    public interface RegisterReceiverFunction {
      Intent apply(BroadcastReceiver receiver, IntentFilter filter);
    }

    public interface UnregisterReceiverFunction {
      void apply(BroadcastReceiver receiver);
    }

    private static final String TAG = "ReceiverDelegateManager";
    private static final boolean DEBUG = false;

    private static final ScheduledExecutorService gScheduledExecutorService
        = Executors.newScheduledThreadPool(2);
    /**
     * Entries are never removed here, so each manager lives as long as the process.
     */
    private static final Map <Application, ReceiverDelegateManager> gInstances
        = new Hashtable <Application, ReceiverDelegateManager>();

    public static ReceiverDelegateManager forApplication(Application app) {
      synchronized (gInstances) {
        ReceiverDelegateManager manager = gInstances.get(app);
        if (manager == null) {
          manager = new ReceiverDelegateManager(app);
          gInstances.put(app, manager);
        }
        return manager;
      }
    }

    private final Application mApp;
    private final Map <BroadcastReceiver, ReceiverDelegateImpl> mReceiverDelegates
        = new Hashtable <BroadcastReceiver, ReceiverDelegateImpl>();
    private final List <DelegateIntentFilter> mDelegateIntentFilters
        = new ArrayList <DelegateIntentFilter>();
    /**
     * A Handler made with no arguments binds to the creating thread's Looper; the shown callers
     * reach forApplication from onCreate, so deliveries post to the main thread.
     */
    private final Handler mHandler = new Handler();

    public ReceiverDelegateManager(Application app) {
      mApp = app;
    }

    /**
     * The same receiver always reuses one wrapper, even across several registrations; a null
     * receiver is passed through as null, as used to fetch sticky intents.
     */
    public Intent delegate(RegisterReceiverFunction func, BroadcastReceiver receiver, IntentFilter filter) {
      ReceiverDelegateImpl impl = null;
      if (receiver != null) {
        synchronized (mReceiverDelegates) {
          impl = mReceiverDelegates.get(receiver);
          if (impl == null) {
            impl = new ReceiverDelegateImpl(receiver);
            mReceiverDelegates.put(receiver, impl);
          }
        }
      }
      return func.apply(impl, filter);
    }

    /**
     * Receivers without a wrapper are unregistered as given; otherwise the wrapper is unregistered
     * and then released, which cancels its pending task and drops deliveries still queued.
     */
    public void delegate(UnregisterReceiverFunction func, BroadcastReceiver receiver) {
      ReceiverDelegateImpl impl = null;
      synchronized (mReceiverDelegates) {
        impl = mReceiverDelegates.remove(receiver);
      }
      if (impl == null) {
        func.apply(receiver);
        return;
      }
      func.apply(impl);
      impl.release();
    }

    public void addFilter(DelegateIntentFilter filter) {

      synchronized (mDelegateIntentFilters) {
        // Adding a filter that is already present leaves the list unchanged.
        if (!mDelegateIntentFilters.contains(filter)) {
          mDelegateIntentFilters.add(filter);
        }
      }
    }

    public void removeFilter(DelegateIntentFilter filter) {
      synchronized (mDelegateIntentFilters) {
        mDelegateIntentFilters.remove(filter);
      }
    }

    /**
     * One per intercepted broadcast; filterState persists across reruns of the same task, and a
     * tryAgainDelay of -1 means no rerun was requested.
     */
    private static class TaskState {
      public final Bundle filterState = new Bundle();
      public boolean running = false;
      public ReceiverDelegate delegate = null;
      public Runnable runnable = null;
      public ScheduledFuture <?> future = null;
      public long tryAgainDelay = -1;
      public final DelegateIntentFilter filter;
      public final Context context;
      public final Intent intent;

      public TaskState(DelegateIntentFilter filter, Context context, Intent intent) {
        super();
        this.filter = filter;
        this.context = context;
        this.intent = intent;
      }
    };

    private class ReceiverDelegateImpl extends BroadcastReceiver {
      private boolean mReleased = false;
      private TaskState mCurrentState = null;
      private final BroadcastReceiver mReceiver;

      public ReceiverDelegateImpl(BroadcastReceiver mReceiver) {
        super();
        this.mReceiver = mReceiver;
      }

      public synchronized void release() {
        mReleased = true;
        cancel();
      }

      /**
       * Cancels the future and interrupts it if it is running; while the task is mid-run this
       * waits, releasing the monitor, until execute clears running and notifies, and it returns
       * once no task remains.
       */
      public synchronized void cancel() {
        while (true) {
          if (mCurrentState == null) {
            return;
          }
          mCurrentState.future.cancel(true);
          if (!mCurrentState.running) {
            break;
          }
          try {
            wait();
          } catch (Exception e) {}
        }
        mCurrentState = null;
        notifyAll();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        synchronized (mDelegateIntentFilters) {
          for (DelegateIntentFilter filter: mDelegateIntentFilters) {
            // Only the action is compared and the first matching filter wins; a matched broadcast
            // reaches the receiver only if that filter delivers it.
            if (filter.matchAction(action)) {
              prepare(filter, context, intent);
              return;
            }
          }
        }

        mReceiver.onReceive(context, intent);
      }

      private synchronized void prepare(final DelegateIntentFilter filter, final Context context, final Intent intent) {
        /* cancel the previous one */
        cancel();
        // After release no new task is started, so intercepted broadcasts are ignored.
        if (!mReleased) {
          final TaskState state = new TaskState(filter, context, intent);

          state.delegate = new ReceiverDelegate() {
            @Override
            public Application getApplication() {
              return mApp;
            }

            @Override
            public BroadcastReceiver getReceiver() {
              return mReceiver;
            }

            @Override
            public void deliver(Context c, Intent i) {
              // Calls made after the filter's onReceive has returned, e.g. from another thread,
              // throw IllegalStateException.
              if (!state.running) {
                throw new IllegalStateException();
              }
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  // Checked when the post runs, so a delivery queued before unregistering is
                  // dropped.
                  if (!mReleased) {
                    mReceiver.onReceive(c, i);
                  }
                }
              });
            }

            @Override
            public void tryagain(long delayInMillis) {
              if (!state.running) {
                throw new IllegalStateException();
              }
              // The last call wins; execute reads it only after onReceive returns.
              state.tryAgainDelay = delayInMillis;
            }
          };

          state.runnable = new Runnable() {
            @Override
            public void run() {
              execute(state);
            }
          };

          // A delay of 0 runs the task as soon as an executor thread is free.
          state.future = gScheduledExecutorService.schedule(state.runnable, 0, TimeUnit.MILLISECONDS);

          mCurrentState = state;
          notifyAll();
        }
      }

      private void execute(TaskState state) {
        synchronized (this) {
          // If the task was cancelled before a thread picked it up, running stays false and the
          // filter is skipped; resetting the delay makes only this run's tryagain count.
          if (!state.future.isCancelled()) {
            state.running = true;
          }
          state.tryAgainDelay = -1;
        }

        if (state.running) {
          try {
            state.filter.onReceive(state.delegate, state.context, state.intent, state.filterState);
          } catch (RuntimeException e) {
            synchronized (this) {
              state.running = false;
              if (mCurrentState == state) {
                mCurrentState = null;
                notifyAll();
              }
            }
            throw e;
          }
        }

        synchronized (this) {
          state.running = false;
          // Example: after tryagain(60000) the same runnable is scheduled again 60 s later with
          // the same TaskState and filterState, and mCurrentState still points to it, so cancel
          // stops the new future.
          if (state.future.isCancelled() || state.tryAgainDelay < 0) {
            // Set current state to null if the task is canceled or needn't try again.
            if (mCurrentState == state) {
              mCurrentState = null;
              notifyAll();
            }
            return;
          }
          state.future = gScheduledExecutorService.schedule(state.runnable, state.tryAgainDelay, TimeUnit.MILLISECONDS);
        }
      }
    }

}
