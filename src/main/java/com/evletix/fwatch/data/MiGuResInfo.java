/*
 * Bean pairing an audio name and link with a picture name and link, marked as an HttpParamModel
 * for the litesuits http library.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

public class MiGuResInfo implements HttpParamModel {
    /**
     * The getters and setters keep the underscore field names, and the links are stored as plain
     * strings with no validation.
     */
    private String aud_name;
    private String aud_url;
    private String pic_name;
    private String pic_url;

    public String getAud_name() {
        return aud_name;
    }

    public void setAud_name(String aud_name) {
        this.aud_name = aud_name;
    }

    public String getAud_url() {
        return aud_url;
    }

    public void setAud_url(String aud_url) {
        this.aud_url = aud_url;
    }

    public String getPic_name() {
        return pic_name;
    }

    public void setPic_name(String pic_name) {
        this.pic_name = pic_name;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }
}
