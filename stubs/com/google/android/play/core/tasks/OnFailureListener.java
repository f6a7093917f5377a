// Stand-in for Play Core 1.x (com.google.android.play:core, not served here): the failure listener of
// Play Core's own Task API.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
