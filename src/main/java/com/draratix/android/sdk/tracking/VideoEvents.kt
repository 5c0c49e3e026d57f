package com.draratix.android.sdk.tracking

/** Video ad events of a session, as OmTracker.createVideoEvents returns them. */
class VideoEvents
