/*
 * Downloads one remote file in byte-range parts on a shared cached thread pool, joins the parts,
 * checks an optional MD5 and then moves the result to its destination. StartDownLoad resets state
 * and, when no size is given, finds it with a HEAD request. CalcTaskCount then splits the range
 * into parts, each saved to its own temp file, so parts already on disk are reused.
 * PrepareDownload hands queued parts to worker threads up to the thread limit; each Download call
 * loops over attempts and URLs, then calls PrepareDownload again, which ends in TryFinish once no
 * part is running. TryFinish combines the part files, CheckMd5 verifies the result and may refetch
 * once with a query string added, and Finish reports through the argument's OnComplete while
 * errors build up as bit flags in _error.
 */
package com.zeus.unitynativedownloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadHelper {
    /**
     * Bytes received by every instance together; Download compares it before and after a failed
     * attempt to decide whether any transfer made progress.
     */
    private static AtomicLong _allReceived = new AtomicLong(0);
    /**
     * Upper bound on parallel parts for any instance; MaxThreadNum lowers it to threadLimit when
     * that is positive and smaller.
     */
    private static int _maxThreadNum = 12;

    /**
     * Part files are named destPath + TempMarkStr + part index + TempExtension, and
     * CalcRealDownloadSize finds leftovers by this marker.
     */
    public static String TempMarkStr = "_temp_";
    public static String TempExtension = ".temp";

    /**
     * startTime, limitReadBytes and limitSpeedLock are static, so the speed limit caps the sum of
     * all limited downloads, counted in slots of 100 ms.
     */
    static long startTime = System.currentTimeMillis();
    static AtomicInteger limitReadBytes = new AtomicInteger(0);
    static Object limitSpeedLock = new Object();
    /**
     * Bytes per second allowed while a download has its speed limit on; each 100 ms slot may use a
     * tenth of it.
     */
    public static long LimitSpeed = 1 * 1024 * 1024;

    /**
     * Created lazily by the first StartDownLoad and shared by all instances.
     */
    private static ExecutorService executorService;

    public static DownloadHelper CreateDownloader(IDownloadArg arg) {
        return new DownloadHelper(arg);
    }

    /**
     * Bit flags OR-ed into _error, so one result can hold several causes; a higher bit ranks
     * higher in TopPriorityError.
     */
    private class ErrorType {
        public static final int None = 0;

        public static final int NetError = 1;
        public static final int IOException = 1 << 1;
        public static final int Exception = 1 << 2;

        public static final int CombineFile = 1 << 3;
        public static final int MissingFile = 1 << 4;
        public static final int HardDiskFull = 1 << 5;

        public static final int MD5Error = 1 << 6;
    }


    /**
     * Thrown when a read chunk exceeds the usable space of the target volume, so callers can flag
     * HardDiskFull instead of a generic I/O error.
     */
    public class HardDiskFullException extends IOException {
    }

    private DownloadArg _arg;

    /**
     * Example: multi-thread with threadLimit 4 gives min(12, 4) = 4; threadLimit 0 or less gives
     * 12; single-thread gives 1.
     */
    private int MaxThreadNum(){
        if(_arg.isMultiThread){
            if(_arg.threadLimit > 0){
                return Math.min(_maxThreadNum, _arg.threadLimit);
            } else {
                return _maxThreadNum;
            }
        } else {
            return 1;
        }
    }


    /**
     * Changes only this instance's argument; the buffer size chosen in the constructor is not
     * recomputed.
     */
    public void EnableSpeedLimit(boolean enableSpeedLimit){
        this._arg.enableSpeedLimit = enableSpeedLimit;
    }

    /**
     * Static, so it changes the limit for every instance at once, including transfers already
     * running.
     */
    public static void SetLimitSpeed(long speed){
        LimitSpeed = speed;
    }

    private final int DEFAULT_RETRY_COUNT_LIMIT = 2;
    /**
     * Takes effect on the next ResetState, that is on Refresh or StartDownLoad; zero or less means
     * the default of 2 is used.
     */
    private int OVERRIDE_RETRY_COUNT_LIMIT = 0;

    /**
     * Attempts a part may make before it is marked finished without success; a socket failure
     * after progress resets the part's counter.
     */
    private int _retryCountLimit = DEFAULT_RETRY_COUNT_LIMIT;
    /**
     * Recomputed for each download in CalcTaskCount as a tenth of the size, clamped to the range 1
     * MB to 8 MB.
     */
    private long _maxClipSize = 2 * 1024 * 1024;

    /**
     * The list holds every part in index order for combining; the queue holds only parts still to
     * be fetched.
     */
    private List<DownloadUnit> _allDownloadUnitList;
    private LinkedBlockingQueue<DownloadUnit> _toDownloadUnitQueue;
    /**
     * Set by Finish; once true, PrepareDownload starts no more parts.
     */
    private volatile boolean _isComplete = false;
    /**
     * 20 KB read buffer, shrunk by the constructor when the speed limit is on.
     */
    private int _streamBufferSize = 2 * 10 * 1024;
    /**
     * Index into sourceUrls used for the HEAD request; each new part copies it as its starting
     * URL.
     */
    private int _urlIndex = 0;
    /**
     * Reset to None whenever the download ends in success, dropping flags left by attempts that
     * were retried.
     */
    private int _error;//出错信息

    private long _startTime = 0;
    private long _endTime = 0;


    private AtomicLong _totalReceived = new AtomicLong(0);
    private AtomicInteger unitFailedCount = new AtomicInteger(0);
    private AtomicInteger downloadingCount = new AtomicInteger(0);
    /**
     * True after the first MD5 mismatch; Download then appends _refreshStr to every part URL, and
     * a second mismatch ends the download.
     */
    private boolean _hasMD5Retry = false;
    private String  _refreshStr = "";

    /**
     * Counts running calls of the asynchronous paths; IsAborting reports true while any are still
     * in flight after Abort.
     */
    private AtomicInteger _abortPoint = new AtomicInteger(0);
    /**
     * Bytes still to fetch: target size minus bytes of part files already on disk; -1 until
     * CalcTaskCount sets it.
     */
    public long RealNeedDownloadSize = -1;
    public volatile boolean IsAbort = false;

    public void SetOverrideRetryCountLimit(int count) {
        OVERRIDE_RETRY_COUNT_LIMIT = count;
    }

    public void SetIsMultiThread(boolean isMultiThread) {
        if (_arg.isMultiThread != isMultiThread) {
            _arg.isMultiThread = isMultiThread;
        }
    }

    public void SetThreadLimit(int threadLimit) {
        if (_arg.isMultiThread) {
            if (_arg.threadLimit != threadLimit) {
                _arg.threadLimit = threadLimit;
            }
        }
    }

    //---用户读取的函数

    //错误类型
    public int Error() {
        return _error;
    }

    /**
     * Halves the flag set until it reaches zero and returns 1 shifted by the number of nonzero
     * halvings, which is its highest set bit. Example: NetError|MissingFile = 17 halves to 8, 4,
     * 2, 1, then 0, count 4, giving 16 = MissingFile.
     */
    public int TopPriorityError() {
        int totalValue = Error();
        if (totalValue == ErrorType.None) {
            return ErrorType.None;
        } else {
            int count = 0;
            while (true) {
                totalValue = totalValue / 2;
                if (totalValue != 0) {
                    count++;
                } else
                    return (1 << count);
            }
        }
    }

    /**
     * Bytes per second as received bytes times 1000 over elapsed ms. Example: 3,000,000 bytes in
     * 1500 ms gives 2,000,000. Returns 0 before the size is known or timing has started.
     */
    public long AvgDownloadSpeed() {
        long dt = DownloadTime();
        if (RealNeedDownloadSize <= 0 || _startTime == 0 || dt == 0) {
            return 0;
        }
        return (_totalReceived.get() * 1000) / dt;
    }

    /**
     * Elapsed milliseconds, measured up to now while _endTime is 0, that is until TryFinish stamps
     * it.
     */
    public long DownloadTime() {
        if (_startTime == 0) {
            return 0;
        } else if (_endTime == 0) {
            return System.currentTimeMillis() - _startTime;
        }
        return _endTime - _startTime;
    }

    //总共收取字节数
    public long TotalReceived() {
        // Clamped so progress never reports more than RealNeedDownloadSize.
        long tf = RealNeedDownloadSize;
        long tr = _totalReceived.get();
        if (tr > tf) {
            return tf;
        }
        return tr;
    }


    public DownloadHelper(IDownloadArg arg) {
        // Wraps the argument in a new DownloadArg, which the setters and ResetState then modify.
        _arg = new DownloadArg(arg);
        if(_arg.enableSpeedLimit){
            // Example: a limit of 1 MB/s and 12 threads gives 1048576/12/10 = 8738 bytes, below
            // 20480, so the buffer becomes 8738; the floor of 1 keeps a tiny limit from giving an
            // empty buffer.
            _streamBufferSize = Math.max(1, Math.min(_streamBufferSize, (int)(LimitSpeed/MaxThreadNum()/10)));
        }
        ResetState();
    }

    /**
     * 用于刷新新的参数
     *
     * @param arg
     */
    public void Refresh(IDownloadArg arg) {
        // Unlike the constructor, this does not recompute the buffer size for the speed limit.
        _arg = new DownloadArg(arg);
        ResetState();
    }

    /**
     * Clears counters and flags, picks the retry limit and derives the byte range. For a split
     * file the range is inclusive, so fromIndex 100 and toIndex 199 give targetSize 100; otherwise
     * a known size S gives the range 0 to S-1.
     */
    private void ResetState() {
        _error = ErrorType.None;
        _urlIndex = 0;
        unitFailedCount.set(0);
        downloadingCount.set(0);
        _totalReceived.set(0);
        _isComplete = false;
        IsAbort = false;
        _abortPoint.set(0);

        _retryCountLimit = OVERRIDE_RETRY_COUNT_LIMIT <= 0 ? DEFAULT_RETRY_COUNT_LIMIT : OVERRIDE_RETRY_COUNT_LIMIT;
        _hasMD5Retry = false;
        _refreshStr = "";

        if (_arg.GetSplitFile()) {
            // Equal indexes are only logged here; targetSize keeps whatever value it had.
            if (_arg.toIndex != _arg.fromIndex) {
                _arg.targetSize = _arg.toIndex - _arg.fromIndex + 1;
            } else {
                Log.e("Unity", "[DownloadHelper] SplitFile but fromindex == toindex: "
                    + _arg.fromIndex+" \r\nPath: "+_arg.destPath);
            }
        } else if (_arg.targetSize > 0) {
            _arg.fromIndex = 0;
            _arg.toIndex = _arg.targetSize - 1;
        }
    }

    /**
     * 开始下载
     */
    public void StartDownLoad() {
        // Returns at once; sizing, fetching, combining and completion run on pool threads and end
        // in OnComplete.
        ResetState();

        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }

        // With no known size the length is fetched by a HEAD request on a pool thread, and
        // splitting starts there once a length is found.
        if (_arg.GetTargetSize() <= 0) {
            _abortPoint.incrementAndGet();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    if(!IsAbort){
                        _arg.targetSize = getFileLength(_arg.sourceUrls[_urlIndex]);
                        // Walks the remaining URLs until one reports a positive length; when all
                        // fail, NetError is set and the download ends in failure. _urlIndex stays
                        // on the URL that worked, so parts start from it.
                        while (_arg.targetSize <= 0){
                            _urlIndex += 1;
                            if(_urlIndex >= _arg.sourceUrls.length){
                                _error |=  ErrorType.NetError;
                                Finish(false);
                                break;
                            } else {
                                _arg.targetSize = getFileLength(_arg.sourceUrls[_urlIndex]);
                            }
                        }
                        if(_arg.targetSize>0) {
                            _arg.fromIndex = 0;
                            _arg.toIndex = _arg.targetSize - 1;
                            CalcTaskCount();
                        }
                    }
                    _abortPoint.decrementAndGet();
                }
            });
        } else {
            CalcTaskCount();
        }
    }

    /**
     * HEAD request with 5 s timeouts; any status but 200, or any exception, returns 0 and flags
     * MissingFile for a 404 or NetError otherwise. getContentLength gives -1 when the length is
     * unknown, which the caller also treats as failure.
     */
    public long getFileLength(String urlStr) {
        if (urlStr == null || "".equals(urlStr)) {
            return  0;
        }
        int lastStatus = -1;
        HttpURLConnection connection = null;
        long contentLen = 0;
        try {

            URL url = new URL(urlStr);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            lastStatus = connection.getResponseCode();
            if (lastStatus != 200) {
                throw new IOException("responseCode:" + lastStatus);
            }
            contentLen = connection.getContentLength();
        } catch (Exception e) {
            Log.e("Unity", "[DownloadHelper]getFileLength: ",e.fillInStackTrace());
            // lastStatus stays -1 when the connection itself throws, so such failures count as
            // NetError.
            if (lastStatus == 404) {
                _error |=  ErrorType.MissingFile;
            } else {
                _error |=  ErrorType.NetError;
            }
            contentLen = 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return contentLen;
    }

    /**
     * 切割任务
     */
    private void CalcTaskCount() {
        // A combined file of exactly the target size left by an earlier run skips fetching and
        // goes straight to the MD5 check on a pool thread.
        File combinedFile = new File(GetFinalTempPath(_arg.destPath));
        if (combinedFile.exists() && combinedFile.length() == _arg.targetSize) {
            // A positive RealNeedDownloadSize from earlier is kept; otherwise the full target size
            // is reported as received.
            long value = RealNeedDownloadSize <= 0 ? _arg.targetSize : RealNeedDownloadSize;
            RealNeedDownloadSize = value;
            _totalReceived.set(value);

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    CheckMd5();
                }
            });
        } else {
            long size = _arg.targetSize;

            // Example: a 50 MB target gives 5 MB parts and ceil(50/5) = 10 parts; 5 MB gives 512
            // KB, raised to 1 MB, so 5 parts; 200 MB gives 20 MB, cut to 8 MB, so 25 parts.
            _maxClipSize = size / 10;
            if (_maxClipSize < 1024 * 1024) {
                _maxClipSize = 1024 * 1024;
            }

            if (_maxClipSize > 1024 * 1024 * 8) {
                _maxClipSize = 8 * 1024 * 1024;
            }

            int count;
            if (size > _maxClipSize) {
                count = (int) Math.ceil((double) size / _maxClipSize);
            } else {
                count = 1;
            }


            _allDownloadUnitList = new ArrayList<DownloadUnit>(count);
            _toDownloadUnitQueue = new LinkedBlockingQueue<DownloadUnit>();
            RealNeedDownloadSize = _arg.targetSize;

            _startTime = System.currentTimeMillis();

            String basePath = _arg.destPath;
            for (int i = 0; i < count; i++) {
                // Part i covers fromIndex + i*clip to fromIndex + (i+1)*clip - 1 inclusive, with
                // the last end clamped to toIndex. Example: 2621440 bytes from 0 with a 1 MB clip
                // give 0..1048575, 1048576..2097151 and 2097152..2621439.
                long end = Math.min(_arg.toIndex, (i + 1) * _maxClipSize + _arg.fromIndex - 1);
                long start = i * _maxClipSize + _arg.fromIndex;
                String savePath = basePath + TempMarkStr + i + TempExtension;
                DownloadUnit unit = new DownloadUnit(_arg.sourceUrls, savePath, start, end, i);
                _allDownloadUnitList.add(unit);

                File tmpFile = new File(savePath);
                // A part file of full length is marked done and not queued; a shorter one is
                // queued and resumed from its length. Bytes of every existing part file are
                // deducted from RealNeedDownloadSize.
                if (tmpFile.exists()) {
                    RealNeedDownloadSize -= tmpFile.length();
                    if (tmpFile.length() == end - start + 1) {
                        unit.Finish = true;
                        unit.Success = true;
                    } else {
                        _toDownloadUnitQueue.add(unit);
                    }
                } else {
                    _toDownloadUnitQueue.add(unit);
                }
            }

            // A null unit reports no finished part; the call only fills the worker slots.
            PrepareDownload(null);
        }
    }

    /**
     * Runs under the instance lock, so one thread at a time reports a part and refills the
     * workers. A success requeues parts that had given up, with fresh retry counts; a failure ORs
     * the part's Error into _error. New workers start only while no part has failed since the last
     * success.
     */
    private void PrepareDownload(final DownloadUnit unit) {
        _abortPoint.incrementAndGet();
        synchronized (this) {

            if (!IsAbort && !_isComplete) {

                if (unit != null) {
                    if (unit.Success) {
                        for (int i = 0; i < _allDownloadUnitList.size(); i++) {
                            DownloadUnit tempUnit = _allDownloadUnitList.get(i);
                            if (tempUnit.Finish && !tempUnit.Success) {
                                tempUnit.Finish = false;
                                tempUnit.RetryCount = 0;
                                _toDownloadUnitQueue.add(tempUnit);
                            }
                        }
                    } else {
                        _error = _error | unit.Error;
                    }
                }

                // Dispatch stops when the queue is empty, a failure is pending or the thread limit
                // is reached; each worker is counted before it is submitted so the next check sees
                // it.
                while (!IsAbort && _toDownloadUnitQueue.size() > 0 && unitFailedCount.get() == 0 && downloadingCount.get() < MaxThreadNum()) {
                    final DownloadUnit finalUnit = _toDownloadUnitQueue.poll();
                    downloadingCount.incrementAndGet();
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            Download(finalUnit);
                        }
                    });
                }
                // With no worker running no further callback will come, so TryFinish decides
                // whether the job is done or has failed.
                if (downloadingCount.get() == 0) {
                    TryFinish();
                }
            }
        }
        _abortPoint.decrementAndGet();
    }

    /**
     * Loops attempts until the part finishes, an abort, or its retries run out. Each attempt
     * resumes from the part file's current length with a Range request and appends to that file.
     */
    private void Download(DownloadUnit unit) {
        _abortPoint.incrementAndGet();

        final byte[] buffer = new byte[_streamBufferSize];
        while (!IsAbort && !unit.Finish && unit.RetryCount <= _retryCountLimit) {
            long tempAllReceived = _allReceived.get();

            // With the default limit of 2, attempts 1 and 2 run and the third increment marks the
            // part finished without success.
            unit.RetryCount += 1;
            if (unit.RetryCount > _retryCountLimit) {
                unit.Finish = true;
                unit.Success = false;
                continue;
            }
            int lastStatus = -1;
            InputStream readstream = null;
            HttpURLConnection connection = null;
            FileOutputStream stream = null;
            long readLen = 0;

            try {
                File tempFile = new File(unit.TempSavePath);
                long length = tempFile.length();

                // Opened in append mode, so bytes from earlier attempts stay and the request below
                // starts after them.
                stream = CreateFileStream(unit.TempSavePath);
                // A part file longer than its range is deleted, and the next attempt starts that
                // part over from zero.
                if (length >= (unit.To - unit.From + 1)) {
                    if (length == unit.To - unit.From + 1) {
                        unit.Finish = true;
                        unit.Success = true;
                    } else {
                        tempFile.delete();
                    }
                    continue;
                }

                // After an MD5 mismatch, the time-based query string is appended to each part URL.
                URL url = new URL(unit.CurUrl() + (_hasMD5Retry ? _refreshStr : ""));

                connection =   (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                // Example: part 1048576..2097151 with 300000 bytes on disk requests
                // bytes=1348576-2097151.
                connection.setRequestProperty("Range", "bytes=" + (unit.From + length) + "-" + unit.To);
                connection.connect();

                lastStatus = connection.getResponseCode();
                if (lastStatus == 206 || lastStatus == 200) {
                    readstream = connection.getInputStream();
                    // A 200 carries the whole file, as from a server that ignores Range, so the
                    // bytes before the resume point are skipped. No part reads past its range.
                    long skip = lastStatus == 200 ? unit.From + length : 0;
                    long skipped;
                    while (skip > 0 && (skipped = readstream.skip(skip)) > 0) {
                        skip -= skipped;
                    }
                    // Once readLen reaches left, the requested length is 0, read returns 0 and the
                    // loop ends.
                    long left = unit.To - unit.From + 1 - length;
                    readLen = 0;
                    int read = 0;

                    while (!IsAbort) {
                        // speed limit: once the budget of the current 100 ms slot is used, wait for the next slot
                        if (_arg.enableSpeedLimit && limitReadBytes.get() > (LimitSpeed / 10)) {
                            synchronized (limitSpeedLock) {
                                // The thread holding the lock sleeps out the rest of the slot;
                                // other threads over budget wait on the lock, then see the reset
                                // counter.
                                long dt = System.currentTimeMillis() - startTime;
                                if (dt < 100) {
                                    Thread.sleep(100 - dt);
                                }
                                limitReadBytes.set(0);
                                startTime = System.currentTimeMillis();
                            }
                            continue;
                        }
                        if(_arg.enableSpeedLimit) {
                            // With the limit on, only a tenth of the buffer is read per call,
                            // keeping each thread's bursts small within a slot.
                            read = readstream.read(buffer, 0, (int) Math.min(buffer.length/10, left - readLen));
                        } else {
                            read = readstream.read(buffer, 0, (int) Math.min(buffer.length, left - readLen));
                        }
                        if (read > 0 && !IsAbort) {
                            // Free space is checked before each chunk is written.
                            if (read > tempFile.getUsableSpace()) {
                                throw new HardDiskFullException();
                            }

                            readLen += read;
                            if(_arg.enableSpeedLimit) {
                                limitReadBytes.addAndGet(read);
                            }
                            stream.write(buffer, 0, read);

                            stream.flush();

                            // Both totals grow per chunk; _totalReceived drives this instance's
                            // progress and speed, _allReceived the retry reset of every instance.
                            _totalReceived.addAndGet(read);
                            _allReceived.addAndGet(read);
                        } else {
                            break;
                        }
                    }
                    stream.flush();
                    // An abort leaves the part unfinished, so its file is resumed by a later run.
                    if (!IsAbort) {
                        unit.Finish = true;
                        unit.Success = true;
                    }
                } else {
                    if (404 == lastStatus) {
                        _error |= ErrorType.MissingFile;
                    } else {
                        _error |= ErrorType.NetError;
                    }
                    // Any other status moves the part to its next URL, wrapping round, and uses up
                    // one attempt.
                    unit.SwitchNextUrl();
                    Log.e("Unity", "[DownloadHelper]responseCode:" + lastStatus);
                }
            } catch (HardDiskFullException e) {
                unit.Finish = true;
                unit.Success = false;
                _error |= ErrorType.HardDiskFull;
                Log.e("Unity", "[DownloadHelper]HardDiskFullException");
            } catch (SocketException | SocketTimeoutException e) {
                // A socket failure after bytes arrived, here or in any other download, resets the
                // attempt count so slow but live connections keep going.
                if (readLen > 0 || _allReceived.get() > tempAllReceived) {
                    unit.RetryCount = 0;
                }

                if (lastStatus == 404) {
                    _error |= ErrorType.MissingFile;
                } else {
                    _error |= ErrorType.NetError;
                }

                unit.SwitchNextUrl();
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } catch (IOException e) {
                // Other I/O errors keep the same URL and use up one attempt.
                _error |= ErrorType.IOException;
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } catch (Exception e) {
                _error |= ErrorType.Exception;
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }

                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                    }
                }

                if (readstream != null) {
                    try {
                        readstream.close();
                    } catch (Exception e) {
                        Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                    }
                }
            }
        }

        // Counters are updated before PrepareDownload so the freed slot can be refilled; after an
        // abort no callback is made.
        downloadingCount.decrementAndGet();
        if (!IsAbort) {
            if (unit.Success) {
                unitFailedCount.set(0);
            } else {
                unitFailedCount.incrementAndGet();
            }
            PrepareDownload(unit);
        }
        _abortPoint.decrementAndGet();
    }

    /**
     * Called when no worker is running. With no pending failure it waits until every part is
     * finished; with one it goes straight to the success check. Any part without success ends the
     * download in failure; otherwise the parts are combined and checked.
     */
    private void TryFinish() {
        if (unitFailedCount.get() == 0) {
            for (int i = 0; i < _allDownloadUnitList.size(); i++) {
                if (!_allDownloadUnitList.get(i).Finish) {
                    return;
                }
            }
        }

        _endTime = System.currentTimeMillis();
        for (int i = 0; i < _allDownloadUnitList.size(); i++) {
            if (!_allDownloadUnitList.get(i).Success) {
                Finish(false);
                return;
            }
        }

        boolean combined = CombineFiles();
        if (!IsAbort) {
            if (combined) {
                CheckMd5();
            } else {
                Finish(false);
            }
        }
    }

    /**
     * Without an expected MD5 the combined file is moved into place and success reported. A
     * mismatch deletes the combined file; the first time it sets the refresh query and runs
     * CalcTaskCount again, which refetches every part because combining removed the part files.
     */
    private void CheckMd5() {
        _abortPoint.incrementAndGet();
        if (_arg.md5 == null || "".equals(_arg.md5)) {
            SaveFile();
            // Clears flags from attempts that failed but were retried.
            _error = ErrorType.None;
            Finish(true);
        } else {
            String md5 = getFileMD5(GetFinalTempPath(_arg.destPath));
            if (IsAbort) {
                _abortPoint.decrementAndGet();
                return;
            }
            if (md5 == null || "".equals(md5) || !md5.equals(_arg.md5)) {
                Log.e("Unity", "[DownloadHelper]" + _arg.destPath + "MD5:" + md5 + ", targetMd5:" + _arg.md5);
                _error |= ErrorType.MD5Error;
                File tempFile = new File(GetFinalTempPath(_arg.destPath));
                tempFile.delete();

                if (_hasMD5Retry) {
                    Finish(false);
                } else {
                    _hasMD5Retry = true;
                    Calendar cd = Calendar.getInstance();
                    // Year, month, day, hour and minute are joined without separators, so the
                    // string changes at most once a minute.
                    _refreshStr =  "?Time=" + cd.get(Calendar.YEAR) + (cd.get(Calendar.MONTH) + 1) + cd.get(Calendar.DAY_OF_MONTH) + cd.get(Calendar.HOUR_OF_DAY) + cd.get(Calendar.MINUTE);
                    _totalReceived.set(0);
                    _endTime = 0;
                    _startTime = 0;

                    CalcTaskCount();
                }
            } else {
                SaveFile();
                _error = ErrorType.None;
                Finish(true);
            }
        }
        _abortPoint.decrementAndGet();
    }

    /**
     * Reads the file in 2 KB blocks and returns the lowercase hex digest of 32 characters; a
     * missing file or any failure returns an empty string, which CheckMd5 treats as a mismatch.
     */
    private static String getFileMD5(String path) {
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return "";
        }
        MessageDigest digest = null;
        FileInputStream fis = null;
        byte[] buffer = new byte[2048];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            while ((len = fis.read(buffer, 0, 2048)) != -1) {
                digest.update(buffer, 0, len);
            }
            fis.close();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fis.close();
            } catch (IOException ignored) {
            }
            return "";
        }

        StringBuffer buf = new StringBuffer();
        byte[] bits = digest.digest();
        for (int i = 0; i < bits.length; i++) {
            // Bytes are signed, so adding 256 maps -1 to 255; the leading 0 keeps 0x0a as "0a"
            // rather than "a".
            int a = bits[i];
            if (a < 0)
                a += 256;
            if (a < 16)
                buf.append("0");
            buf.append(Integer.toHexString(a));
        }
        return buf.toString();
    }

    private static String GetFinalTempPath(String path) {
        return path + ".finalTemp";
    }

    /**
     * _isComplete is set before the callback so PrepareDownload dispatches no more parts.
     */
    private void Finish(boolean success) {
        _isComplete = true;
        _arg.OnComplete(success);
    }

    /**
     * One inclusive byte range From..To with its own part file and retry state. Finish and Success
     * are volatile because worker threads set them while PrepareDownload and TryFinish read them
     * on others.
     */
    private class DownloadUnit {
        public volatile boolean Finish = false;
        public volatile boolean Success = false;
        public String TempSavePath;
        public long From;
        public long To;
        public int RetryCount = 0;
        public int Error = ErrorType.None;
        public int Index;
        /**
         * Taken from the outer _urlIndex when the part is created.
         */
        private int _urlIndex = DownloadHelper.this._urlIndex;
        private String[] _sourceUrls;

        public DownloadUnit(String[] sourceUrls, String tempSavePath, long from, long to, int index) {
            _sourceUrls = sourceUrls;
            TempSavePath = tempSavePath;
            From = from;
            To = to;
            Index = index;
        }

        public String CurUrl() {
            return _sourceUrls[_urlIndex];
        }

        public void SwitchNextUrl() {
            // Example with 3 URLs: index 0, 1, 2, then back to 0.
            _urlIndex = (++_urlIndex) % _sourceUrls.length;
        }

        public FileInputStream GetReadStream() throws FileNotFoundException {
            File file = new File(TempSavePath);
            if (file.exists()) {
                return new FileInputStream(TempSavePath);
            }
            return null;
        }

        public void DeleteTempFile() {
            File tempFile = new File(TempSavePath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Copies part files in index order into the combined file, deleting each part once copied; one
     * part is renamed instead. Returns false on abort or any error, with CombineFile or
     * HardDiskFull flagged.
     */
    private Boolean CombineFiles() {
        _abortPoint.incrementAndGet();
        String finalTempPath = GetFinalTempPath(_arg.destPath);
        File file = new File(finalTempPath);
        // Deleted first because CreateFileStream opens in append mode and would add to old
        // content.
        if (file.exists()) {
            file.delete();
        }

        final byte[] buffer = new byte[_streamBufferSize];
        FileOutputStream stream = null;
        FileInputStream readstream = null;
        try {
            if (_allDownloadUnitList.size() > 1) {
                stream = CreateFileStream(finalTempPath);
                for (int i = 0; i < _allDownloadUnitList.size(); i++) {
                    DownloadUnit unit = _allDownloadUnitList.get(i);
                    readstream = unit.GetReadStream();
                    while (!IsAbort) {
                        int read = readstream.read(buffer, 0, buffer.length);

                        if (read > 0) {
                            if (IsAbort) {
                                break;
                            }
                            if (read > file.getUsableSpace()) {
                                throw new HardDiskFullException();
                            }
                            stream.write(buffer, 0, read);
                        } else {
                            break;
                        }
                    }
                    readstream.close();
                    if (IsAbort) {
                        _abortPoint.decrementAndGet();
                        return false;
                    }
                    unit.DeleteTempFile();
                }

                stream.flush();
                stream.close();
            } else {
                DownloadUnit unit = _allDownloadUnitList.get(0);
                File tempFile = new File(unit.TempSavePath);
                tempFile.renameTo(file);
            }
        } catch (HardDiskFullException e) {
            _error |= ErrorType.HardDiskFull;
            Log.e("Unity", "[DownloadHelper]HardDiskFullException");
            _abortPoint.decrementAndGet();
            return false;
        } catch (IOException e) {
            _error |= ErrorType.CombineFile;
            Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            _abortPoint.decrementAndGet();
            return false;
        } catch (Exception e) {
            _error |= ErrorType.CombineFile;
            Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            _abortPoint.decrementAndGet();
            return false;
        } finally {
            try {
                if (readstream != null) {
                    readstream.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                Log.e("Unity", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            }
        }
        _abortPoint.decrementAndGet();
        return true;
    }

    /**
     * Replaces any existing destination with the verified combined file by rename.
     */
    private void SaveFile() {
        String finalTempPath = GetFinalTempPath(_arg.destPath);
        File destFile = new File(_arg.destPath);
        if (destFile.exists()) {
            destFile.delete();
        }
        new File(finalTempPath).renameTo(destFile);
    }

    /**
     * Creates the file and its parent folders when missing, then opens it in append mode.
     */
    private FileOutputStream CreateFileStream(String filepath) throws IOException {
        File file = new File(filepath);
        if (!file.exists()) {
            createParentPath(file);
            file.createNewFile();
        }
        return new FileOutputStream(filepath, true);
    }

    private static void createParentPath(File file) {
        File fileParent = file.getParentFile();
        if (fileParent != null && !fileParent.exists()) {
            // mkdirs creates the whole chain, so the recursive call finds the parent exists and
            // stops.
            fileParent.mkdirs();

            createParentPath(fileParent);
        }
    }

    public void Abort() {
        IsAbort = true;
    }

    public boolean IsAborting() {
        // True only between Abort and the moment every counted path has returned.
        return IsAbort && _abortPoint.get() > 0;
    }


    /**
     * Subtracts sizes of this path's part files found under its folder, including subfolders.
     * dstPath needs a "." and a "/" for the substrings. Example: "/data/a/b.bin" gives folder
     * "/data/a" and tag "/data/a/b.bin_temp_"; a 10 MB target with 1 MB and 2 MB parts returns 7
     * MB.
     */
    public static long CalcRealDownloadSize(String dstPath, long targetSize) {
        String multiDownloadName = dstPath.substring(0, dstPath.length() - dstPath.substring(dstPath.lastIndexOf(".")).length());
        String multiDownloadFolder = multiDownloadName.substring(0, multiDownloadName.lastIndexOf("/"));
        String tag = dstPath + TempMarkStr;
        List<String> files = getFiles(multiDownloadFolder);
        for (int i = 0; i < files.size(); i++) {
            String path = files.get(i);
            if (path.contains(tag)) {
                File f = new File(path);
                targetSize -= f.length();
            }
        }
        return targetSize;
    }

    /**
     * 获取指定目录下的所有文件列表
     *
     * @param filePath
     * @return
     */
    public static List<String> getFiles(String filePath) {
        // Recurses into subfolders and collects file paths only; a path that is not a directory
        // comes back as a one-item list, even if it does not exist.
        List<String> files = new LinkedList<String>();
        File f = new File(filePath);
        if (f.isDirectory()) {
            File[] tmp = f.listFiles();
            if (tmp != null && tmp.length > 0) {
                for (int i = 0; i < tmp.length; i++) {
                    if (tmp[i].isDirectory()) {
                        files.addAll(getFiles(tmp[i].getPath()));
                    } else {
                        files.add(tmp[i].getPath());
                    }
                }
            }
        } else {
            files.add(f.getPath());
        }
        return files;
    }
}
