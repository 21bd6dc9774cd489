/*
 * Runs an Android VPN service that takes an action code from each start intent. Code 1 builds a
 * tunnel to the hosts listed for the chosen country, code 2 tears the tunnel down, and code 3
 * reports its state. Replies go back through the Messenger carried by that intent, using what=3
 * and arg1 1 for down, 2 for up and 3 for failure. The native library does the setup and
 * authentication and moves the packets. In that order, getVpnConfig must succeed before
 * getAuthResp is read and startVpn builds the interface.
 */
package com.callevel.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.callevel.android.ui.MainActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UdpVpnService extends VpnService {

	static {
		// All the native methods at the end of the class bind to this library, which is loaded
		// once when the class is loaded, before any of them can run.
		System.loadLibrary("udp");
	}

	/**
	 * Overwritten by every start intent, so each reply goes to whoever sent the latest command.
	 */
	private Messenger messenger;
	private String selectedCountry;
	/**
	 * Shared by the connect, stop and status actions; null means no tunnel is established.
	 */
	private ParcelFileDescriptor tunfd;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A null intent throws NullPointerException here, which the outer catch swallows, so
			// the command does nothing.
			selectedCountry = intent.getStringExtra("country");
			messenger = intent.getParcelableExtra("M");
			// A missing extra gives 0, which falls to the default case and does nothing.
			int action = intent.getIntExtra("vpn_action", 0);
			switch (action) {
			case 1:
				// connect to the servers of the selected country
				passIpList();
				break;
			case 2:
				// The native loop is stopped before its descriptor is closed, and the field is
				// nulled so a later status query reports 1.
				stopTun();
				if (tunfd != null) {
					tunfd.close();
					tunfd = null;
				}
				break;
			case 3:
				// report whether the tunnel is up
				Message msg = Message.obtain();

				msg.what = 3;
				if (tunfd == null || tunfd.getFileDescriptor().valid() == false) {
					msg.arg1 = 1;
				} else {
					msg.arg1 = 2;
				}

				try {
					messenger.send(msg);
				} catch (RemoteException e) {
				}
				break;
			default:
				break;
			}
		} catch (NullPointerException | IOException e) {

		}

		return START_STICKY_COMPATIBILITY;
	}

	/**
	 * Collects the hosts whose country_long matches the selected country, hands them to the native
	 * layer, then starts the VPN from the space-separated auth response.
	 */
	private void passIpList() {
		try {
			ArrayList<String> ipList = new ArrayList<String>();

			MyApplication app = (MyApplication) getApplication();
			JSONArray servers = app.getServer().getJSONArray("servers");
			for (int i = 0; i < servers.length(); i++) {
				JSONObject row = servers.getJSONObject(i);
				// row.get returns an Object, so a non-String value never matches; a null
				// selectedCountry throws and leads to the failure reply below.
				if (selectedCountry.equals(row.get("country_long"))) {
					String host = row.getString("host");
					ipList.add(host);
				}
			}

			int udpfd = getVpnConfig(ipList.toArray());

			// send back result
			Message msg = Message.obtain();
			msg.what = 3;
			if (udpfd == -1) {
				msg.arg1 = 3;
			} else {
				String result = getAuthResp();
				// startVpn reads tokens 2 through 7, so the response must have at least eight
				// space-separated fields.
				String[] strary = result.split(" ");

				boolean vpnStarted = startVpn(strary);
				if (vpnStarted) {
					msg.arg1 = 2;
				} else {
					msg.arg1 = 3;
				}

			}
			messenger.send(msg);

		} catch (RemoteException e) {
		} catch (JSONException | NullPointerException e) {
			try {
				messenger.send(Message.obtain(null, 3, 3, 0));
			} catch (RemoteException re) {
			}
		}
	}

	private boolean startVpn(String[] strary) {
		String privateIP = strary[2];
		String dns1 = strary[3];
		String dns2 = strary[4];
		String vpnPublicIP = strary[6];

		int vpnsockfd = Integer.parseInt(strary[7]);

		setFramedIpAddress(privateIP);
		setSessid(strary[5]);
		// Exempts the native server socket from the VPN, so its own traffic does not loop back
		// into the tunnel.
		protect(vpnsockfd);

		Builder builder = new Builder();
		builder.addAddress(privateIP, 32);
		builder.addDnsServer(dns1);
		builder.addDnsServer(dns2);
		builder.addRoute(vpnPublicIP, 32);
		builder.addRoute("0.0.0.0", 1);
		// The /1 and /0 default routes send all IPv4 traffic into the tunnel.
		builder.addRoute("0.0.0.0", 0);
		builder.setSession(selectedCountry);

		SharedPreferences settings = this.getSharedPreferences("hideme", MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ip", vpnPublicIP);
		editor.commit();

		Intent mainIntent = new Intent(this.getBaseContext(), MainActivity.class);
		PendingIntent pintent = PendingIntent.getActivity(this.getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setConfigureIntent(pintent);
		// establish returns null when the app has not been prepared for VPN use; the caller then
		// reports failure.
		this.tunfd = builder.establish();
		
		if (tunfd == null) {
			return false;
		}

		// The raw fd is copied for the native loop, but tunfd keeps ownership and closes it in the
		// stop action.
		final int fd = tunfd.getFd();
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				startTun(fd);
			}
		});
		th.start();
		
		return true;
	}

	private native int getVpnConfig(Object[] ip);

	private native String getAuthResp();

	private native void setFramedIpAddress(String ip);

	private native void setSessid(String sessid);

	private native int startTun(int fd);

	private native void stopTun();
}
