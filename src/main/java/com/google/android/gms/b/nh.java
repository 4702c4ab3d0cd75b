/*
 * Keeps a set of pending API calls. Each call is added through the generic a method, which also
 * gives it a shared listener that removes it once it finishes and fires the empty listener when
 * the set drains. The no-argument a walks a snapshot of the set and either drops a call or hands
 * it to releaseWithResultId with the binder that the matching client's j() returns, so a
 * CallReleaser can act when the call finishes or that binder dies. b sends every pending call the
 * same lost-connection status, and c reports whether any pending call has f() false.
 */
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class nh {
	private static final mc.a_2<?, ?>[] NO_CALLS = new mc.a_2[0];

	/**
	 * Keys are weak, so a call that nothing else references drops out of the set without passing
	 * through the listener. The synchronized wrapper covers single operations only, which is why
	 * each loop below first takes a toArray snapshot.
	 */
	final Set<mc.a_2<?, ?>> a = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private final b finishListener = new b() {
		@Override
		public void a(mc.a_2<?, ?> call) {
			nh.this.a.remove(call);
			// no result store is kept here, so this stays null
			com.google.android.gms.common.api.o resultStore = null;
			if (call.a() != null && resultStore != null) {
				resultStore.a(call.a());
			}
			// This is checked after every removal, so the empty listener can fire more than once,
			// each time the set drains.
			if (nh.this.emptyListener != null && nh.this.a.isEmpty()) {
				nh.this.emptyListener.a();
			}
		}
	};

	private c emptyListener = null;
	private final Map<com.google.android.gms.common.api.a_2.d<?>, com.google.android.gms.common.api.a_2.f> clients;

	public nh(com.google.android.gms.common.api.a_2.d<?> clientKey, com.google.android.gms.common.api.a_2.f client) {
		this.clients = new android.support.v4.util.ArrayMap<>();
		this.clients.put(clientKey, client);
	}

	public nh(Map<com.google.android.gms.common.api.a_2.d<?>, com.google.android.gms.common.api.a_2.f> clientsByKey) {
		this.clients = clientsByKey;
	}

	/**
	 * Three outcomes. Calls for which f() holds get a recipient without a death link. With a live
	 * binder, the recipient is linked to the binder's death. Otherwise the call is failed at once.
	 * The result store may be null; it is then skipped.
	 */
	private static void releaseWithResultId(mc.a_2<?, ?> call, com.google.android.gms.common.api.o resultStore, IBinder binder) {
		if (call.f()) {
			call.a(new CallReleaser(call, resultStore, binder));
		} else if (binder != null && binder.isBinderAlive()) {
			CallReleaser releaser = new CallReleaser(call, resultStore, binder);
			call.a(releaser);

			try {
				// linkToDeath throws RemoteException when the binder has already died, and the
				// call is then handled as in the dead-binder branch below.
				binder.linkToDeath(releaser, 0);
			} catch (RemoteException e) {
				call.g();
				if (resultStore != null) {
					resultStore.a(call.a());
				}
			}
		} else {
			call.a((b) null);
			call.g();
			if (resultStore != null) {
				resultStore.a(call.a());
			}
		}
	}

	public void a() {
		// Copying first lets calls be removed during the loop, by this method or by the listener
		// on another thread, without disturbing the iteration.
		mc.a_2<?, ?>[] calls = this.a.toArray(NO_CALLS);

		for (mc.a_2 call : calls) {
			call.a((b) null);
			if (call.a() == null) {
				if (call.h()) {
					this.a.remove(call);
				}
			} else {
				call.d();
				// The client registered under the call's b() key supplies the binder. No result
				// store is passed, so the releaser skips that step.
				releaseWithResultId(call, null, this.clients.get(call.b()).j());
				this.a.remove(call);
			}
		}

	}

	<A extends com.google.android.gms.common.api.a_2.c> void a(mc.a_2<? extends com.google.android.gms.common.api.g, A> apiCall) {
		this.a.add(apiCall);
		apiCall.a(this.finishListener);
	}

	public void a(c listener) {
		// If the set is already empty, the listener fires at once, before it is stored, so the
		// caller does not wait for a drain that has already happened.
		if (this.a.isEmpty()) {
			listener.a();
		}

		this.emptyListener = listener;
	}

	public void a(PrintWriter writer) {
		writer.append(" mUnconsumedApiCalls.size()=").println(this.a.size());
	}

	public void b() {
		mc.a_2<?, ?>[] calls = this.a.toArray(NO_CALLS);

		for (mc.a_2 call : calls) {
			call.d(new Status(8, "The connection to Google Play services was lost"));
		}

	}

	public boolean c() {
		mc.a_2<?, ?>[] calls = this.a.toArray(NO_CALLS);

		for (mc.a_2 call : calls) {
			// Returns on the first call with f() false; an empty set yields false.
			if (!call.f()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A finished call and a dead binder both run release, which unlinks this object from the
	 * binder, so the recipient does not stay attached after either event.
	 */
	private static class CallReleaser implements IBinder.DeathRecipient, b {
		/**
		 * Held weakly so the recipient, which the binder keeps while linked, does not keep the
		 * call, result store or binder alive.
		 */
		private final WeakReference<com.google.android.gms.common.api.o> resultStore;
		private final WeakReference<mc.a_2<?, ?>> call;
		private final WeakReference<IBinder> binder;

		private CallReleaser(mc.a_2<?, ?> call, com.google.android.gms.common.api.o resultStore, IBinder binder) {
			this.resultStore = new WeakReference<>(resultStore);
			this.call = new WeakReference<>(call);
			this.binder = new WeakReference<>(binder);
		}

		private void release() {
			mc.a_2 call = this.call.get();
			com.google.android.gms.common.api.o resultStore = this.resultStore.get();
			if (resultStore != null && call != null) {
				resultStore.a(call.a());
			}

			IBinder binder = this.binder.get();
			if (binder != null) {
				binder.unlinkToDeath(this, 0);
			}

		}

		@Override
		public void a(mc.a_2<?, ?> call) {
			this.release();
		}

		@Override
		public void binderDied() {
			this.release();
		}
	}

	interface c {
		void a();
	}

	interface b {
		void a(mc.a_2<?, ?> call);
	}
}
