// Stand-in for Play in-app review (the Play Store app, a host program, not rebuilt): the play core 1.x API
// that the imports name is not served.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager(context);
    }
}
