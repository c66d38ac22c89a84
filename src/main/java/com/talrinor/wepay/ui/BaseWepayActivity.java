/*
 * Hosts the wallet's screens as fragments in one activity and keeps a UIData object that survives
 * recreation and is shared with its fragments. Subclasses supply the first UIData, which is then
 * saved to and restored from the instance bundle under UIDATA. Navigation methods replace the
 * fragment in the main container with slide, fade or 3D-rotate transitions. Most of them add the
 * fragment's class name to the back stack, so backToFragment(Class) and isTopFragment can find it
 * by name. One loading dialog is created lazily, reused, and shown only when the network check
 * passes.
 */
package com.talrinor.wepay.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import com.talrinor.maframe.UIData;
import com.talrinor.maframe.concurrent.CancelListener;
import com.talrinor.wepay.R;
import com.talrinor.wepay.core.WepayHelper;
import com.evletix.player.util.ToastUtil;
import com.talrinor.wepay.widget.anim.Rotate3dAnimation;
import com.talrinor.wepay.widget.dialog.LoadingDialog;

import java.util.List;

/**
 * fragment嵌套的activity基类
 * 
 */
public abstract class BaseWepayActivity extends FragmentActivity
{

	/**
	 * Bundle key under which mUIData is saved and restored.
	 */
	public static final String UIDATA = "uidata";
	public static final int RESULT_SUCCESS = 1024;
	public static final int RESULT_FAIL = 1023;
	public static final int FRAGMENT_LAYOUT = R.layout.wepay_activity_wepay;
	public UIData mUIData = null;
	private LoadingDialog progressDialog = null;

	/**
	 * 创建该activity使用的UIData
	 */
	public abstract UIData createUIData();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, which restores any saved fragments, so their onCreate can
		// already read mUIData.
		if (null == savedInstanceState)
			mUIData = createUIData();
		else
			mUIData = (UIData) savedInstanceState.getSerializable(UIDATA);

		super.onCreate(savedInstanceState);
	}

	protected final boolean isTopFragment(String tag)
	{
		if (TextUtils.isEmpty(tag))
			return false;

		// Compares the newest back stack entry's name, the class name used when it was added, with
		// tag; an empty back stack compares against "" and so gives false.
		int s = getSupportFragmentManager().getBackStackEntryCount();
		String s1 = "";
		if (s != 0)
			s1 = getSupportFragmentManager().getBackStackEntryAt(s - 1).getName();
		return s1.equals(tag);
	}

	private boolean showProgressDialog(String message, CancelListener cancelListener, int cancelable)
	{
		return showProgressDialogWithView(message, cancelListener, cancelable, null);
	}

	/**
	 * 显示Loading对话框
	 */
	private boolean showProgressDialogWithView(String message, CancelListener cancelListener, int cancelable,
			View contentView)
	{
		boolean _netIsOK = true;

		_netIsOK = WepayHelper.checkNetWork();
		
		if (!_netIsOK)
		{
			ToastUtil.show(this, getString(R.string.wepay_error_net_unconnect));
		}
		else
		{
			if (null == progressDialog)
			{
				progressDialog = new LoadingDialog(this);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			
			if( null != contentView )
				progressDialog.setLoadingView(contentView);
	
			// Cancelable when a listener is given or the flag is non-zero; showNetProgress(msg)
			// passes null and 0, so that dialog cannot be cancelled by the user.
			progressDialog.setCancelable(cancelListener != null || cancelable != 0);
	
			// A new cancel listener is set on every show because the same dialog object is reused
			// across calls with different listeners and flags.
			progressDialog.setOnCancelListener(new ProgressCancelListener(this,cancelListener, cancelable));
	
			progressDialog.setMessage(TextUtils.isEmpty(message) ? getString(R.string.wepay_common_loading) : message);
	
			progressDialog.show();
		}
		// False means no dialog was shown and only the offline toast appeared.
		return _netIsOK;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish()
	{
		dismissProgress();
		super.finish();
	}

	/**
	 * 关闭进度
	 */
	public void dismissProgress()
	{
		// finish() calls this before super.finish(), while isFinishing() is still false, so the
		// dialog is closed before the activity goes away.
		if (!isFinishing() && progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mUIData = (UIData) savedInstanceState.getSerializable(UIDATA);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(UIDATA, mUIData);
	}

	public boolean checkNetWork()
	{
	    boolean netState = WepayHelper.checkNetWork();
		if (!netState) {
			ToastUtil.show(this, getString(R.string.wepay_error_net_unconnect));
		}
		return netState;
	}

	public void showNetProgress(String msg, View contentView)
	{
		showProgressDialogWithView(msg, null, 0, contentView);
	}

	public boolean showNetProgress(String msg)
	{
		return showProgressDialog(msg, null, 0);
	}

	public boolean showNetProgress(String msg, CancelListener cancelListener)
	{
		return showProgressDialog(msg, cancelListener, 1);
	}

	public boolean showNetProgress(String msg, CancelListener cancelListener, int cancelFlag)
	{
		return showProgressDialog(msg, cancelListener, cancelFlag);
	}
	
	public void startFragment(Fragment fragment)
	{
		// Hides the keyboard of whichever view has focus so it does not stay over the next
		// fragment.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The four animations cover enter and exit, then the reversed pair played when this entry
        // is popped.
        transaction.setCustomAnimations(R.anim.wepay_push_right_in, R.anim.wepay_push_left_out, R.anim.wepay_push_left_in, R.anim.wepay_push_right_out);
		transaction.replace(R.id.fragment_container, fragment);
        // The class name becomes the back stack entry name that isTopFragment and
        // backToFragment(Class) look up.
        transaction.addToBackStack(fragment.getClass().getName());
		transaction.commit();
	}
	
	public void backToFragment()
	{
        getSupportFragmentManager().popBackStack();
	}
	
	public void backToFragmentImmediate()
	{
	    getSupportFragmentManager().popBackStackImmediate();
	}
	
	/**
	 * If a fragment tagged with the class name exists, the back stack is popped to that name and the
	 * method returns. Otherwise the whole back stack is popped, and the class's fragment is reused
	 * if one remains, or built new.
	 */
	public void backToFragment(Class<? extends Fragment> cls)
    {
        String name = cls.getName();
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(name);
        if (fragment != null)
        {
            // Flag 0 pops the entries above the named entry but keeps that entry itself.
            fm.popBackStack(name, 0);
            return;
        }

        try
        {
            boolean executed = true;
            // Pops one entry at a time until popBackStackImmediate reports that nothing was left
            // to pop.
            do
            {
                if (!executed)
                    break;
                executed = fm.popBackStackImmediate();
            } while (true);

            List<Fragment> fragments = fm.getFragments();
            if (fragments != null)
            {
                for (Fragment f : fragments)
                {
                    // Takes the first remaining fragment of exactly that class; subclasses do not
                    // match.
                    if (f != null
                            && f.getClass().getName().compareTo(cls.getName()) == 0)
                    {
                        fragment = f;
                        break;
                    }
                }
            }
            if (fragment == null)
                fragment = cls.newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            // This replace adds no back stack entry, so the shown fragment becomes the base of an
            // empty stack.
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        }
        catch (Exception e)
        {
            // the target fragment could not be shown; stay on the current state
        }
    }
	
	public void backRotateFragment(boolean reverse)
	{
		// Rotates the container out and, midway, pops the back stack instead of adding a fragment.
		startRotateRunnable( reverse , false , null );
	}
	
	public void startFirstFragment(Fragment fragment)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Adds no back stack entry, so this fragment is the base that later pops return to.
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

	public void startFadeInOutFragment(Fragment fragment)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
		transaction.commit();
	}
	
	/**
	 * 以Dialog方式显示fragment
	 */
	public void startDialogFragment(Fragment fragment)
	{
		// The mask and dialog container are made visible before the fragment goes into the dialog
		// container, and the mask's touch listener is set again on each call.
		findViewById(R.id.layout_dialog_mask).setVisibility(View.VISIBLE);
		
		findViewById(R.id.layout_dialog_mask).setOnTouchListener(new MaskTouchListener(this) );
		
		findViewById(R.id.fragment_dialog_container).setVisibility(View.VISIBLE);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Added to the back stack so closeDialogFirstFragment can undo it with a plain pop.
        transaction.addToBackStack(fragment.getClass().getName());
		transaction.replace(R.id.fragment_dialog_container, fragment);
		transaction.commit();
	}
	
	/**
	 * 关闭以Dialog方式弹出来的第一个fragment
	 */
	public void closeDialogFirstFragment()
	{
		backToFragment();
		findViewById(R.id.layout_dialog_mask).setVisibility(View.GONE);
	}
	
	/**
	 * 旋转到某某fragment
	 */
	public void startRotateFragment( boolean backReverse , Fragment fragment )
	{
		if( null != fragment )
			startRotateRunnable( backReverse, true, fragment );
	}

    public void startRotateRunnable( boolean pushReverse , boolean newFrag , Fragment fragment )
    {
    	// fragment_parent is the view that rotates; its size, read at call time, puts the pivot at
    	// its centre, e.g. 720 by 1280 gives 360, 640.
    	ViewGroup container = (ViewGroup) ((ViewGroup) findViewById(R.id.fragment_parent));
    	
        final float centerX = container.getWidth() / 2.0f;
        final float centerY = container.getHeight() / 2.0f;
       Rotate3dAnimation animation = createRotateAnimation( true , pushReverse , centerX , centerY );
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // When this first half ends, the listener posts a RotateEndRunnable, which swaps or pops
        // the fragment and plays the second half.
        animation.setAnimationListener(new RotateAnimationListener(this , container , newFrag , fragment , pushReverse , centerX, centerY));

        container.startAnimation(animation);
    }
    
    /**
     * entry为true时从0度转出，否则转回到0度
     */
    static Rotate3dAnimation createRotateAnimation( boolean entry , boolean push , float centerX , float centerY )
    {
    	Rotate3dAnimation animation = null;
    	// The first half turns from 0 to 90 (push) or -90 degrees, and the second half comes back
    	// from -90 (push) or 90 to 0, so the turn keeps one direction through both halves.
    	if ( entry )
        {
            if (push)
            {
                animation = new Rotate3dAnimation(0, 90, centerX, centerY, true);
            }
            else
            {
                animation = new Rotate3dAnimation(0, -90, centerX, centerY, true );
            }
        }
        else
        {
            if (push)
            {
                animation = new Rotate3dAnimation(-90, 0, centerX, centerY, false );
            }
            else
            {
                animation = new Rotate3dAnimation(90, 0, centerX, centerY, false );
            }
        }

    	// Each half lasts 150 ms, about 300 ms for a full turn; fill-after keeps the end angle
    	// until the next animation starts.
    	animation.setDuration(150);
        animation.setFillAfter(true);
        
    	return animation;
    }
    
}
