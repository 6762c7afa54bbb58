/*
 * Asks an NTP server for the time with one 48-byte SNTP client packet over UDP, and keeps the
 * answer as server time plus the elapsed-realtime tick it arrived at. forceRefresh fills both
 * fields and currentTimeMillis carries them forward. The private helpers convert between Java
 * milliseconds and NTP timestamps, which are 32 bits of seconds since 1900 followed by a 32-bit
 * fraction.
 */
package com.norrelio.time;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The time of an NTP server, asked by SNTP (RFC 4330) over UDP.
 */
public class NtpTrustedTime implements TrustedTime
{
	private static final String TAG = "NtpTrustedTime";
	
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_VERSION = 3;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int TIMEOUT = 20000;
	
	// seconds from 1900-01-01 (NTP era 0) to 1970-01-01, 17 leap years
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
	
	private final String mHost;
	private final int mPort;
	private long mCachedTime;
	private long mCachedElapsedRealtime;
	
	public NtpTrustedTime(Context context, String host, int port)
	{
		mHost = host;
		// A port of -1 selects the standard NTP port 123.
		mPort = port == -1 ? NTP_PORT : port;
	}
	
	@Override
	public boolean forceRefresh()
	{
		try(DatagramSocket socket = new DatagramSocket())
		{
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			
			socket.setSoTimeout(TIMEOUT);
			// The first byte holds mode 3 (client) in its low three bits and version 3 in bits 3
			// to 5.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
			// The local clock goes in the transmit timestamp field; the same buffer then receives
			// the answer, which overwrites it.
			writeTimeStamp(buffer, 40, System.currentTimeMillis());
			
			long requestTicks = SystemClock.elapsedRealtime();
			socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(mHost), mPort));
			socket.receive(new DatagramPacket(buffer, buffer.length));
			long responseTicks = SystemClock.elapsedRealtime();
			
			long receiveTime = readTimeStamp(buffer, 32);
			long transmitTime = readTimeStamp(buffer, 40);
			
			// A server answer must have mode 4, and stratum 0 marks a server with no usable time,
			// so either case is refused.
			if((buffer[0] & 0x7) != NTP_MODE_SERVER || buffer[1] == 0)
			{
				Log.w(TAG, "forceRefresh " + mHost + ": no valid answer (mode " + (buffer[0] & 0x7) +
					", stratum " + buffer[1] + ")");
				return false;
			}
			
			// the answer left the server at transmitTime and took half the round trip
			// less the server's own processing time to come back
			long roundTrip = (responseTicks - requestTicks) - (transmitTime - receiveTime);
			
			// Example: ticks 1000 and 1100, with the server holding the request for 10 ms, give a
			// round trip of 90 and a time of transmitTime + 45.
			mCachedTime = transmitTime + roundTrip / 2;
			mCachedElapsedRealtime = responseTicks;
			Log.d(TAG, "forceRefresh " + mHost + ": " + mCachedTime + ", round trip " + roundTrip + " ms");
			return true;
		}
		catch(Exception e)
		{
			Log.w(TAG, "forceRefresh " + mHost + " failed: " + e);
			return false;
		}
	}
	
	@Override
	public long currentTimeMillis()
	{
		return mCachedTime + (SystemClock.elapsedRealtime() - mCachedElapsedRealtime);
	}
	
	@Override
	public String toString()
	{
		return "ntp://" + mHost + ":" + mPort;
	}
	
	private static long readTimeStamp(byte[] buffer, int offset)
	{
		long seconds = readUnsigned32(buffer, offset);
		long fraction = readUnsigned32(buffer, offset + 4);
		
		// A fraction of 0x80000000 is half a second: times 1000 and shifted right by 32 it gives
		// 500 ms, and the product stays within a long.
		return (seconds - OFFSET_1900_TO_1970) * 1000 + ((fraction * 1000) >>> 32);
	}
	
	private static long readUnsigned32(byte[] buffer, int offset)
	{
		return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16) |
			((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
	}
	
	private static void writeTimeStamp(byte[] buffer, int offset, long time)
	{
		long seconds = time / 1000 + OFFSET_1900_TO_1970;
		// The inverse: 500 ms shifted left by 32 and divided by 1000 gives 0x80000000. Each field
		// is then written big-endian, with the byte cast keeping the low eight bits.
		long fraction = ((time % 1000) << 32) / 1000;
		
		for(int i = 0; i < 4; i++)
		{
			buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
			buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}
}
