// Stand-in for Play Core 1.x (com.google.android.play:core, not served here): the success listener of
// Play Core's own Task API.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
