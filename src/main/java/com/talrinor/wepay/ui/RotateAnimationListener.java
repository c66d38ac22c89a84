/*
 * Listens to the first half of the 3D rotation started by BaseWepayActivity.startRotateRunnable.
 * When it ends, it passes every setting it was built with to a RotateEndRunnable posted on the
 * container.
 */
package com.talrinor.wepay.ui;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * 复杂翻转动画监听<br/>
 */
final class RotateAnimationListener implements Animation.AnimationListener
{

	RotateAnimationListener(BaseWepayActivity activity , ViewGroup container , boolean newFrag , Fragment fragment , boolean pushReverse , float centerX , float centerY )
	{
		this.activity = activity;
		this.container = container;
		this.showNewFragment = newFrag;
		this.fragment = fragment;
		this.reverse = pushReverse;
		// The centre is the pivot computed from the container size when the rotation began, reused
		// so both halves turn around the same point.
		this.centerX = centerX;
		this.centerY = centerY;
	}

	/**
	 * Package-visible so RotateEndRunnable can reach the activity's fragment manager and back
	 * stack.
	 */
	final BaseWepayActivity activity;
	
	private final ViewGroup container;
	private final boolean showNewFragment;
	private final boolean reverse;
	private final Fragment fragment;
	
    private final float centerX;
    private final float centerY;
	
	@Override
	public final void onAnimationStart(Animation animation)
	{

	}

	@Override
	public final void onAnimationEnd(Animation animation)
	{
		// switch the fragment and play the second half on the container's next frame
		container.post(new RotateEndRunnable(this, showNewFragment, fragment, reverse, centerX, centerY, container));
	}

	@Override
	public final void onAnimationRepeat(Animation animation)
	{

	}

	
}
