/*
 * Advances the owner's horizontal and vertical animators to the current uptime, copies their
 * values into the zoom state's offsets, notifies its observers, and posts the owner's updater
 * again until both animators settle.
 */
package com.lornelix.map;

import android.os.SystemClock;

class AnimationRunnable implements Runnable {
    final ZoomController owner;
    AnimationRunnable(ZoomController owner) {
        this.owner = owner;
    }
    
	@Override
	public void run() {
		long now = SystemClock.uptimeMillis();

		owner.horizontalAnimator.update(now);
		owner.verticalAnimator.update(now);
		
		boolean animationFinished = owner.horizontalAnimator.settle(0.004f, 0.01f)
				&& owner.verticalAnimator.settle(0.004f, 0.01f);
		owner.zoomState.setOffsetX(owner.horizontalAnimator.getValue());
		owner.zoomState.setOffsetY(owner.verticalAnimator.getValue());
		if (!animationFinished) {
			long finishedAt = SystemClock.uptimeMillis();
			// The delay shrinks by the time this frame took, keeping about 20 ms between frame
			// starts.
			owner.handler.postDelayed(owner.updater, 20 - (finishedAt - now));
		}
		owner.zoomState.notifyObservers();
	}
}
