/*
 * Handles the server reply to a habit delete request for a HabitTodayFragment. On success it shows
 * a toast, empties the id list it was given and tells the hosting activity the request finished. A
 * rejected or failed request only shows a toast.
 */
package com.evletix.fwatch.fragment;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.rs.R;

import java.util.ArrayList;

public final class DeleteCallback extends AccountErrorListener {
	final HabitTodayFragment fragment;
	final ArrayList deletedIds;

	public DeleteCallback(HabitTodayFragment f, ArrayList arrayList) 
	{
		this.fragment = f;
		deletedIds = arrayList;
	}

	@Override
	public void onStart(AbstractRequest req) {
		super.onStart(req);
	}

	@Override
	public void onEnd(@SuppressWarnings("rawtypes") Response res) {
		super.onEnd(res);
	}
	
	@Override
	public void onSuccess(Object rsp, Response res) {
		super.onSuccess(rsp, res);
		BaseRsp response = (BaseRsp) rsp;
		// A result above zero counts as success. A null reply, or a result of zero or less, goes
		// to the else branch.
		if (response != null && response.getResult().intValue() > 0) 
		{		  
		  fragment.showToast(R.string.delete_success);
		  deletedIds.clear();
		  // The hosting activity is cast to OnHabitActionListener, so it must implement that
		  // interface.
		  if (fragment.getActivity() != null) { 
		 	((HabitTodayFragment.OnHabitActionListener)fragment.getActivity()).onRequestFinished();
		  }
		} 
		else
		{
		  if (response == null) {
		    fragment.showToast(R.string.delete_fail);
		  } else {
		    fragment.showToast(response.getErrMsg());
		  }
		}
	}
	
	@Override
	public void onFailure(HttpException e, Response res) {
		super.onFailure(e, res);
		fragment.showToast(R.string.delete_fail);
	}
  }
