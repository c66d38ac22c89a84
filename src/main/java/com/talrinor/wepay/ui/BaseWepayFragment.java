/*
 * Base fragment that, on creation, picks up its host BaseWepayActivity and that activity's shared
 * UIData, and sends startActivity through the host.
 */
package com.talrinor.wepay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talrinor.maframe.UIData;

public class BaseWepayFragment extends Fragment
{
    protected UIData uiData;
	public BaseWepayActivity activity;

    public BaseWepayFragment()
    {
        uiData = null;
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a BaseWepayActivity; uiData is the same object the
        // activity saves and restores.
        activity = (BaseWepayActivity)getActivity();
        uiData = activity.mUIData;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void startActivity(Intent intent)
    {
        activity.startActivity(intent);
    }

}
