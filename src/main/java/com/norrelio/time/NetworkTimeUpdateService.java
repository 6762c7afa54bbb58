package com.norrelio.time;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.List;

/**
 * Sets the device clock from the first of a list of time sources that answers: when given the
 * list, then once a day, and every minute while none answers.
 */
public class NetworkTimeUpdateService
{
	private static final String TAG = "NetworkTimeUpdateService";
	
	private static final long POLLING_INTERVAL = 24 * 60 * 60 * 1000; // 1 day
	private static final long RETRY_INTERVAL = 60 * 1000; // 1 min
	
	private final AlarmManager mAlarmManager;
	private HandlerThread mThread;
	private Handler mHandler;
	private List<TrustedTime> mTrustedTimeList;
	
	private final Runnable mPoll = new Runnable()
	{
		@Override
		public void run()
		{
			poll();
		}
	};
	
	public NetworkTimeUpdateService(Context context)
	{
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	public void start()
	{
		mThread = new HandlerThread(TAG);
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}
	
	public void stop()
	{
		mThread.quit();
	}
	
	public void setTrustedTimeList(List<TrustedTime> list)
	{
		mTrustedTimeList = list;
		mHandler.post(mPoll);
	}
	
	private void poll()
	{
		List<TrustedTime> list = mTrustedTimeList;
		
		// this poll reads the latest list and schedules the next one: drop any other pending
		mHandler.removeCallbacks(mPoll);
		if(list.isEmpty())
			return;
		
		for(TrustedTime trustedTime : list)
		{
			if(trustedTime.forceRefresh())
			{
				long time = trustedTime.currentTimeMillis();
				
				Log.i(TAG, "set time " + time + " from " + trustedTime);
				mAlarmManager.setTime(time);
				mHandler.postDelayed(mPoll, POLLING_INTERVAL);
				return;
			}
		}
		
		Log.w(TAG, "no time server answered, retry in " + RETRY_INTERVAL + " ms");
		mHandler.postDelayed(mPoll, RETRY_INTERVAL);
	}
}
