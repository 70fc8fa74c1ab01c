package com.example.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A photo picked or taken on this device, before the server has confirmed it.
 */
public class ImageInfo {
    /**
     * Serialised as "ImageUrl", the key ImageAdapter reads.
     */
    @JSONField(name = "ImageUrl")
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
