/*
 * Main screen with two fragment tabs, a country spinner and a connect button that drive
 * UdpVpnService through start intents. Each intent carries the selected country, an action code
 * and a Messenger. Any message sent to that Messenger updates the status from its arg1. Action 1
 * is sent after VPN consent, 2 to disconnect, and 3 on every resume. The country list is filled on
 * a background thread from the cached server list.
 */
package com.callevel.android.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.callevel.android.MyApplication;
import com.callevel.android.UdpVpnService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MainActivity extends Activity {
    private ContentsFragment contents;
    private DiscoverFragment discover;
    private Spinner countries;
    private Button connect;
    private TextView status;
    private boolean connected;
    /**
     * The handler runs on the main looper, so showStatus may touch views, and returning true marks
     * each message as handled.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> showStatus(msg.arg1)));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        countries = findViewById(R.id.countries);
        connect = findViewById(R.id.connect);
        status = findViewById(R.id.status);
        FragmentManager fm = getFragmentManager();
        // Fragments are added only on a fresh start, because after recreation the fragment manager
        // restores both itself and adding them again would duplicate them. The tag lookups below
        // work in either case.
        if (savedInstanceState == null) {
            DiscoverFragment tab = new DiscoverFragment();
            fm.beginTransaction().add(R.id.tabs, new ContentsFragment(), "contents")
                    .add(R.id.tabs, tab, "discover").hide(tab).commitNow();
        }
        contents = (ContentsFragment) fm.findFragmentByTag("contents");
        discover = (DiscoverFragment) fm.findFragmentByTag("discover");
        findViewById(R.id.tab_contents).setOnClickListener(view -> showTab(false));
        findViewById(R.id.tab_discover).setOnClickListener(view -> showTab(true));
        connect.setOnClickListener(view -> {
            if (connected) {
                sendVpnAction(2);
                // The button and status switch to disconnected at once, without waiting for a
                // message.
                showStatus(1);
            } else {
                // prepare returns null when consent was already given, so the result handler is
                // called directly as if consent had been granted.
                Intent consent = VpnService.prepare(this);
                if (consent != null) {
                    startActivityForResult(consent, 0);
                } else {
                    onActivityResult(0, RESULT_OK, null);
                }
            }
        });
        // getServer may hit the network, which Android refuses on the main thread, so the fetch
        // runs here and the adapter is set back on the UI thread.
        new Thread(() -> {
            List<String> names = new ArrayList<>();
            try {
                JSONArray servers = ((MyApplication) getApplication()).getServer().getJSONArray("servers");
                for (int i = 0; i < servers.length(); i++) {
                    String name = servers.getJSONObject(i).getString("country_long");
                    // Keeps one entry per country in first-seen order, since several servers can
                    // share a country.
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            } catch (Exception e) {
            }
            // This runs even after a failure, so the spinner gets an adapter holding whatever
            // names were gathered, possibly none.
            runOnUiThread(() -> countries.setAdapter(
                    new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names)));
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the spinner may still have no adapter, so the country extra can be
        // null.
        sendVpnAction(3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored. Any RESULT_OK, including the direct call made when no
        // consent is needed, sends action 1.
        if (resultCode == RESULT_OK) {
            sendVpnAction(1);
        }
    }

    @Override
    public void onBackPressed() {
        // While the discover tab is visible, back goes to that fragment instead of leaving the
        // activity.
        if (discover.isVisible()) {
            discover.back();
        } else {
            super.onBackPressed();
        }
    }

    private void showTab(boolean showDiscover) {
        getFragmentManager().beginTransaction().hide(showDiscover ? contents : discover)
                .show(showDiscover ? discover : contents).commitNow();
    }

    private boolean showStatus(int state) {
        connected = state == 2;
        connect.setText(connected ? R.string.disconnect : R.string.connect);
        String ip = getSharedPreferences("hideme", MODE_PRIVATE).getString("ip", "");
        status.setText(getString(connected ? R.string.connected : state == 1 ? R.string.disconnected : R.string.failed, ip));
        return true;
    }

    private void sendVpnAction(int action) {
        Intent intent = new Intent(this, UdpVpnService.class);
        intent.putExtra("country", (String) countries.getSelectedItem());
        intent.putExtra("M", messenger);
        intent.putExtra("vpn_action", action);
        startService(intent);
    }
}
