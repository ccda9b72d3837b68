package de.prinomex.vibrationNotifier;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.LinkedList;
import java.util.List;

public class WearSend extends Service {

    private GoogleApiClient apiClient;

	@Override
	public int onStartCommand(final Intent intent, int i, int i1) {
        apiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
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
							for (String s : getNodeIds()) {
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
				public void onConnectionSuspended(int i) {
				}
			})
			.addApi(Wearable.API)
			.build();
        apiClient.connect();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private List<String> getNodeIds() {
			List<String> ids = new LinkedList<String>();
			try {
				for (Node n : ((NodeApi.GetConnectedNodesResult) Wearable.NodeApi.getConnectedNodes(apiClient).await()).getNodes())
					ids.add(n.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ids;

	}
}
