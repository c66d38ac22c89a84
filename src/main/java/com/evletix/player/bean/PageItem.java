/*
 * Serializable book page: one image path and one audio path.
 */
package com.evletix.player.bean;

import java.io.Serializable;

public final class PageItem implements Serializable {
    public String image;
    public String audio;
}
