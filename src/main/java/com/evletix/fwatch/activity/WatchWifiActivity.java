/*
 * Fetches the Wi-Fi networks saved for one watch and lists them, with an empty-state text when
 * there are none. The watch id comes from the "watchUserId" extra. The Add button and a row tap
 * both open WatchAddWifiActivity with request code 1: Add passes mode 0, and a row tap passes mode
 * 1 plus that network's ssid and password. When that screen returns RESULT_OK, loadWifiList runs
 * again. loadWifiList posts a SessionKeyJsonBody wrapping a WatchBaseReq, with headers from
 * AesUtil.buildEncryptHeaders, and TypedJsonRequest parses the reply into WifiListRsp.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.Wifi;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.WatchBaseReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ServerConfig;

import java.util.ArrayList;

/**
 * 手表Wi-Fi列表：查看手表保存的Wi-Fi，添加或点击修改（WatchAddWifiActivity）
 */
public class WatchWifiActivity extends BaseActivity {

	/**
	 * get_wifi 的应答：手表保存的Wi-Fi列表
	 */
	public static class WifiListRsp extends BaseRsp {
		/**
		 * May be null; onSuccess then treats the reply as an empty list.
		 */
		private ArrayList<Wifi> wifi_list;

		public ArrayList<Wifi> getWifi_list() {
			return wifi_list;
		}
	}

	/**
	 * Becomes 0 when the extra is missing. It is sent to the server and passed on to the edit
	 * screen as "mWatchUserid".
	 */
	private Integer watchUserId;
	private ArrayList<Wifi> wifis = new ArrayList<Wifi>();
	private WifiAdapter adapter;
	private TextView emptyText;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_wifi;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		watchUserId = getIntent().getIntExtra("watchUserId", 0);
		TextView addText = (TextView) setTitleBar(R.string.wifi).addRightView(R.layout.layout_btn_text)
				.findViewById(R.id.btn_text);
		addText.setText(R.string.add);
		addText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mode 0：添加
				Intent intent = new Intent(WatchWifiActivity.this, WatchAddWifiActivity.class);
				intent.putExtra("mode", 0);
				intent.putExtra("mWatchUserid", watchUserId);
				startActivityForResult(intent, 1);
			}
		});
		emptyText = (TextView) findViewById(R.id.tv_empty);
		ListView listView = (ListView) findViewById(R.id.lv_wifi);
		adapter = new WifiAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mode 1：修改或删除
				Wifi wifi = wifis.get(position);
				Intent intent = new Intent(WatchWifiActivity.this, WatchAddWifiActivity.class);
				intent.putExtra("mode", 1);
				intent.putExtra("mWatchUserid", watchUserId);
				intent.putExtra("ssid", wifi.getSsid());
				intent.putExtra("psd", wifi.getPwd());
				startActivityForResult(intent, 1);
			}
		});
		loadWifiList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, including a cancel, keeps the current list and makes no new request.
		if (resultCode == RESULT_OK) {
			loadWifiList();
		}
	}

	private void loadWifiList() {
		// onStart opens the progress dialog and onEnd closes it, so the dialog brackets the whole
		// request.
		AccountErrorListener listener = new AccountErrorListener() {
			@Override
			public void onStart(AbstractRequest request) {
				super.onStart(request);
				showProgressDialog();
			}

			@Override
			public void onEnd(Response response) {
				super.onEnd(response);
				hideProgressDialog();
			}

			@Override
			public void onSuccess(Object data, Response response) {
				WifiListRsp rsp = (WifiListRsp) data;
				super.onSuccess(rsp, response);
				// A result above 0 counts as success: the list is replaced rather than merged, and
				// the empty text follows the new size. On a lower result the server's message is
				// shown, and when no reply was parsed a generic failure toast is shown.
				if (rsp != null && rsp.getResult() > 0) {
					wifis.clear();
					if (rsp.getWifi_list() != null) {
						wifis.addAll(rsp.getWifi_list());
					}
					adapter.notifyDataSetChanged();
					emptyText.setVisibility(wifis.isEmpty() ? View.VISIBLE : View.GONE);
				} else if (rsp != null) {
					showToast(rsp.getErrMsg());
				} else {
					showToast(R.string.get_data_fail);
				}
			}

			@Override
			public void onFailure(HttpException e, Response response) {
				super.onFailure(e, response);
				showToast(R.string.get_data_netfail);
			}
		};
		UserManager user = UserManager.getInstance();
		// Posted asynchronously through the shared client. The body carries the logged-in user's
		// mobile, id and token together with the watch id.
		TypedJsonRequest<WifiListRsp> request = new TypedJsonRequest<WifiListRsp>(ServerConfig.getWifiUrl,
				WifiListRsp.class).setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders())
				.setHttpBody(new SessionKeyJsonBody(new WatchBaseReq(user.mobile, user.userId, user.token, watchUserId)))
				.setHttpListener(listener);
		LiteHttpHolder.getClient().executeAsync(request);
	}

	/**
	 * Reads the activity's wifis list directly, so each refresh shows after notifyDataSetChanged.
	 */
	private final class WifiAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return wifis.size();
		}

		@Override
		public Object getItem(int position) {
			return wifis.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listitem_wifi, null);
			}
			Wifi wifi = wifis.get(position);
			((TextView) convertView.findViewById(R.id.tv_ssid)).setText(wifi.getSsid());
			((TextView) convertView.findViewById(R.id.tv_sync)).setText(wifi.is_sync() ? R.string.wifi_synced
					: R.string.wifi_not_synced);
			return convertView;
		}
	}
}
