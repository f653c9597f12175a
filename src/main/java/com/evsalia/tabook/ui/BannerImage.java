/*
 * A plain holder for a banner's tap action: the target kind and the "url" value, which, depending
 * on the target, is a web address or an id.
 */
package com.evsalia.tabook.ui;

public class BannerImage {
    private String mUrl;
    private String mTarget;

    public BannerImage(String url, String target) {
        mUrl = url;
        mTarget = target;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTarget() {
        return mTarget;
    }

    public void setTarget(String target) {
        mTarget = target;
    }
}
