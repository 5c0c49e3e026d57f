// Stand-in of the Yandex Mobile Ads SDK's AdRequestError for this project.
package com.yandex.mobile.ads.common;

public class AdRequestError {
    /** Code of a request the SDK refuses, e.g. one without a block id. */
    public static final int INVALID_REQUEST = 2;

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() { return code; }

    public String getDescription() { return description; }

    @Override
    public String toString() { return "AdRequestError(code: " + code + ", description: " + description + ")"; }
}
