/*
 * Adds, edits or deletes a Wi-Fi entry for a watch by posting a SetWifiReq to
 * ServerConfig.setWifiUrl. onCreate reads the mode, the watch user id and any existing name and
 * password from the launching Intent, and fills the two inputs with them. It then wires two
 * buttons that build the same request and differ only in the action code: the add button sends the
 * mode value and the delete button sends 2. Each click sends one asynchronous POST. Its listener
 * shows a progress dialog, reports server or network errors as toasts, and on a positive result
 * returns RESULT_OK and closes the screen.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.SetWifiReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ServerConfig;

public class WatchAddWifiActivity extends BaseActivity{
	/**
	 * Taken from the "mWatchUserid" extra; when that extra is absent it is 0, and that 0 is still
	 * sent in the request.
	 */
	Integer watchUserId;
	private String wifiPassword;
	private String ssid;
	EditText nameInput;
	EditText psdInput;
	//0 add, otherwise edit
	int mode = 0;
	private TextView addButton;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_wifi;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent!=null){
			// Missing extras fall back to 0 for mode and watch id, and to null for ssid and psd,
			// which leaves the inputs empty below.
			mode = intent.getIntExtra("mode",0);
			watchUserId = intent.getIntExtra("mWatchUserid", 0);
			ssid =   intent.getStringExtra("ssid");
			wifiPassword =   intent.getStringExtra("psd");
		}
		// The delete button is built before nameInput and psdInput are looked up; its listener
		// only reads them at click time, by which point onCreate has assigned them.
		TextView deleteTv = (TextView) setTitleBar(R.string.add_wifi).addRightView(R.layout.layout_btn_text)
				.findViewById(R.id.btn_text);
		deleteTv.setText(R.string.delete);
		deleteTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//删除
				int action = 2;
				String ssid = nameInput.getText().toString();
				if(ssid==null ||ssid.equals("")){
					WatchAddWifiActivity.this.showToast(R.string.wifi_name_tip);
					return;
				}
				String password= psdInput.getText().toString();
				SetWifiReq setWifiReq = new SetWifiReq(UserManager.getInstance().mobile,
						UserManager.getInstance().userId,
						UserManager.getInstance().token,
						watchUserId,
						action,ssid,password);

				AccountErrorListener listener = new AccountErrorListener(){
					public void onStart(AbstractRequest abstractRequest) {
						super.onStart(abstractRequest);
						showProgressDialog();
					}

					public void onEnd(Response response) {
						super.onEnd(response);
						hideProgressDialog();
					}

					public void onSuccess(Object o, Response response) {
						BaseRsp rsp = (BaseRsp) o;
						super.onSuccess(rsp,response);
						hideProgressDialog();
						// A result of 0 or below counts as a server-side failure and shows the
						// server's own message; a null body gets the generic failure text.
						if(rsp == null || rsp.getResult() <=0){
							if(rsp != null ){
								showToast(rsp.getErrMsg());
							}else{
								showToast(R.string.get_data_fail);
							}
						}else{
							Intent data= new Intent();
							// RESULT_OK with an empty Intent is the only thing passed back; the
							// launching screen gets no Wi-Fi data in it.
							WatchAddWifiActivity.this.setResult(RESULT_OK,data);
							finish();
						}
					}

					public void onFailure(HttpException e, Response response) {
						super.onFailure(e, response);
						showToast(R.string.get_data_netfail);
					}

				};
				// The POST body is the SetWifiReq wrapped in SessionKeyJsonBody, and the headers
				// come from AesUtil.buildEncryptHeaders(), both from the data.crypto helpers.
				TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<BaseRsp>(ServerConfig.setWifiUrl,
						BaseRsp.class).setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders())
						.setHttpBody(new SessionKeyJsonBody(setWifiReq))
						.setHttpListener(listener);
				LiteHttpHolder.getClient().executeAsync(request);
			}
		});
		// In add mode the delete button is hidden; any non-zero mode shows it and sets the title
		// again, to the edit string.
		if(mode ==0) {
			deleteTv.setVisibility(View.GONE);
		}else{
			deleteTv.setVisibility(View.VISIBLE);
			setTitleBar(R.string.edit_wifi);
		}

		nameInput = (EditText)findViewById(R.id.et_name);
		psdInput = (EditText)findViewById(R.id.et_psd);

		if(ssid!=null){
			nameInput.setText(ssid);
			// Puts the cursor after the prefilled name; for example, a 6-character SSID leaves the
			// caret at index 6.
			nameInput.setSelection(ssid.length());
		}
		if(wifiPassword!=null){
			psdInput.setText(wifiPassword);
		}

		addButton = (TextView)findViewById(R.id.tv_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode doubles as the action code: 0 when adding, and when editing the exact
				// value passed in the "mode" extra.
				int action = mode;
				String ssid = nameInput.getText().toString();
				if(ssid==null ||ssid.equals("")){
					WatchAddWifiActivity.this.showToast(R.string.wifi_name_tip);
					return;
				}
				String password= psdInput.getText().toString();
				SetWifiReq setWifiReq = new SetWifiReq(UserManager.getInstance().mobile,
						UserManager.getInstance().userId,
						UserManager.getInstance().token,
						watchUserId,
						action,ssid,password);

				AccountErrorListener listener = new AccountErrorListener(){
					public void onStart(AbstractRequest abstractRequest) {
						super.onStart(abstractRequest);
						showProgressDialog();
					}

					public void onEnd(Response response) {
						super.onEnd(response);
						hideProgressDialog();
					}

					public void onSuccess(Object o, Response response) {
						BaseRsp rsp = (BaseRsp) o;
						super.onSuccess(rsp,response);
						// The dialog is hidden here before finish() and again in onEnd, so it is
						// gone on every path, failures included.
						hideProgressDialog();
						if(rsp == null || rsp.getResult() <=0){
							if(rsp != null ){
								showToast(rsp.getErrMsg());
							}else{
								showToast(R.string.get_data_fail);
							}
						}else{
							Intent data= new Intent();
							WatchAddWifiActivity.this.setResult(RESULT_OK,data);
							finish();
						}
					}

					public void onFailure(HttpException e, Response response) {
						super.onFailure(e, response);
						showToast(R.string.get_data_netfail);
					}

				};
				TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<BaseRsp>(ServerConfig.setWifiUrl,
						BaseRsp.class).setMethod(HttpMethods.Post)
						.setHeaders(AesUtil.buildEncryptHeaders())
						.setHttpBody(new SessionKeyJsonBody(setWifiReq))
						.setHttpListener(listener);
				LiteHttpHolder.getClient().executeAsync(request);
			}
		});

	}


}
