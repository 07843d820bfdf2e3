/*
 * Settings are copied from the wrapped IDownloadArg exactly once, in the constructor, and every
 * getter returns its field. Later changes on the game's object are therefore never seen here, and
 * changes to these fields never flow back to it.
 */
package com.zeus.unitynativedownloader;

/**
 * DownloadHelper's own copy of the game's IDownloadArg. The helper reads and changes these fields,
 * and the end of the download is handed on to the arg it was made from.
 */
public class DownloadArg implements IDownloadArg {
    /**
     * Holds the array reference that the wrapped getter returned, with no copy made here, so
     * changing its elements changes that array too.
     */
    public String[] sourceUrls;
    public String destPath;
    public long targetSize;
    public String md5;
    public boolean isSplitFile;
    public long fromIndex;
    public long toIndex;
    public boolean isMultiThread;
    public int threadLimit;
    public boolean enableSpeedLimit;

    /**
     * Kept only so OnComplete can pass the result on; no getter reads it.
     */
    private IDownloadArg _arg;

    /**
     * Calls each of the ten getters once, in order; a null arg fails at the first call with
     * NullPointerException.
     */
    public DownloadArg(IDownloadArg arg) {
        _arg = arg;
        sourceUrls = arg.GetSourceUrls();
        destPath = arg.GetDestPath();
        targetSize = arg.GetTargetSize();
        md5 = arg.GetMD5();
        isSplitFile = arg.GetSplitFile();
        fromIndex = arg.GetFromIndex();
        toIndex = arg.GetToIndex();
        isMultiThread = arg.GetIsMultiThread();
        threadLimit = arg.GetThreadLimit();
        enableSpeedLimit = arg.GetEnableSpeedLimit();
    }

    @Override
    public String[] GetSourceUrls() {
        return sourceUrls;
    }

    @Override
    public String GetDestPath() {
        return destPath;
    }

    @Override
    public long GetTargetSize() {
        return targetSize;
    }

    @Override
    public String GetMD5() {
        return md5;
    }

    @Override
    public boolean GetSplitFile() {
        return isSplitFile;
    }

    @Override
    public long GetFromIndex() {
        return fromIndex;
    }

    @Override
    public long GetToIndex() {
        return toIndex;
    }

    @Override
    public boolean GetIsMultiThread() {
        return isMultiThread;
    }

    @Override
    public int GetThreadLimit() {
        return threadLimit;
    }

    @Override
    public boolean GetEnableSpeedLimit() {
        return enableSpeedLimit;
    }

    @Override
    public void OnComplete(boolean success) {
        // The result goes straight to the object this copy was made from, so the game hears each
        // call.
        _arg.OnComplete(success);
    }
}
