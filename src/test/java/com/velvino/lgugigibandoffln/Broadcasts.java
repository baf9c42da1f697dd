package com.velvino.lgugigibandoffln;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Records the app's local broadcasts of the given actions, and starts the services that the app
// asked for the way Android would.
class Broadcasts extends BroadcastReceiver {

	static final String EXTRA = "com.velvino.lgugigibandoffln.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();

	Broadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	// Runs the main looper until the action arrives, for work on other threads; takes it.
	Intent await(String action) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Iterator<Intent> it = received.iterator(); it.hasNext(); ) {
				Intent intent = it.next();
				if (action.equals(intent.getAction())) {
					it.remove();
					return intent;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("no broadcast " + action);
		return null;
	}

	// Starts the next service that the app started: creates it and hands it the intent.
	@SuppressWarnings("unchecked")
	Intent runNextService() throws ClassNotFoundException {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", intent);
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		return intent;
	}
}
