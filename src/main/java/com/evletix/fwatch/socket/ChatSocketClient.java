/*
 * A Netty TCP client, kept as one shared instance, that connects to the chat server, writes
 * outgoing packages and reports each outcome as a package-scoped broadcast: CONNECT_SUCCESS,
 * CONNECT_FAIL, SEND_SUCCESS, SEND_TIMEOUT, DISCONNECT or CAUGHT_EXCEPTION. getInstance builds the
 * client, which also serves as the last handler in every pipeline, after FrameDecoder and
 * MessageEncoder. Connecting and sending run as tasks on a three-thread executor. channelActive
 * stores the channel and, when ServerAddressHolder holds an address, starts or resumes a heartbeat
 * thread. That thread sends a HeartReq after each 40 s wait while the app is in the foreground.
 * destroyInstance tears everything down and clears the instance, so getInstance must be called
 * again afterwards.
 */
package com.evletix.fwatch.socket;

import android.content.Context;
import android.content.Intent;

import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.ServerConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sharable is required because initChannel adds this same object to every new pipeline, and Netty
 * refuses to add a non-sharable handler a second time.
 */
@ChannelHandler.Sharable
public class ChatSocketClient extends SimpleChannelInboundHandler<Object>{

    public static final String TAG = ChatSocketClient.class.getSimpleName();
    /**
     * Set by getInstance and cleared by destroyInstance; initChannel adds it to each pipeline, so
     * it must be set before any connect.
     */
    public static ChatSocketClient instance = null;
    Context context = null;
    Bootstrap bootstrap = null;
    EventLoopGroup eventLoopGroup = null;
    /**
     * Assigned by connectSocket after sync() and also by channelActive; it is read from executor,
     * heartbeat and event-loop threads.
     */
    private Channel channel;
    //心跳包线程处理
    private Thread heartbeatThread = null;
    private HeartbeatRunnable heartbeatRunnable = null;
    boolean closing = false;
    /**
     * Lets the heartbeat loop send; set only in channelActive when a server address is held,
     * cleared by destroyInstance and by channelInactive when no address is held.
     */
    private boolean serverConnected = false;
    /**
     * 是否是正在连接状态，即connect指令发出，但没有收到网络结果（成功或失败）
     */
    public boolean connecting = false;

    /**
     * Connect and send tasks share these three threads; a blocking connect holds one of them for
     * up to the 30 s timeout while sends run on the others.
     */
    private ExecutorService executor = null;

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object o){
    }

    //自定义心跳包等待线程
    public final class HeartbeatRunnable implements Runnable {
        /**
         * Written by channelActive and destroyInstance and checked once per loop pass, so a stop
         * takes effect only after the current sleep ends, up to 40 s later.
         */
        public boolean stopped = false;

        @Override
        public final void run(){

            while(stopped == false){
                // Until the server counts as connected, polls every 100 ms so the 40 s cycle
                // starts soon after serverConnected turns true.
                if(!serverConnected)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        Logger.logInfo(TAG, "HeartRunnable()未连接");
                        e.printStackTrace();
                    }
                    continue;
                }
                try
                {
                    // An interrupt only logs here, and the send check then runs at once instead of
                    // after the full interval.
                    Thread.sleep(40 * 1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // With no active channel or with the app in the background, this pass sends
                // nothing and the loop goes straight into another 40 s wait.
                if(null != channel && channel.isActive() && AppState.isInForeground())
                {
                    if(null != instance && instance.isConnected())
                    {
                        WatchChatNetBaseStruct.HeartReq hearReq = new WatchChatNetBaseStruct.HeartReq();
                        instance.sendPackage(hearReq);
                    }
                    Logger.logInfo(TAG, "HeartRunnable()发送心跳包");
                }
            }
        }
    }


    /**
     * Configures the bootstrap but opens no connection; connectSocket uses it later.
     */
    private ChatSocketClient(Context context){
        this.context = context;

        executor = Executors.newFixedThreadPool(3);

        bootstrap = new Bootstrap();
        eventLoopGroup = new NioEventLoopGroup();
        bootstrap.group(eventLoopGroup);
        // A server that does not answer within 30000 ms makes sync() fail, which connectSocket
        // reports as CONNECT_FAIL.
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.handler(new ChannelInitializer() {
            @Override
            public final void initChannel(Channel channel){
                ChannelPipeline pipeline = ((SocketChannel) channel).pipeline();
                // Inbound bytes pass FrameDecoder before reaching this handler; outbound packages
                // are turned into bytes by MessageEncoder.
                pipeline.addLast(new FrameDecoder(ClassResolvers.cacheDisabled(null)));
                pipeline.addLast(new MessageEncoder());
                pipeline.addLast(instance);			// 会触发 channelActive(...)
            }
        });
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        Logger.logInfo(TAG, "构造");
    }

    /**
     * Synchronized lazy creation; only the first caller's context is kept. After destroyInstance,
     * the next call builds a fresh client with a new executor and event loop.
     */
    public  static synchronized ChatSocketClient getInstance(Context context){
        if(instance == null){
            instance = new ChatSocketClient(context);
        }
        return instance;
    }

    /**
     * Synchronized so only one connect runs at a time, and nothing happens if the channel is
     * already active. sync() blocks this executor thread until the connect succeeds or fails; any
     * exception clears connecting and broadcasts CONNECT_FAIL.
     */
    private synchronized void connectSocket(String host, int port){
        try{
            if(!isConnected()){
                channel = bootstrap.connect(new InetSocketAddress(host, port)).sync().channel();
            }
        }catch (Exception e){
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction("CONNECT_FAIL");
            connecting = false;
            context.sendBroadcast(intent);
        }
    }

    /**
     * 连接默认服务器
     */
    public final void connectToDefaultServer(){
        // A call while a connect is pending does nothing. The flag is cleared by a failed connect,
        // by channelActive when an address is held, by channelInactive or by destroyInstance.
        if(!connecting){
            connecting = true;
            connectToServer(ServerConfig.apptalkHost, ServerConfig.cmdPort);
        }
    }
    /**
     * 发送包到阻塞队列
     *
     * @param pkg
     */
    public final void sendPackage(final WatchChatNetBaseStruct.BasePackage pkg){

        // Keeps the caller from blocking; since three workers take tasks, packages sent close
        // together may be written in any order.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // No channel or an inactive one drops the package without any broadcast.
                if (channel == null || !channel.isActive())
                    return;

                if (pkg == null)
                    return;

                // False when the write has not finished within 5 s or has failed, which is reported as
                // SEND_TIMEOUT.
                ChannelFuture future = channel.writeAndFlush(pkg);
                boolean ret = future.awaitUninterruptibly(5000) && future.isSuccess();

                if (!ret){
                    Intent intent = new Intent();
                    intent.setPackage(context.getPackageName());
                    intent.setAction("SEND_TIMEOUT");
                    Logger.logInfo(TAG, "发送失败");
                    context.sendBroadcast(intent);
                }else{
                    Intent intent = new Intent();
                    intent.setPackage(context.getPackageName());
                    intent.setAction("SEND_SUCCESS");
                    context.sendBroadcast(intent);
                }
            }
        });

    }

    /**
     * 连接服务器
     *
     * @param host
     * @param port
     */
    public final void connectToServer(final String host, final int port){

        Logger.logInfo(TAG, "connect serverHost =" + host + ", serverPort=" + port);
        // Runs off the caller's thread; the result arrives as CONNECT_SUCCESS from channelActive
        // or CONNECT_FAIL from connectSocket.
        executor.submit(new Runnable() {
            public final void run() {
                connectSocket(host, port);
            }
        });
    }

    /**
     * Once done, this object's executor is shut down, so later sendPackage or connectToServer
     * calls on it are rejected by the executor.
     */
    public  final void destroyInstance(){

        Logger.logInfo(TAG, "user destroy socket");
        synchronized (this)
        {
            // A second call finds no instance and does nothing.
            if (null == ChatSocketClient.instance)
            {
                return;
            }
            if(null != instance.channel)
            {
                instance.channel.disconnect();
                instance.channel.flush();
                serverConnected = false;

                if (instance.heartbeatRunnable != null)
                {
                    // The heartbeat thread stops only once its current sleep ends.
                    instance.heartbeatRunnable.stopped = true;
                    instance.heartbeatRunnable = null;
                }
                instance.closing = true;
                instance.channel.close();
                instance.heartbeatThread = null;
            }

            eventLoopGroup.shutdownGracefully();
            executor.shutdown();
            instance = null;
            connecting =false;
        }

        Logger.logInfo(TAG, "user destroy socket complete");
    }

    /**
     * False before the first connect and after the channel closes.
     */
    public final boolean isConnected(){
        return (channel == null ? false : channel.isActive());
    }

    @Override
    public void channelActive(ChannelHandlerContext channelHandlerContext){
        // the sign-in that CONNECT_SUCCESS sends goes out on this channel (connectSocket may not have set it yet)
        channel = channelHandlerContext.channel();
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("CONNECT_SUCCESS");
        context.sendBroadcast(intent);
        Logger.logInfo(TAG, "连接成功");

        // With no address held, connecting stays true even after CONNECT_SUCCESS, and no heartbeat
        // is started.
        if (null != ServerAddressHolder.getInstance().serverAddress)
        {
            connecting = false;
            Logger.logInfo(TAG, "连接成功 getSeverAddress!=null");
            serverConnected = true;
            // Reuses the existing heartbeat thread by clearing stopped; otherwise creates and
            // starts a new one.
            if(null != heartbeatThread && null != heartbeatRunnable){
                Logger.logInfo(TAG, "连接成功 mHeartThread!=null");
                Logger.logInfo(TAG, "心跳包线程状态:" + heartbeatThread.getState().toString());
                if (null != heartbeatRunnable)
                {
                    heartbeatRunnable.stopped = false;
                }else{
                    Logger.logInfo(TAG, "mHeartRunnabel=null");
                }
            }else{
                heartbeatThread = null;
                heartbeatRunnable = null;
                heartbeatRunnable = new HeartbeatRunnable();
                heartbeatThread = new Thread(heartbeatRunnable);
                heartbeatThread.start();
            }
        }


    }

    @Override
    public void channelInactive(ChannelHandlerContext channelHandlerContext){
        // Marking the app as in the background stops heartbeat sends until something sets the
        // foreground state again.
        AppState.setInForeground(false);
        connecting = false;
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("DISCONNECT");
        context.sendBroadcast(intent);
        Logger.logInfo(TAG, "连接断开");

        // With an address still held, serverConnected stays true; the heartbeat loop keeps its 40
        // s cycle but sends nothing while the channel is inactive.
        if(null == ServerAddressHolder.getInstance().serverAddress){
            Logger.logInfo(TAG, "连接断开 getSeverAddress=null");
            serverConnected = false;
        }
    }

    /**
     * Closes only the channel; executor, event loop and heartbeat thread remain, so
     * connectToServer can reconnect. channelInactive then broadcasts DISCONNECT.
     */
    public final void closeSession(){
        Logger.logInfo(TAG, "user closeSession socket");
        if (channel != null)
            channel.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable throwable){
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("CAUGHT_EXCEPTION");
        intent.putExtra("exception", throwable.getCause());
        String.valueOf(throwable.getCause());
        context.sendBroadcast(intent);
    }
}
