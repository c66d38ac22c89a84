/*
 * Shared holder, created lazily, for the server address and port. ChatSocketClient checks
 * serverAddress to decide whether to start heartbeats. release clears both fields and drops the
 * instance, while reset keeps it.
 */
package com.evletix.fwatch.socket;

/**
 * @brief 与服务器建立socket链接后的通讯地址信息
 */
public final class ServerAddressHolder
{

    /**
     * 服务器IP地址
     */
    String serverAddress = null;
    /**
     * 服务器端口
     */
    int serverPort = 0;
    private static ServerAddressHolder instance = null;

    private ServerAddressHolder(){

    }

    /**
     * 获取实例
     *
     * @return
     */
    public static ServerAddressHolder getInstance(){
        if(instance == null){
            instance = new ServerAddressHolder();
        }
        return instance;
    }

    /**
     * 清理释放
     */
    public static void release(){
        // With no instance yet, this does nothing; afterwards getInstance builds an empty one.
        if(instance != null)
        {
            instance.reset();
            instance = null;
        }
    }

    /**
     * 重置，即各成员变量值释放
     */
    public final void reset(){
        serverAddress = null;
        serverPort = 0;
    }
}
