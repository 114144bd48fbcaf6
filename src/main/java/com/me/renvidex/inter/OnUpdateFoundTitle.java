package com.me.renvidex.inter;

/**
 * Told when the selection of local media changes, so the title (selected count) is redrawn.
 */
public interface OnUpdateFoundTitle {
	void update();
}
