/*
 * Runs an SSDP responder that answers multicast root-device searches with the address of a device
 * description URL. onStartCommand starts one SSDPHandler thread per network interface that has a
 * non-loopback IPv4 address, and registers a connectivity-change receiver that rebuilds that set
 * of threads; onDestroy stops the threads and unregisters the receiver. Each handler joins the
 * SSDP multicast group on its own interface, parses incoming datagrams with parseSSDPInfo, and
 * sends a unicast 200 OK to the sender of each matching M-SEARCH. The service callbacks and the
 * receiver share m_SSDPHandlerList, and they lock on the set itself before touching it.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.compat.os.BuildCompat;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Answers SSDP discovery requests for the UPnP root device.
 *
 * Multicast settings:
 * PORT: 1900
 * IP: 239.255.255.250
 * LOCATION: http://{address}:8080/upnphost/desc.xml
 *
 *<strong>Multicast Receive Packet</strong>
 * <pre>
 * M-SEARCH * HTTP/1.1
 * HOST: 239.255.255.250:1900
 * MAN: "ssdp:discover"
 * MX: 5
 * ST: upnp:rootdevice
 * </pre>
 *
 *<strong>Multicast Send Packet</strong>
 * <pre>
 * HTTP/1.1 200 OK
 * CACHE-CONTROL: max-age=1800
 * DATE: {date}
 * EXT:
 * LOCATION: http://{address}:8080/upnphost/desc.xml
 * SERVER: Android/4.0.3, UPnP/1.0, NorreLioUpnpService/1.0
 * X-User-Agent: redsonic
 * ST: upnp:rootdevice
 * USN: uuid:{player id}::upnp:rootdevice
 * </pre>
 */
public class UPnPService extends Service {
	private static final String TAG = "UPnPService";
	private static final boolean DEBUG = false;

	/**
	 * SimpleDateFormat is not thread-safe, and every handler thread formats with this one
	 * instance, so the response builder locks it while formatting.
	 */
	private static final SimpleDateFormat HTTP_DATE_FORMAT =
			new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
	static {
		// Fixing the zone to GMT makes the DATE header independent of the device time zone, so the
		// Z field always prints +0000.
		HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Holds the threads currently running an SSDPHandler. refreshSSDPHandlers and
	 * removeSSDPHandlers both lock this set, so a connectivity broadcast and onDestroy cannot
	 * change it at the same time.
	 */
	private Set<Thread> m_SSDPHandlerList = new HashSet<Thread>();

	private static String SSDP_MULTICAST_HOST	= "239.255.255.250";
	private static int SSDP_MULTICAST_PORT		= 1900;

    private SignageServiceApp mApp;
    private ServicePolicy mServicePolicy;

	private boolean m_Started;
	private BroadcastReceiver m_BroadcastReceiver = null;

	/**
	 * Splits the datagram into CRLF lines and keeps the recognised start line, plus the value
	 * after the first colon of any line starting with ST, MAN, HOST, MX or LOCATION, compared
	 * case-insensitively. A later duplicate header overwrites an earlier one. The method returns
	 * null when none of the three start lines appears, so a returned object always has a non-null
	 * m_StartLine.
	 */
	private static SSDPInfo parseSSDPInfo(String data) {
		SSDPInfo info = new SSDPInfo();
		String []lines = data.split("\r\n");
		for ( int i = 0; i < lines.length; ++ i ) {
			if ( lines[i].equalsIgnoreCase("NOTIFY * HTTP/1.1") ||
				lines[i].equalsIgnoreCase("M-SEARCH * HTTP/1.1") ||
				lines[i].equalsIgnoreCase("HTTP/1.1 200 OK") ) {
				info.m_StartLine = lines[i];
			} else if ( lines[i].toUpperCase().startsWith("ST") ) {
				// Only the first colon splits the line. For example, "ST: upnp:rootdevice" becomes
				// " upnp:rootdevice" and is trimmed to "upnp:rootdevice".
				info.m_ST = lines[i].substring(lines[i].indexOf(':') + 1).trim();
			} else if ( lines[i].toUpperCase().startsWith("MAN") ) {
				info.m_MAN = lines[i].substring(lines[i].indexOf(':') + 1).trim();
			} else if ( lines[i].toUpperCase().startsWith("HOST") ) {
				info.m_HOST = lines[i].substring(lines[i].indexOf(':') + 1).trim();
			} else if ( lines[i].toUpperCase().startsWith("MX") ) {
				info.m_MX = lines[i].substring(lines[i].indexOf(':') + 1).trim();
			} else if ( lines[i].toUpperCase().startsWith("LOCATION") ) {
				info.m_LOCATION = lines[i].substring(lines[i].indexOf(':') + 1).trim();
			}
		}
		if ( info.m_StartLine == null ) {
			Loge("SSDP parse failed \r\n" + data);
			info = null;
		}
		return info;
	}

	/**
	 * Stops every existing handler, then starts one for the first non-loopback IPv4 address of
	 * each interface. Because of the break, an interface with several IPv4 addresses gets only one
	 * handler, and its description URL uses that first address. A SocketException during
	 * enumeration leaves running only the handlers started before it.
	 */
	private void refreshSSDPHandlers() {
		synchronized ( m_SSDPHandlerList ) {
			removeSSDPHandlers();

			try {
				Enumeration<NetworkInterface> ifList =
					NetworkInterface.getNetworkInterfaces();
				while ( ifList.hasMoreElements() ) {
					NetworkInterface netIf = ifList.nextElement();

					Enumeration<InetAddress> addrList	= netIf.getInetAddresses();
					if ( addrList == null ) {
						continue;
					}
					while ( addrList.hasMoreElements() ) {
						InetAddress addr = addrList.nextElement();
						if ( !addr.isLoopbackAddress() && (addr instanceof Inet4Address) ) {
							Thread t = new Thread(
								new SSDPHandler(netIf, addr.getHostAddress()),
								"ssdp-" + netIf.getName() + "-" + addr.getHostAddress()
							);
							m_SSDPHandlerList.add(t);
							t.start();
							break;
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Interrupts each thread and polls every 100 ms until it dies, interrupting it again on every
	 * round. The wait has no upper bound and blocks the calling thread while it holds the lock on
	 * the set.
	 */
	private void removeSSDPHandlers() {
		synchronized ( m_SSDPHandlerList ) {
			for ( Iterator<Thread> itr = m_SSDPHandlerList.iterator(); itr.hasNext(); ) {
				Thread t = itr.next();

				Logd("onDestroy(): SSDPHandler[" + t.getName() + "] is stopping");
				for ( int i = 0; t.isAlive(); ++ i ) {
					t.interrupt();
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
					// Nothing is logged during roughly the first six seconds. The first log comes
					// at i = 59, since 60 % 10 == 0, and the next ones at 69, 79 and so on.
					if ( i > 50 && ((i + 1) % 10) == 0 ) {
						Loge("onDestroy(): wait SSDPHandler[" + t.getName() + "] to stop...");
					}
				}

				// Removing through the iterator lets the set shrink during the loop without a
				// ConcurrentModificationException.
				itr.remove();
			}
		}
	}

	@Override
	public void onCreate() {
		Logd("onCreate");
		super.onCreate();

        mApp = (SignageServiceApp) getApplication();
        mServicePolicy = mApp.getServicePolicy();

		m_BroadcastReceiver = null;

		m_Started = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logd("onStartCommand");
		super.onStartCommand(intent, flags, startId);

        // When the policy disables "networkAccess", no handlers or receiver are created. Each
        // later start command checks the policy again.
        if (mServicePolicy.isDisabled("networkAccess"))
            return START_STICKY_COMPATIBILITY;

		// m_Started keeps repeated start commands from restarting the handlers. The receiver also
		// checks it, so it refreshes only while the service is started.
		if ( !m_Started ) {
			refreshSSDPHandlers();
			m_Started = true;
		}

		if (m_BroadcastReceiver == null) {
            // Restart the handlers whenever connectivity changes
			m_BroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ( m_Started ) {
						refreshSSDPHandlers();
					}
				}
			};
			registerReceiver(m_BroadcastReceiver,
				new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Logd("onDestroy");
		super.onDestroy();

		// Handlers are stopped before the receiver is unregistered. Because removeSSDPHandlers and
		// refreshSSDPHandlers lock the same set, a broadcast that arrives during the stop waits
		// until it finishes.
		if ( m_Started ) {
			removeSSDPHandlers();
			m_Started = false;
		}

		if (m_BroadcastReceiver != null) {
			unregisterReceiver(m_BroadcastReceiver);
			m_BroadcastReceiver = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static class SSDPInfo {
		String m_StartLine	= null;
		String m_MAN		= null;
		String m_HOST		= null;
		String m_MX			= null;
		String m_ST			= null;
		String m_LOCATION	= null;
	}

	public class SSDPHandler implements Runnable {
		private NetworkInterface m_NetworkInterface;
		private String m_UPnPDescriptionUrl;

		public SSDPHandler(NetworkInterface netIf, String addr) {
			m_NetworkInterface = netIf;

			m_UPnPDescriptionUrl =
				"http://" + addr + ":8080" + "/upnphost/desc.xml";

		}

		/**
		 * UPnP Host<br>
		 *
		 * Receive SSDP Discover M-search packet, send response packet to client
		 * <br><pre>
		 * M-SEARCH * HTTP/1.1
		 * HOST: 239.255.255.250:1900
		 * MAN: "ssdp:discover"
		 * MX: seconds to delay response
		 * ST: search target
		 * </pre>
		 */
		@Override
		public void run() {
			Logi("SSDPHandler[" + Thread.currentThread().getName() + "] started");

			// The outer loop creates the socket again after a failed join. Once the inner loop
			// exits on interruption, this condition ends the thread.
			while ( !Thread.currentThread().isInterrupted() ) {
				MulticastSocket ms	= null;

				//
				//Join the SSDP multicast group
				//
				try {
					ms = new MulticastSocket(SSDP_MULTICAST_PORT);
					ms.joinGroup(
						new InetSocketAddress(SSDP_MULTICAST_HOST, SSDP_MULTICAST_PORT),
						m_NetworkInterface
					);
					// The 250 ms receive timeout makes receive return regularly, so the inner loop
					// checks for interruption at least that often. The timeout exception is
					// handled by the continue below.
					ms.setSoTimeout(250);
				} catch (IOException e) {
					if ( ms != null ) {
						ms.close();
					}
					Loge("SSDPHandler[" + Thread.currentThread().getName() + "]: Multicast Socket join FAILED");
					try {
						// Waits one second before the next join attempt. An interrupt during this
						// sleep ends the thread.
						Thread.sleep(1000);
					} catch (InterruptedException ignore) {
						break;
					}
					continue;
				}
				Logd("SSDPHandler[" + Thread.currentThread().getName() + "]: Multicast Socket join SUCCESS");

				//
				//Receive SSDP Multicast Messages and answer root device searches
				//
				while ( !Thread.currentThread().isInterrupted() ) {
					// Datagrams longer than 2048 bytes are truncated to the buffer size.
					byte[] barray = new byte[2048];
					DatagramPacket recvPkt = new DatagramPacket(barray, barray.length);
					recvPkt.setLength(barray.length);
					try {
						ms.receive(recvPkt);
					} catch (IOException e) {
						continue;
					}

					SSDPInfo info = parseSSDPInfo(
						new String(barray, 0, recvPkt.getLength())
					);
					// Only M-SEARCH requests whose MAN contains "ssdp:discover" and whose ST
					// contains "upnp:rootdevice" get an answer. NOTIFY messages, 200 OK responses
					// and searches for other targets are ignored.
					if (
						(info == null) ||
						(!info.m_StartLine.startsWith("M-SEARCH")) ||
						(info.m_MAN == null) ||
						(!info.m_MAN.contains("ssdp:discover")) ||
						(info.m_ST == null) ||
						(!info.m_ST.contains("upnp:rootdevice"))
					) {
						//Misformed packet or request UPnP service except root device
						continue;
					}

					StringBuilder sb = new StringBuilder();
					sb.append("HTTP/1.1 200 OK\r\n");
					sb.append("CACHE-CONTROL: max-age=1800\r\n");
					String date;
					synchronized ( HTTP_DATE_FORMAT ) {
						date = HTTP_DATE_FORMAT.format(new Date());
					}
					sb.append("DATE: ").append(date).append("\r\n");
					sb.append("EXT:\r\n");
					sb.append("LOCATION: " + m_UPnPDescriptionUrl + "\r\n");
					sb.append("SERVER: Android/4.0.3, UPnP/1.0, NorreLioUpnpService/1.0\r\n");
					sb.append("X-User-Agent: redsonic\r\n");
					sb.append("ST: upnp:rootdevice\r\n");
					sb.append("USN: uuid:" + BuildCompat.ADAPI.getPlayerId(UPnPService.this) + "::upnp:rootdevice\r\n");
					sb.append("\r\n");
					try {
						// For ASCII text, each character becomes one byte, so the character count
						// matches the byte length of the encoded data.
						DatagramPacket sendPkt =
							new DatagramPacket(sb.toString().getBytes("ASCII"), sb.length());
						// The reply goes back to the source address and port of the search, not to
						// the multicast group.
						sendPkt.setAddress(InetAddress.getByName(recvPkt.getAddress().getHostAddress()));
						sendPkt.setPort(recvPkt.getPort());
						ms.send(sendPkt);
					} catch (Exception e) {
						Loge("SSDPHandler[" + Thread.currentThread().getName() + "]: response FAILED");
						e.printStackTrace();
						continue;
					}

					Logd("SSDPHandler[" + Thread.currentThread().getName() + "]: Sent to " + recvPkt.getAddress().getHostAddress() + ":" + recvPkt.getPort());
					Logd(sb.toString());
				}
				// The inner loop ends only on interruption, so the socket is closed just before
				// the outer loop condition also fails.
				ms.close();
			}

			Logi("SSDPHandler[" + Thread.currentThread().getName() + "] exited");
		}
	}

	private static void Loge(String s) {
		Log.e(TAG, s);
	}

	private static void Logi(String s) {
		Log.i(TAG, s);
	}

	private static void Logd(String s) {
		if ( DEBUG ) {
			Log.d(TAG, s);
		}
	}
}
