/*
 * Serializable named MusicItem list with its current position, copied by
 * NotificationHelper.updateFromPlaylist.
 */
package com.evletix.player.bean;

import java.io.Serializable;
import java.util.ArrayList;

public final class Playlist implements Serializable{
    public String name;
    public Integer position;
    public ArrayList<MusicItem> items;
}
