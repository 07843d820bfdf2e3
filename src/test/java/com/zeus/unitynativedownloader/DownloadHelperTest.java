/*
 * Runs each test against a Jetty server on a loopback port that serves a temporary www folder.
 * Every request's method and path with query are logged into requests, and the query norange makes
 * the server ignore Range. A test writes seeded random bytes, builds an Arg, drives a
 * DownloadHelper and then checks the written bytes, the helper's counters and the request log.
 * Before each test a fresh server and fresh folders are set up, and the server is stopped
 * afterwards.
 */
package com.zeus.unitynativedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test plays the game: its own IDownloadArg, CreateDownloader, StartDownLoad, OnComplete. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    /**
     * Sizes below are built from this so a file lands just over or under whole MiB counts.
     */
    private static final int MiB = 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File www;
    private File out;
    private Server server;
    /**
     * Jetty handler threads add to it while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** The game's side of one download. */
    static class Arg implements IDownloadArg {
        String[] urls;
        String dest;
        long size;
        String md5 = "";
        boolean split;
        long from;
        long to;
        boolean speedLimit;
        /**
         * Opened once by OnComplete; a second call would leave it at zero.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the download side and read by the test thread after the latch opens.
         */
        volatile boolean success;

        public String[] GetSourceUrls() { return urls; }
        public String GetDestPath() { return dest; }
        public long GetTargetSize() { return size; }
        public String GetMD5() { return md5; }
        public boolean GetSplitFile() { return split; }
        public long GetFromIndex() { return from; }
        public long GetToIndex() { return to; }
        public boolean GetIsMultiThread() { return true; }
        public int GetThreadLimit() { return 0; }
        public boolean GetEnableSpeedLimit() { return speedLimit; }

        public void OnComplete(boolean success) {
            this.success = success;
            done.countDown();
        }

        boolean await() throws InterruptedException {
            // A 60 second bound turns a missing callback into a failure instead of a hung test.
            assertTrue("OnComplete was not called", done.await(60, TimeUnit.SECONDS));
            return success;
        }
    }

    @Before
    public void startServer() throws Exception {
        www = tmp.newFolder("www");
        out = tmp.newFolder("out");
        // Port 0 lets the system pick a free port; url() reads the real one back from the
        // connector.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(www.toPath()));
        server.setHandler(new Handler.Wrapper(files) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                requests.add(request.getMethod() + " " + request.getHttpURI().getPathQuery());
                // Only the exact query norange matches; the log above records the request either
                // way.
                if ("norange".equals(request.getHttpURI().getQuery())) {
                    // a server that ignores Range and sends the whole file with 200
                    request = new Request.Wrapper(request) {
                        @Override
                        public HttpFields getHeaders() {
                            // With Range gone, ResourceHandler answers with the whole file and
                            // status 200, whatever was asked.
                            return HttpFields.build(super.getHeaders()).remove(HttpHeader.RANGE);
                        }
                    };
                }
                // Every request, including ones for absent files that end in 404, goes on to the
                // file handler.
                return super.handle(request, response, callback);
            }
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/" + name;
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes repeatable from run to run for a given size.
        new Random(size).nextBytes(data);
        Files.write(new File(www, name).toPath(), data);
        return data;
    }

    private Arg arg(long size, String... urls) {
        Arg arg = new Arg();
        arg.urls = urls;
        // Every Arg writes to out/file.bin unless the test sets another dest, which tests with a
        // second download do.
        arg.dest = new File(out, "file.bin").getPath();
        arg.size = size;
        return arg;
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void wholeFileOfKnownSizeIsFetchedInPartsAndJoined() throws Exception {
        byte[] data = serve("whole.bin", 3 * MiB + 123);
        Arg arg = arg(data.length, url("whole.bin"));
        DownloadHelper helper = DownloadHelper.CreateDownloader(arg);
        helper.StartDownLoad();

        assertTrue(arg.await());
        assertEquals(0, helper.Error());
        assertArrayEquals(data, read(arg.dest));
        assertEquals(data.length, helper.RealNeedDownloadSize);
        assertEquals(data.length, helper.TotalReceived());
        assertTrue(helper.DownloadTime() > 0 && helper.AvgDownloadSpeed() > 0);
        // The test pins four requests for 3 MiB + 123 bytes, so any change to how parts are
        // counted shows up here.
        assertEquals(4, requests.size());
        // At this point only the first download has run, so out must hold just its joined file.
        assertArrayEquals("no part file left", new String[] {"file.bin"}, out.list());

        // The same bytes fetched from a server that ignores Range must still come out whole.
        Arg noRange = arg(data.length, url("whole.bin?norange"));
        noRange.dest = new File(out, "norange.bin").getPath();
        DownloadHelper.CreateDownloader(noRange).StartDownLoad();
        assertTrue(noRange.await());
        assertArrayEquals(data, read(noRange.dest));
    }

    @Test
    public void unknownSizeIsAskedOfEachUrlInTurn() throws Exception {
        byte[] data = serve("unknown.bin", 3 * MiB);
        int deadPort;
        // The socket is closed at once, so nothing listens on that port and the first URL is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Size 0 sends the helper through a refused URL, then a 404, before the third URL answers.
        Arg arg = arg(0, "http://127.0.0.1:" + deadPort + "/unknown.bin", url("missing.bin"), url("unknown.bin"));
        DownloadHelper.CreateDownloader(arg).StartDownLoad();
        assertTrue(arg.await());
        assertArrayEquals(data, read(arg.dest));

        // A single empty URL cannot be sized, so the download must fail; the test pins Error() at
        // 1.
        Arg none = arg(0, "");
        DownloadHelper helper = DownloadHelper.CreateDownloader(none);
        helper.StartDownLoad();
        assertFalse(none.await());
        assertEquals(1, helper.Error());
    }

    @Test
    public void splitFileHoldsExactlyItsInclusiveRange() throws Exception {
        byte[] data = serve("split.bin", 3 * MiB);
        Arg arg = arg(0, url("split.bin"));
        arg.split = true;
        arg.from = 1000;
        // Inclusive end 2 MiB + 4999 matches copyOfRange's exclusive end 2 MiB + 5000, i.e. 2 MiB
        // + 4000 bytes.
        arg.to = 2 * MiB + 4999;
        DownloadHelper.CreateDownloader(arg).StartDownLoad();

        assertTrue(arg.await());
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 2 * MiB + 5000), read(arg.dest));
    }

    @Test
    public void md5IsCheckedAndAWrongOneFetchesOnceMoreThenFails() throws Exception {
        byte[] data = serve("md5.bin", 2 * MiB + 7);
        // Signum 1 keeps the digest positive and %032x pads to 32 lowercase hex digits, the form
        // the interface asks for.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));

        // a joined file of the right size from an earlier run goes straight to the check
        Arg joined = arg(data.length, url("md5.bin"));
        joined.md5 = md5;
        // A full-size dest + ".finalTemp" file stands for an earlier joined result.
        Files.write(new File(joined.dest + ".finalTemp").toPath(), data);
        DownloadHelper.CreateDownloader(joined).StartDownLoad();
        assertTrue(joined.await());
        assertArrayEquals(data, read(joined.dest));
        // Not a single request reached the server, so that file was checked and used as it was.
        assertTrue(requests.isEmpty());

        Arg wrong = arg(data.length, url("md5.bin"));
        wrong.dest = new File(out, "wrong.bin").getPath();
        // The wrong run makes every request in the log, since the first run made none.
        wrong.md5 = "0123456789abcdef0123456789abcdef";
        DownloadHelper helper = DownloadHelper.CreateDownloader(wrong);
        helper.StartDownLoad();
        assertFalse(wrong.await());
        assertEquals(64, helper.TopPriorityError());
        // A file that fails the check is not left at dest.
        assertFalse(new File(wrong.dest).exists());
        // Six requests in all, with the sixth, the extra fetch, carrying a Time query.
        assertEquals(6, requests.size());
        assertTrue(requests.get(5).contains("/md5.bin?Time="));
    }

    @Test
    public void aFailingUrlFallsBackToTheNext() throws Exception {
        byte[] data = serve("mirror.bin", 3 * MiB);
        Arg arg = arg(data.length, url("missing.bin"), url("mirror.bin"));
        DownloadHelper.CreateDownloader(arg).StartDownLoad();

        assertTrue(arg.await());
        assertArrayEquals(data, read(arg.dest));
    }

    @Test
    public void abortedDownloadResumesFromItsPartsAndTheHelperIsReused() throws Exception {
        byte[] data = serve("big.bin", 3 * MiB);
        Arg arg = arg(data.length, url("big.bin"));
        // SetLimitSpeed is static, so the rate holds beyond this helper; the speed-limit test sets
        // it again for itself.
        DownloadHelper.SetLimitSpeed(MiB);
        DownloadHelper helper = DownloadHelper.CreateDownloader(arg);
        helper.EnableSpeedLimit(true);
        helper.StartDownLoad();
        long deadline = System.currentTimeMillis() + 30000;
        // At about 1 MiB/s a quarter MiB arrives early, so Abort lands mid-download; the deadline
        // stops an endless wait.
        while (helper.TotalReceived() < MiB / 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        helper.Abort();
        // Disk state is only checked once the abort has finished.
        while (helper.IsAborting()) {
            Thread.sleep(10);
        }
        // The latch is still at 1: Abort does not call OnComplete.
        assertEquals("no OnComplete after Abort", 1, arg.done.getCount());
        long left = DownloadHelper.CalcRealDownloadSize(arg.dest, data.length);
        assertTrue(left > 0 && left < data.length);
        // Bytes left on disk plus bytes received must equal the size, so nothing received before
        // the abort was lost.
        assertEquals(data.length - helper.TotalReceived(), left);

        helper.EnableSpeedLimit(false);
        // The same helper starts again without being refreshed.
        helper.StartDownLoad();
        assertTrue(arg.await());
        // Only the remaining bytes were counted as needed on resume.
        assertEquals(left, helper.RealNeedDownloadSize);
        assertArrayEquals(data, read(arg.dest));

        byte[] other = serve("other.bin", MiB / 2);
        Arg second = arg(other.length, url("other.bin"));
        second.dest = new File(out, "other.bin").getPath();
        // Refresh points the used helper at a new arg and dest before the next start.
        helper.Refresh(second);
        helper.StartDownLoad();
        assertTrue(second.await());
        assertArrayEquals(other, read(second.dest));
    }

    @Test
    public void speedLimitHoldsTheDownloadToItsRate() throws Exception {
        byte[] data = serve("slow.bin", 2 * MiB);
        // 2 MiB at 1 MiB/s takes about two seconds; the 1500 ms bound leaves slack for timing.
        DownloadHelper.SetLimitSpeed(MiB);
        Arg arg = arg(data.length, url("slow.bin"));
        // The limit is turned on through the arg this time, not through EnableSpeedLimit.
        arg.speedLimit = true;
        long start = System.currentTimeMillis();
        DownloadHelper.CreateDownloader(arg).StartDownLoad();

        assertTrue(arg.await());
        long ms = System.currentTimeMillis() - start;
        assertTrue("took " + ms + " ms", ms >= 1500);
        assertArrayEquals(data, read(arg.dest));
    }

    @Test
    public void oneThreadWithOneTryStopsAtTheFirstMissingPart() throws Exception {
        Arg arg = arg(3 * MiB, url("missing.bin"));
        DownloadHelper helper = DownloadHelper.CreateDownloader(arg);
        // One thread and one try leave no other part and no retry after the first failure.
        helper.SetIsMultiThread(false);
        helper.SetOverrideRetryCountLimit(1);
        helper.StartDownLoad();

        assertFalse(arg.await());
        assertEquals(16, helper.TopPriorityError());
        // Exactly one request, the first part's 404, reached the server.
        assertEquals(1, requests.size());
    }
}
