/*
 * One picture source: a drawable resource id with a second id, or a URL flagged by isUrl. The
 * resource constructor leaves url empty and isUrl false.
 */
package com.quametor;

class ImageItem {
    private int resourceId;
    private String url = "";
    private int secondaryId;
    private boolean isUrl;

    ImageItem(int resourceId, int secondaryId) {
        this.resourceId = resourceId;
        this.secondaryId = secondaryId;
    }

    int getResourceId() {
        return resourceId;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUrl() {
        return isUrl;
    }

    ImageItem(String url, boolean isUrl) {
        this.url = url;
        this.isUrl = isUrl;
    }
}
