package de.prinomex.vibrationNotifier;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.LinkedList;
import java.util.List;

public class WearSend extends Service {

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
        // Each start sends over its own client, so a later start doesn't take over an earlier send
        final GoogleApiClient apiClient = new GoogleApiClient.Builder(this)
			.addApi(Wearable.API)
			.build();
        apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							int dur =
									getSharedPreferences("VibrationNotifier",
											MODE_MULTI_PROCESS).getInt("duration", 1000);
							boolean vibrateInSilent =
									getSharedPreferences(
											getPackageName() + "_preferences",
											MODE_MULTI_PROCESS
									).getBoolean("wearVibrateInSilent", true);
							for (String s : getNodeIds(apiClient)) {
								Wearable.MessageApi.sendMessage(apiClient, s,
												"/vn/vibrate:" + dur + (vibrateInSilent ? ":1" : ":0") +
														((intent != null && intent.hasExtra("test")) ?
																":test" : ""),
										null).await();
							}
							apiClient.disconnect();
							stopSelf();
						}
					}).start();
				}

				@Override
				public void onConnectionSuspended(int cause) {
				}
			});
        apiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					apiClient.disconnect();
					stopSelf();
				}
			});
        apiClient.connect();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private List<String> getNodeIds(GoogleApiClient apiClient) {
			List<String> ids = new LinkedList<String>();
			try {
				for (Node n : Wearable.NodeApi.getConnectedNodes(apiClient).await().getNodes())
					ids.add(n.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ids;

	}
}
