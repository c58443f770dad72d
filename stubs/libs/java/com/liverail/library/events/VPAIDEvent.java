// Stand-in for the LiveRail SDK's VPAIDEvent: one VPAID event of an AdView, by its type name.
package com.liverail.library.events;

public class VPAIDEvent {
	public final String type;

	public VPAIDEvent(String type) {
		this.type = type;
	}
}
