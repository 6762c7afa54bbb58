package com.norrelio.util;

/**
 * Counts totalMs down in steps of tickMs on the thread that runs it. onTick gets the elapsed time,
 * from 0 up to totalMs, then onCompleted follows. Interrupting the thread ends the countdown with
 * onInterrupted alone.
 */
public class Countdown implements Runnable {

    public interface CountdownCallback {
        void onTick(int passedInMilliseconds);

        void onCompleted();

        void onInterrupted();
    }

    private final int mTotalMilliseconds;
    private final int mTickMilliseconds;
    private final CountdownCallback mCallback;

    public Countdown(int totalMilliseconds, int tickMilliseconds, CountdownCallback callback) {
        mTotalMilliseconds = totalMilliseconds;
        mTickMilliseconds = tickMilliseconds;
        mCallback = callback;
    }

    @Override
    public void run() {
        int passed = 0;
        try {
            while (passed < mTotalMilliseconds) {
                mCallback.onTick(passed);
                Thread.sleep(Math.min(mTickMilliseconds, mTotalMilliseconds - passed));
                passed = Math.min(passed + mTickMilliseconds, mTotalMilliseconds);
            }
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (mTotalMilliseconds > 0) {
                mCallback.onTick(passed);
            }
        } catch (InterruptedException e) {
            mCallback.onInterrupted();
            return;
        }
        mCallback.onCompleted();
    }
}
