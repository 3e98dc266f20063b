/*
 * Mutable counters for one hot update, filled in by HotfixDownload.
 */
package com.mellarix.hotfix;

public class Progress {
    public boolean error = false;
    public boolean finish = false;
    public long totalSize = 0;
    public long finishSize = 0;
    public int totalFile = 0;
    public int finishFile = 0;
}
