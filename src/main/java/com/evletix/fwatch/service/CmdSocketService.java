/*
 * Keeps a TCP connection to a command server for the signed-in user: it logs in, keeps the link
 * alive with heartbeats, sends commands aimed at a watch user and reports outcomes as
 * package-local broadcasts. Callers use startSocket or startCommand to start the service. onCreate
 * connects on a ReconnectThread, and onStartCommand hands each command to a CommandTask. A single
 * ReceiveThread parses server replies, starts the heartbeat chain after login, follows redirects
 * and turns replies into broadcasts. The socket, endpoint, retry count and last-command fields are
 * shared by the main thread, these threads and the AsyncTask pool.
 */
package com.evletix.fwatch.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ByteUtils;
import com.evletix.fwatch.util.ServerConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * socket服务
 */
public class CmdSocketService extends Service {

	private static final String TAG = CmdSocketService.class.getSimpleName();

	/**
	 * Replaced on each connect. Senders and ReceiveThread read this field every time, so they pick
	 * up the newest connection.
	 */
	public Socket socket = null;

	private String host;

	private int port;

	/**
	 * Counts extra login attempts for retryConnect and the -4018 branch. It starts at 0, so while
	 * unchanged retryConnect makes a single attempt.
	 */
	private int retryCount;
	/**
	 * Set once command 32 has been written and cleared by command 1 in onStartCommand.
	 */
	private boolean initialized;

	/**
	 * The last command given to sendCommand, kept so that ReceiveThread can resend it after a
	 * successful login.
	 */
	private int watchUserId;
	private int cmd;

	private boolean needReconnect;

	private CommandTask commandTask;

	private boolean heartbeatRunning;
	private HeartbeatTask heartbeatTask;

	/**
	 * socket开启连接后一直处于接收状态，接收服务器返回的消息
	 */
	private ReceiveThread receiveThread;
	private ReconnectThread reconnectThread;

	/**
	 * Starts from the ServerConfig endpoint. A 303 reply later overwrites host and port.
	 */
	public CmdSocketService() {
		host = ServerConfig.smartcmdHost;
		port = ServerConfig.smartPort;
		retryCount = 0;
		initialized = false;
	}

	/**
	 * 开启socket连接
	 */
	public static void startSocket(Context context) {
		// onStartCommand ignores msg 0. The connection comes from onCreate, so on an already
		// running service this call adds nothing, and any exception is swallowed.
		try {
			Intent intent = new Intent(context, CmdSocketService.class);
			intent.putExtra("msg", 0);
			context.startService(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * 执行命令
	 */
	public static void startCommand(Context context, int cmd, int watchUserId) {
		try {
			Intent intent = new Intent(context, CmdSocketService.class);
			intent.putExtra("msg", 1);
			intent.putExtra("cmd", cmd);
			intent.putExtra("watch_userid", watchUserId);
			context.startService(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * isBack false means the packet was only written, while true means the outcome came from a
	 * server reply. setPackage keeps delivery inside this app.
	 */
	private void sendResultBroadcast(boolean successed, int cmd, boolean isBack, int result) {
		Intent intent = new Intent();
		intent.putExtra("successed", successed);
		intent.putExtra("cmd", cmd);
		intent.putExtra("isBack", isBack);
		intent.putExtra("result", result);
		intent.setPackage(getPackageName());
		intent.setAction("fwatch.ACTION_CMD");
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// Connecting runs on its own thread because Android forbids socket work on the main
		// thread.
		startReconnectThread();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			cancelHeartbeat();
			// Receiving is paused before the socket is closed, so the failed read in ReceiveThread
			// does not broadcast a failure. The close then makes its loop stop at the isClosed
			// check.
			if (receiveThread != null) {
				receiveThread.pauseReceive();
			}
			if (socket != null) {
				socket.close();
				Log.i(TAG, "close");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		cancelCommand();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts the service after killing it, which the
		// default sticky return allows.
		if (intent != null) {
			int msg = intent.getIntExtra("msg", 0);
			int cmd = intent.getIntExtra("cmd", 0);
			int watchUserId = intent.getIntExtra("watch_userid", 0);
			if (msg == 1) {
				if (cmd == 1) {
					// 同步时重置初始化
					initialized = false;
				}
				executeCommand(watchUserId, cmd, true);
			}
		} else
			Log.e(TAG, "onStartCommand: intent=" + intent);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds an 84-byte header: "ZFWL" at byte 0, length at 4, command at 8, "2.00" at 12, user id
	 * at 16, and zero padding after that. The length passed in excludes the first 8 bytes.
	 * UserManager's userId must be non-null.
	 */
	private static byte[] buildPacket(int cmd, int length) {
		ByteBuffer packet = ByteBuffer.allocate(84);
		packet.put("ZFWL".getBytes());
		packet.put(ByteUtils.intToBytes(length));
		packet.put(ByteUtils.intToBytes(cmd));
		packet.put("2.00".getBytes());
		packet.put(ByteUtils.intToBytes(UserManager.getInstance().userId.intValue()));
		return packet.array();
	}

	private void retryConnect() {
		try {
			// Each failed attempt uses up one retry through recursion. Exceptions are only logged.
			if (!connect() && retryCount > 0) {
				retryCount--;
				retryConnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelHeartbeat() {
		try {
			if (heartbeatTask != null) {
				// Clearing the flag and cancelling stops the chain. A cancelled AsyncTask gets
				// onCancelled rather than onPostExecute, so no follow-up task is scheduled.
				heartbeatRunning = false;
				heartbeatTask.cancel(true);
				heartbeatTask = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelCommand() {
		if (commandTask != null) {
			commandTask.cancel(true);
			commandTask = null;
		}
	}

	private void startReconnectThread() {
		if (reconnectThread != null) {
			// Any earlier thread keeps running; only the reference is dropped.
			reconnectThread = null;
		}
		reconnectThread = new ReconnectThread();
		reconnectThread.start();
	}

	public final void executeCommand(int watchUserId, int cmd, boolean needReconnect) {
		// Only the newest command task is kept. cancel(true) may interrupt the earlier one.
		cancelCommand();
		commandTask = (CommandTask) new CommandTask(watchUserId, cmd, needReconnect).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 完成登录服务器操作，并开启接收服务器返回行为
	 */
	public final boolean connect() {
		try {
			Log.i(TAG, "登录服务器");
			Socket oldSocket = socket;
			// The field changes only after the new socket connects. If that fails, socket still
			// points at the old connection.
			socket = new Socket(host, port);
			if (oldSocket != null) {
				try {
					oldSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			socket.setSoTimeout(30000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			Integer userId = UserManager.getInstance().userId;
			String userNote = UserManager.getInstance().userNote;
			byte[] packets = null;

			// A login packet is sent only when the user id, the user note and the encryption
			// result are all present. Otherwise connect still returns true without logging in.
			// Example: 32 bytes of cipher text give a 116-byte packet whose header length is 108.
			if (userId != null && userNote != null) {
				String tmp = AesUtil.encryptRaw(userNote, ByteUtils.intToBytes(userId.intValue()));
				if (tmp != null) {
					byte[] datas = tmp.getBytes();
					int length = datas.length + 84;
					ByteBuffer packet = ByteBuffer.allocate(length);
					byte[] packetPrefix = buildPacket(1009, length - 8);
					packet.put(packetPrefix);
					packet.put(datas);
					packets = packet.array();
				}
			}
			if (packets != null) {
				out.write(packets);
				out.flush();
			}

			// The receive thread is created once per service. Later connects resume it and set
			// lastCmd to 0, so a read timeout after login is reported as command 0.
			if (receiveThread == null) {
				receiveThread = new ReceiveThread();
				receiveThread.start();
			}
			receiveThread.resumeReceive();
			Log.i(TAG, "reStart1");
			receiveThread.lastCmd = 0;
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.i(TAG, "连接错误UnknownHostException 重新获取");
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, "连接服务器io错误");
		}
		Log.i(TAG, "登录服务器发送失败");
		return false;
	}

	/**
	 * 向服务器发送心跳包
	 */
	public final boolean sendHeartbeat() {
		try {
			Log.i(TAG, "发送心跳包");
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The heartbeat is 88 bytes: a header with length 80 (88 − 8) followed by the user id.
			// A null socket or user id throws inside the try and returns false, which ends the
			// heartbeat chain.
			ByteBuffer packet = ByteBuffer.allocate(88);
			byte[] packetPrefix = buildPacket(1013, 80);
			int userId = UserManager.getInstance().userId.intValue();
			packet.put(packetPrefix);
			packet.put(ByteUtils.intToBytes(userId));
			out.write(packet.array());
			out.flush();
			Log.i(TAG, "发送心跳包成功");
			return true;
		} catch (UnknownHostException e) {
			Log.i(TAG, "连接错误UnknownHostException 重新获取");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, "连接服务器io错误");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, e.toString());
		}
		Log.i(TAG, "心跳包发送失败");
		return false;
	}

	/**
	 * 向服务器发送命令，并开启接收服务器返回行为，并且发送广播
	 */
	public final boolean sendCommand(int watchUserId, int cmd, boolean needReconnect) {
		// These are stored before the check for command 32, so a replay after login uses the
		// newest request.
		this.watchUserId = watchUserId;
		this.cmd = cmd;
		this.needReconnect = needReconnect;
		if (cmd == 32 && initialized) {
			// 同步只处理一次
			return true;
		}
		try {
			Log.i(TAG, "发送指令" + cmd);
			// With a 30 s timeout, ReceiveThread's read fails if no reply arrives in time, and
			// that becomes a failure broadcast for lastCmd.
			socket.setSoTimeout(30000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			byte[] watchUserIdByte = ByteUtils.intToBytes(watchUserId);
			byte[] userIdByte = ByteUtils.intToBytes(UserManager.getInstance().userId.intValue());
			byte[] cmdByte = ByteUtils.intToBytes(cmd);
			// The 12-byte plain text holds the watch user id, the user id and the command. It is
			// encrypted with the user note.
			ByteBuffer buffer = ByteBuffer.allocate(12);
			buffer.put(watchUserIdByte);
			buffer.put(userIdByte);
			buffer.put(cmdByte);
			String tmp = AesUtil.encryptRaw(UserManager.getInstance().userNote, buffer.array());
			byte[] datas = tmp.getBytes();
			int length = datas.length + 84;
			ByteBuffer packet = ByteBuffer.allocate(length);
			packet.put(buildPacket(1011, length - 8));
			packet.put(datas);
			out.write(packet.array());
			out.flush();
			Log.i(TAG, "发送指令成功" + cmd);
			// This broadcast confirms only that the packet was written. The server's verdict
			// arrives later through ReceiveThread.
			sendResultBroadcast(true, cmd, false, 1);
			if (cmd == 32) {
				initialized = true;
			}
			receiveThread.resumeReceive();
			Log.i(TAG, "reStart2");
			receiveThread.lastCmd = cmd;
			return true;
		} catch (UnknownHostException e) {
			Log.i(TAG, "连接错误UnknownHostException 重新获取");
			sendResultBroadcast(false, cmd, false, 1);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, "连接服务器io错误");
			// With needReconnect, no failure is broadcast yet. The reconnect thread logs in again,
			// and the login reply resends the command with needReconnect false, so a second
			// failure is broadcast.
			if (needReconnect) {
				startReconnectThread();
			} else {
				sendResultBroadcast(false, cmd, false, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, e.toString());
			sendResultBroadcast(false, cmd, false, 1);
		}
		Log.i(TAG, "指令发送失败");
		return false;
	}

	final class ReconnectThread extends Thread {

		@Override
		public final void run() {
			super.run();
			retryConnect();
		}

	}

	/**
	 * running decides whether a failed read is reported. resumeReceive sets a 30 s timeout while a
	 * reply is awaited, and pauseReceive sets 0 (block without limit) once nothing is awaited.
	 */
	final class ReceiveThread extends Thread {

		private boolean running;
		int lastCmd;

		{
			running = true;
		}

		public final void resumeReceive() {
			Log.i(TAG, "开启接收服务器返回");
			running = true;
			try {
				socket.setSoTimeout(30000);
				Log.i(TAG, "设置超时时间为30000");
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		public final void pauseReceive() {
			Log.i(TAG, "release");
			running = false;
			try {
				socket.setSoTimeout(0);
				Log.i(TAG, "设置超时时间为0");
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		@Override
		public final void run() {
			super.run();
			// The loop ends only when the socket is null or closed. Every other failure is caught,
			// and reading goes on.
			while (true) {
				try {
					if (socket == null || socket.isClosed())
						break;
					sleep(500);
					InputStream input = socket.getInputStream();
					byte[] data = new byte[1024];
					int length = input.read(data);
					if (length > 0) {
						StringBuffer sb = new StringBuffer("");
						// Each byte becomes one char, so string offsets equal byte offsets. Only
						// reads longer than the 84-byte header are parsed.
						for (int i = 0; i < length; i++) {
							sb.append((char) (data[i] & 0xff));
						}
						String msg = sb.toString();
						if (msg.length() > 84) {
							byte[] mLength = new byte[4];
							System.arraycopy(data, 4, mLength, 0, 4);
							int dataLength = ByteUtils.bytesToInt(mLength);
							byte[] cmdBytes = new byte[4];
							cmdBytes[0] = data[8];
							cmdBytes[1] = data[9];
							cmdBytes[2] = data[10];
							cmdBytes[3] = data[11];
							int mFlag = ByteUtils.bytesToInt(cmdBytes);
							// The payload is hex text from offset 84 up to 8 + dataLength, because
							// the length field excludes the first 8 bytes. For example, dataLength
							// 108 takes chars 84 to 116. It is decrypted with the user note's
							// bytes.
							byte[] fmsg = AesUtil.decryptBytes(AesUtil.fromHex(msg.substring(84, 8 + dataLength)), UserManager.getInstance().userNote.getBytes());

							ByteBuffer rb = ByteBuffer.wrap(fmsg);
							int rResult = ByteUtils.readInt(rb, 0);

							// 命令标识为1010时，为登录后发回的信息、或者重定向信息、错误信息
							if (mFlag == 1010) {
								if (rResult == 0) {
									// 表示登录成功
									Log.i(TAG, "登录成功");
									Log.i(TAG, "准备发送心跳包");
									// Cancelling first keeps a single heartbeat chain running. The
									// timeout then drops to 0 so that an idle connection does not
									// fail.
									cancelHeartbeat();
									heartbeatRunning = true;
									Log.i(TAG, "启动发送心跳包线程");
									heartbeatTask = (HeartbeatTask) new HeartbeatTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									socket.setSoTimeout(0);
									Log.i(TAG, "设置超时时间为0");
									if (needReconnect) {
										executeCommand(watchUserId, cmd, false);
									}
								} else if (rResult == 303) {
									// 如果是重定向信息，则重新连接服务器
									int rBLength = ByteUtils.readInt(rb, 4);
									String rnewhost = ByteUtils.readString(rb, 8, rBLength);
									int rnewport = ByteUtils.readInt(rb, 8 + rBLength);
									Log.i(TAG, "重定向" + rnewhost + ":" + rnewport);
									host = rnewhost;
									port = rnewport;
									// connect replaces the closed socket, so the loop continues on
									// the new one.
									socket.close();
									connect();
								} else if (rResult == (-4018)) {
									Log.i(TAG, "登录失败");
									sendResultBroadcast(false, lastCmd, true, 1);
									if (retryCount > 0) {
										connect();
										retryCount--;
									}
								}
							} else if (mFlag == 1012) {
								// Status and command come from offsets 0 and 8 of the payload.
								int status = ByteUtils.readInt(rb, 0);
								ByteUtils.readInt(rb, 4);
								int cmd = ByteUtils.readInt(rb, 8);

								// Status 0 reports failure with result 0, and status 2 reports
								// success. Both then pause. Status 1 keeps the 30 s wait running.
								if (status == 0) {
									// 手表不在线
									sendResultBroadcast(false, cmd, true, status);
									Log.i(TAG, "手表不在线");
									pauseReceive();
								} else if (status == 1) {
									Log.i(TAG, "服务器正在设置中...");
								} else if (status == 2) {
									sendResultBroadcast(true, cmd, true, 1);
									Log.i(TAG, "设置成功");
									pauseReceive();
								}
							} else if (mFlag == 1016) {
								ByteUtils.readInt(rb, 0);
								ByteUtils.readInt(rb, 4);
								// Success is reported for the command at offset 8, and receiving
								// is not paused.
								int cmd = ByteUtils.readInt(rb, 8);
								sendResultBroadcast(true, cmd, true, 1);

							}
						}
					} else {
						// read returns -1 when the server closes the stream. A reconnect is tried
						// only while the device reports an available network.
						Log.i(TAG, "服务器断开连接");
						Log.i(TAG, String.valueOf(length));
						ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
						boolean isConnected;
						if (cm == null) {
							isConnected = false;
						} else {
							NetworkInfo networkInfo = cm.getActiveNetworkInfo();
							if (networkInfo == null || !networkInfo.isAvailable()) {
								isConnected = false;
							} else {
								isConnected = true;
							}
						}
						pauseReceive();
						if (isConnected) {
							Log.i(TAG, "重连服务器");
							retryConnect();
						}
					}
				} catch (Exception e) {
					// A failure is reported only while a reply was awaited, for example after a 30
					// s timeout. Pausing next switches to blocking reads so that idle time is not
					// reported again.
					if (running) {
						sendResultBroadcast(false, lastCmd, true, 1);
					}
					Log.i(TAG, "读取返回出错" + e.toString());
					pauseReceive();
				}
			}
		}
	}

	/**
	 * Each task sends one heartbeat and sleeps 10 s. Its onPostExecute runs on the main thread and
	 * starts the next task. The chain ends when a send fails, when the flag is cleared, or when
	 * the task is cancelled.
	 */
	private final class HeartbeatTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected final Boolean doInBackground(Integer... params) {
			if (heartbeatRunning) {
				if (!sendHeartbeat()) {
					return false;
				}
				try {
					Log.i(TAG, "10000秒后再次发送");
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					Log.i(TAG, "10000秒暂停失败");
					e.printStackTrace();
				}
				return true;
			}
			return false;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (result.booleanValue()) {
				// This drops the finished task's reference before the next task is stored.
				cancelHeartbeat();
				heartbeatRunning = true;
				Log.i(TAG, "启动发送心跳包线程");
				heartbeatTask = (HeartbeatTask) new HeartbeatTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Runs sendCommand off the main thread with its own copy of the arguments.
	 */
	private final class CommandTask extends AsyncTask<Integer, Integer, Boolean> {
		private boolean needReconnect;
		private int watchUserId;
		private int cmd;

		public CommandTask(int watchUserId, int cmd, boolean needReconnect) {
			this.watchUserId = watchUserId;
			this.cmd = cmd;
			this.needReconnect = needReconnect;
		}

		@Override
		protected final Boolean doInBackground(Integer... params) {
			return sendCommand(watchUserId, cmd, needReconnect);
		}
	}
}
