/*
 * Declares what a downloader reads for one job, plus the one callback it fires at the end. The
 * tests and the example implement it on the game's side, and DownloadArg wraps any implementation.
 */
package com.zeus.unitynativedownloader;

/**
 * The settings of one download. The game implements it on its side and hands it to
 * DownloadHelper.CreateDownloader, and hears the end of the download through OnComplete.
 */
public interface IDownloadArg {
    String[] GetSourceUrls();

    String GetDestPath();

    //0 when the size is not known: it is then asked of the URLs
    long GetTargetSize();

    //lowercase hex, or empty for no check
    String GetMD5();

    //only the inclusive byte range GetFromIndex()..GetToIndex() is downloaded
    boolean GetSplitFile();

    /**
     * Both ends are inclusive, so from 1000 to 1999 is 1000 bytes.
     */
    long GetFromIndex();

    long GetToIndex();

    boolean GetIsMultiThread();

    int GetThreadLimit();

    boolean GetEnableSpeedLimit();

    void OnComplete(boolean success);
}
