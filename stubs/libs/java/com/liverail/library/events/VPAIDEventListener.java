// Stand-in for the LiveRail SDK's VPAIDEventListener: receives the events of one type.
package com.liverail.library.events;

public interface VPAIDEventListener {
	void onEvent(VPAIDEvent event);
}
