/*
 * Runs one real download driven by JVM system properties, and each getter reads its property again
 * on every call. The test starts a helper and prints progress every 200 ms while it waits on a
 * latch that OnComplete releases. It then prints a summary and fails the run if OnComplete
 * reported false.
 */
package com.zeus.unitynativedownloader;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part for one download, with Robolectric as the Android host. Not a test:
 * Surefire's default names leave it out, and the README's start command runs it:
 * mvn test -Dtest=DownloadExample -Durls=URL[,URL...] -Ddest=PATH [-Dsize=BYTES] [-Dmd5=HEX]
 * [-Dfrom=INDEX -Dto=INDEX]
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample implements IDownloadArg {
    /**
     * Counted down once by OnComplete; the test thread blocks on it.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written on whichever thread calls OnComplete and read by the test thread after the latch
     * opens.
     */
    private volatile boolean success;

    /**
     * Without -Durls the split yields an array with one empty string, not an empty array.
     */
    public String[] GetSourceUrls() { return System.getProperty("urls", "").split(","); }
    /**
     * -Ddest is required: when it is missing, File's constructor throws NullPointerException.
     */
    public String GetDestPath() { return new File(System.getProperty("dest")).getAbsolutePath(); }
    public long GetTargetSize() { return Long.getLong("size", 0); }
    public String GetMD5() { return System.getProperty("md5", ""); }
    /**
     * Giving -Dto alone turns on the range; -Dfrom without -Dto is ignored, and from defaults to
     * 0.
     */
    public boolean GetSplitFile() { return System.getProperty("to") != null; }
    /**
     * Long.getLong also falls back to the default when the value is not a valid long.
     */
    public long GetFromIndex() { return Long.getLong("from", 0); }
    public long GetToIndex() { return Long.getLong("to", 0); }
    public boolean GetIsMultiThread() { return true; }
    public int GetThreadLimit() { return 0; }
    public boolean GetEnableSpeedLimit() { return false; }

    public void OnComplete(boolean success) {
        this.success = success;
        done.countDown();
    }

    @Test
    public void download() throws Exception {
        DownloadHelper helper = DownloadHelper.CreateDownloader(this);
        helper.StartDownLoad();
        // the game polls the helper each frame until OnComplete comes
        while (!done.await(200, TimeUnit.MILLISECONDS)) {
            System.out.println(helper.TotalReceived() + " of " + helper.RealNeedDownloadSize + " bytes");
        }
        System.out.println((success ? "Downloaded " : "Failed ") + GetDestPath() + ": "
                + helper.TotalReceived() + " of " + helper.RealNeedDownloadSize + " bytes, Error() "
                + helper.Error() + ", TopPriorityError() " + helper.TopPriorityError() + ", "
                + helper.AvgDownloadSpeed() + " bytes/s, " + helper.DownloadTime() + " ms");
        // Runs after the summary so the figures are printed even for a failed download.
        assertTrue("the download failed", success);
    }
}
