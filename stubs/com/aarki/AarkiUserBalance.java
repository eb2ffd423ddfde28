// Stand-in for the Aarki SDK: a balance per placement id, starting at 0.
package com.aarki;

import java.util.HashMap;
import java.util.Map;

public class AarkiUserBalance {
	public enum Status { OK, InsufficientFunds }

	public interface Listener {
		void onFinished(Status status, Integer balance);
	}

	private static final Map<String, Integer> balances = new HashMap<>();

	public static void check(String placementId, Listener l) {
		add(placementId, 0, l);
	}

	public static void add(String placementId, int amount, Listener l) {
		Status s;
		int b;
		synchronized (balances) {
			b = balances.getOrDefault(placementId, 0);
			if (b + amount < 0) {
				s = Status.InsufficientFunds;
			} else {
				b += amount;
				balances.put(placementId, b);
				s = Status.OK;
			}
		}
		int r = b;
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> l.onFinished(s, r));
	}
}
