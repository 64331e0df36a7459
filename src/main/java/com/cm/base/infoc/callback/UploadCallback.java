/*
 * Notified once an upload pass has tried every cached file.
 */
package com.cm.base.infoc.callback;

public interface UploadCallback {
    void onComplete();
}
