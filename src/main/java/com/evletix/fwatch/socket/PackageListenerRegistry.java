/*
 * Lazily created, process-wide list of PackageListener objects, with add, remove and count
 * operations; nothing here calls the listeners.
 */
package com.evletix.fwatch.socket;

import java.util.ArrayList;
import java.util.List;

public final class PackageListenerRegistry {

    /**
     * 收数据的监听者列表
     */
    List<PackageListener> listeners = null;
    private static PackageListenerRegistry instance = null;

    private PackageListenerRegistry(){
        this.listeners = new ArrayList<PackageListener>();
    }

    /**
     * 获取实例
     * @return
     */
    public static PackageListenerRegistry getInstance(){
        if(instance == null){
            instance = new PackageListenerRegistry();
        }
        return instance;
    }

    /**
     * 注册监听者
     * @param listener
     */
    public final void addListener(PackageListener listener){
        // contains compares with equals, so registering the same listener twice leaves one entry.
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    public final int getListenerCount(){
        return this.listeners.size();
    }

    /**
     * Removing a listener that is not registered changes nothing.
     */
    public final void removeListener(PackageListener listener){
        listeners.remove(listener);
    }
}
