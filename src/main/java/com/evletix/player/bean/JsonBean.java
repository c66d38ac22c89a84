/*
 * Turns the configuration parsed from an unpacked package into one of three Resource subtypes,
 * chosen by type: 1 gives a MusicResource, 2 a PagedResource and 3 a CardData. convert uses
 * getFixScreen to pick one ScreenInfo from data for the display size, then copies that screen's
 * background and page paths with backslashes turned into forward slashes. Music paths are also
 * prefixed with FileUtil.tempDir, while paged and card paths stay relative. The result carries the
 * bean's type and title.
 */
package com.evletix.player.bean;

import android.util.Log;

import java.util.Arrays;

public class JsonBean {
    private static final String TAG = JsonBean.class.getSimpleName();
    String title;

    Integer type;

    // music
    String audio;

    String lrc;


    ScreenInfo[] data;


    public static Resource convert(JsonBean jsonBean, int screenW, int screenH) {

        // Type must be checked for null first, because switching on an Integer unboxes it and a
        // null would throw NullPointerException; a null bean or type returns null.
        if (jsonBean != null && jsonBean.getType() != null) {
            Resource cardData = null;
            final Integer type = jsonBean.getType();
            switch (type) {
                case 1: // music
                    MusicResource resource = new MusicResource();
                    cardData = resource;
                    resource.setLrcPath(jsonBean.getLrc());
                    resource.audioPath = MusicResource.resolvePath(jsonBean.getAudio());

                    // The music case passes width then height, so a candidate fits when it is at
                    // least as wide and as tall as the display.
                    final ScreenInfo fixScreen = getFixScreen(jsonBean.getData(), screenW,
                            screenH);
                    if (fixScreen != null) {
                        // If no screen is chosen, bgPath stays null while the audio and lyric
                        // paths are still set.
                        resource.bgPath = MusicResource.resolvePath(replace(fixScreen.getBg()));
                    }
                    break;
                case 2: // paged
                    PagedResource pagedResource = new PagedResource();
                    cardData = pagedResource;
                    // The paged and card cases pass height in the width slot, so on a 1080x1920
                    // display a candidate needs width at least 1920 and height at least 1080.
                    final ScreenInfo fixScreen2 = getFixScreen(jsonBean.getData(), screenH,
                            screenW);

                    if (fixScreen2 != null) {
                        final PageInfo[] pScreens = fixScreen2.getPages();
                        // A chosen screen without pages leaves pages unset rather than an empty
                        // array.
                        if (pScreens != null && pScreens.length > 0) {
                            PageItem[] pageItems = new PageItem[pScreens.length];
                            for (int i = 0; i < pScreens.length; i++) {
                                pageItems[i] = new PageItem();
                                pageItems[i].image = replace(pScreens[i].getImage());
                                pageItems[i].audio = replace(pScreens[i].getAudio());
                            }
                            pagedResource.pages = pageItems;
                        }
                    }
                    break;
                case 3: // card
                    CardData data = new CardData();
                    cardData = data;
                    final ScreenInfo fixScreen3 = getFixScreen(jsonBean.getData(), screenH,
                            screenW);
                    if (fixScreen3 != null) {
                        data.backgroundPath = replace(fixScreen3.getBg());
                        final PageInfo[] audioPageInfos = fixScreen3.getPages();
                        if (audioPageInfos != null && audioPageInfos.length > 0) {
                            AudioPage[] audioPages = new AudioPage[audioPageInfos.length];
                            for (int i = 0; i < audioPageInfos.length; i++) {
                                audioPages[i] = new AudioPage();
                                audioPages[i].imagePath = replace(audioPageInfos[i].getImage());
                                final String[] aud = audioPageInfos[i].getAudios();
                                if (aud != null && aud.length > 0) {
                                    String[] nAud = new String[aud.length];
                                    for (int j = 0; j < aud.length; j++) {
                                        nAud[j] = replace(aud[j]);
                                    }
                                    audioPages[i].audioPaths = nAud;
                                }
                            }
                            data.pages = audioPages;
                        }
                    }
                    break;
                default:
                    // Unknown types are only logged, and the method returns null.
                    Log.e(TAG, "type:" + type);
                    break;
            }
            // cardData is null only in the default branch, so every known type gets its type and
            // title.
            if (cardData != null) {
                cardData.type = type;
                cardData.title = jsonBean.getTitle();
            }
            return cardData;
        }
        return null;
    }

    /**
     * Turns a path such as img\a.png into img/a.png; null passes through unchanged.
     */
    private static String replace(String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    /**
     * Returns null for a null or empty array, and the only entry when there is one, whatever its
     * size. Otherwise it returns the first entry, in array order, at least screenW wide and
     * screenH tall, else the last entry. With candidates 720x1280 and 1080x1920, a 1080x1920
     * request returns the second; a 1440x2560 request matches none and also gets the last.
     */
    private static ScreenInfo getFixScreen(ScreenInfo[] allScreen, int screenW, int screenH) {
        ScreenInfo fixedScreen = null;
        if (allScreen != null && allScreen.length != 0) {
            if (allScreen.length == 1) {
                fixedScreen = allScreen[0];
            } else {
                for (ScreenInfo screenInfo : allScreen) {
                    if (screenInfo.width >= screenW && screenInfo.height >= screenH) {
                        return screenInfo;
                    }
                }
                fixedScreen = allScreen[allScreen.length - 1];
            }
        }
        return fixedScreen;
    }

    public String getAudio() {
        return audio;
    }

    public ScreenInfo[] getData() {
        return data;
    }

    public String getLrc() {
        return lrc;
    }

    public String getTitle() {
        return title;
    }

    public Integer getType() {
        return type;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setData(ScreenInfo[] data) {
        this.data = data;
    }

    public void setLrc(String lrc) {
        this.lrc = lrc;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "JsonBean{" +
                "type=" + type +
                ", title='" + title + '\'' +
                ", audio='" + audio + '\'' +
                ", lrc='" + lrc + '\'' +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
