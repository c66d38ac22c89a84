/*
 * Runs the middle and the second half of the fragment flip. While the container holds the first
 * half's end angle, it either replaces the main fragment and records it on the back stack, or pops
 * the back stack. It then rotates the container back to 0 degrees.
 */
package com.talrinor.wepay.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.talrinor.wepay.R;
import com.talrinor.wepay.widget.anim.Rotate3dAnimation;

final class RotateEndRunnable implements Runnable
{

	RotateEndRunnable(RotateAnimationListener listener, boolean newFrag, Fragment fragment, boolean pushReverse, float centerX,
			float centerY, ViewGroup container)
	{
		this.listener = listener;
		this.showNewFragment = newFrag;
		this.fragment = fragment;
		this.reverse = pushReverse;
		this.centerX = centerX;
		this.centerY = centerY;
		this.container = container;
	}

	final RotateAnimationListener listener;
	
	private final ViewGroup container;
	private final boolean showNewFragment;
	private final boolean reverse;
	private final Fragment fragment;
	
    private final float centerX;
    private final float centerY;
    
	@Override
	public final void run()
	{
	    if ( showNewFragment )
		{
		    FragmentTransaction transaction = listener.activity.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
			transaction.commit();
		}
		else
		{
			listener.activity.backToFragment();
		}
	    // Passing false selects the return half, which mirrors the first half's direction so the
	    // turn continues the same way around the same centre.
	    Rotate3dAnimation rotate = BaseWepayActivity.createRotateAnimation( false , reverse , centerX , centerY );
		rotate.setInterpolator(new DecelerateInterpolator());
		container.startAnimation(rotate);
	}

}
