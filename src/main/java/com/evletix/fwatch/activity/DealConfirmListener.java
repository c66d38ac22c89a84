/*
 * Handles the HTTP reply to the accept or reject request that VerificationActivity.dealConfirm
 * sends, reacting to the result code in BaseRsp. Start, end and failure go straight to
 * AccountErrorListener, and success also reaches the parent after the screen is updated.
 */
package com.evletix.fwatch.activity;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.rs.R;

final class DealConfirmListener extends AccountErrorListener {
	final VerificationActivity activity;

	DealConfirmListener(VerificationActivity VerificationActivity) {
		super();
		this.activity = VerificationActivity;
	}

	@Override
	public final void onEnd(Response response) {
		super.onEnd(response);
	}

	@Override
	public final void onFailure(HttpException httpException,
			Response response) {
		super.onFailure(httpException, response);
	}

	@Override
	public final void onStart(AbstractRequest abstractRequest) {
		super.onStart(abstractRequest);
	}

	@Override
	public final void onSuccess(Object object, Response response) {
		BaseRsp dealConfirmRsp = (BaseRsp) object;
		// A null body skips all screen changes, but the parent onSuccess below is still called.
		if (dealConfirmRsp != null) {
			// Result 0 shows the server's error text, 1 only redraws the list, and 2 adds a
			// confirm tip before redrawing; any other code changes nothing here.
			if (dealConfirmRsp.getResult().intValue() == 0) {
				activity.showToast("Err:"
						+ dealConfirmRsp.getErrMsg());
			} else if (dealConfirmRsp.getResult().intValue() == 1) {
				activity.adapter.notifyDataSetChanged();
			} else if (dealConfirmRsp.getResult().intValue() == 2) {
				activity.showToast(Integer.valueOf(R.string.confirm_tip));
				activity.adapter.notifyDataSetChanged();
			}
		}
		super.onSuccess(dealConfirmRsp, response);
	}
}
