/*
 * Caches downloaded ads in MIDP record stores and later picks which ones to show. The
 * table-of-contents store "AdCacheTOC" keeps values in fixed record slots: 1 to 3 hold strings
 * from storeTocStrings, 4 the byte ids of cached ads, 5 appended log entries, 6 a timestamp, 7 to
 * 9 response header values, 10 a counter, and 11 the menu payload. receiveAd packs each ad with
 * its headers into one byte array and either hands it to a background AdStoreTask or keeps it in
 * pendingAds. commitCache then writes the TOC. loadAds and fetchAd read it back to choose and
 * serve ads. onEnter must run before receiveAd, and a menu response must arrive before
 * commitCache.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache implements MenuSource, ActionListener {

    /**
     * True only when TOC records 1, 2 and 3 all read back non-null; a missing store, an unreadable
     * record or a zero-length record makes it false.
     */
    public static boolean hasTocRecords() {
        RecordStore rs = null;
        String s1,s2, s3;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            s1 = AdCache.readStringRecord(rs, 1, null);
            s2 = AdCache.readStringRecord(rs, 2, null);
            s3 = AdCache.readStringRecord(rs, 3, null);
        } catch (RecordStoreException rse) {
            return false;
        } finally {
            AppController.closeStore(rs);
        }
        if (s1 == null || s2 == null || s3 == null) return false;
        return true;
    }
    /**
     * Returns the three TOC strings in slot order, any of which may be null; the array itself is
     * null only when the store cannot be opened.
     */
    public static String[] readTocStrings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            return new String[] { AdCache.readStringRecord(rs, 1, null), AdCache.readStringRecord(rs, 2, null),
                    AdCache.readStringRecord(rs, 3, null) };
        } catch (RecordStoreException rse) {
            return null;
        } finally {
            AppController.closeStore(rs);
        }
    }
    /**
     * Exposes the menu payload that commitCache writes to record 11; the bytes are held in memory,
     * so the stream stays readable after the store is closed in finally.
     */
    public static DataInputStream getTocStream() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            byte[] dat = AdCache.readRecordBytes(rs, 11, null);
            if (dat == null) return null;
            ByteArrayInputStream bais = new ByteArrayInputStream(dat);
            return new DataInputStream(bais);
        } catch (Exception rse) {
            return null;
        } finally {
            AppController.closeStore(rs);
        }
    }
    /**
     * Record 8 holds the ConcurrentAds header and caps how many ads are picked; record 4 lists the
     * cached ads, one byte per ad.
     */
    public final boolean loadAds(AppController host, boolean canStart) {
    	
        RecordStore rsToc = null;
        byte[] adIds = null, tocData = null;
        int numSend, i;
        try {
            rsToc = RecordStore.openRecordStore("AdCacheTOC", false);
            numSend = readIntRecord(rsToc, 8, 1);
            tocData = readRecordBytes(rsToc, 4, null);
            adIds = selectAds(tocData, numSend, canStart);
            // No eligible ad means the cache is spent, so every store named in record 4 is
            // deleted; a store that is already gone raises RecordStoreNotFoundException, which
            // stops the loop and returns false.
            if (adIds.length == 0) {
                if (tocData != null)
                    for (i = 0; i < tocData.length; i++)
                        RecordStore.deleteRecordStore("AdCache" + tocData[i]);
                return false;
            }
            host.showAds(adIds, canStart);
            return true;
        } catch (RecordStoreFullException rsfe) {
        	
            host.reportError(rsfe);
            return false;
        } catch (RecordStoreNotFoundException rsnfe) {
        	
            // A missing TOC store is the ordinary "nothing cached" case, so no error is reported.
            return false;
        } catch (RecordStoreException rse) {
        	
            host.reportError(rse);
            return false;
        } finally {
            AppController.closeStore(rsToc);
        }
    }
    /**
     * Returns {ad text, image bytes} and uses up one showing of the ad. Ads in pendingAds are
     * served from memory; others are read from their own store, whose count record 4 is
     * decremented and rewritten before the text (6) and image (7) are read.
     */
    public final Object[] fetchAd(AppController host, String uid) {
        String _id, _adText;
        byte[] _adImg;
        AdStoreTask task;
        int numLeft, idx;
        task = (AdStoreTask) pendingAds.get(uid);
        if (task == null) {
            RecordStore rs = null;
            
            try {
                rs = RecordStore.openRecordStore(uid, false);
                numLeft = readIntRecord(rs, 4, 1) - 1;
                writeIntRecord(rs, 4, numLeft);
                _id = readStringRecord(rs, 2, null);
                _adText = readStringRecord(rs, 6, null);
                _adImg = readRecordBytes(rs, 7, null);
            } catch (RecordStoreException rse) {
                host.reportError(rse);
                return null;
            } finally {
                AppController.closeStore(rs);
            }
        } else { // ad still held in memory
            numLeft = parseIntOr(task.count, 1) - 1;
            task.count = Integer.toString(numLeft);
            _id = task.transactionIds;
            _adText = task.adText;
            _adImg = task.adData;
        }
        // The transaction ids are taken in order as showings are used, e.g. ids "a,b,c" with a
        // stored count of 3 give numLeft 2 and idx 3-2-1=0, so "a" is picked; the next two calls
        // pick "b" and then "c".
        if (_id != null) {
            // split the comma separated transaction ids
            Vector v = new Vector();
            StringBuffer sb = new StringBuffer();
            for (int k = 0; k < _id.length(); k++) {
                char ch = _id.charAt(k);
                if (ch == ',') {
                    v.addElement(sb.toString());
                    sb.setLength(0);
                } else {
                    sb.append(ch);
                }
            }
            v.addElement(sb.toString());
            
            // An index out of range falls back to the first id, e.g. numLeft -1 with three ids
            // gives idx 3.
            if ((idx = (v.size() - numLeft - 1)) >= v.size() || idx < 0)
                idx = 0;
            host.setID(((String)v.elementAt(idx)).trim());
        }
        return new Object[] { _adText, _adImg };
    }
    /**
     * An ad is eligible when its count is positive, its expiry in milliseconds is not past, and
     * its placement fits: "st" only when canStart is true, "en" only when it is false. An
     * unreadable count counts as 1, and an unreadable expiry never expires.
     */
    private byte[] selectAds(byte[] idList, int numSend, boolean canStart) {
        if (idList == null) return new byte[0];
        long time, limitTime;
        int numSent;
        String uid, placement;
        Vector adList = new Vector();
        RecordStore rs = null;
        Byte b;
        int i;
        time = new Date().getTime();
        for (i = 0; i < idList.length; i++) {
            Object o = null;
            AdStoreTask task;
            b = new Byte(idList[i]);
            uid = "AdCache" + idList[i];
            placement = null;
            limitTime = 0;
            numSent = 0;
            o = pendingAds.get(uid);
            if (o == null) {
                try {
                    rs = RecordStore.openRecordStore("AdCache" + idList[i], false);
                    numSent = readIntRecord(rs, 4, 1);
                    placement = readStringRecord(rs, 3, null);
                    limitTime = readLongRecord(rs, 5, Long.MAX_VALUE);
                } catch (RecordStoreException rse) {
                } finally {
                    AppController.closeStore(rs);
                }
            } else {
                task = (AdStoreTask)o;
                numSent = parseIntOr(task.count, 1);
                limitTime = parseLongOr(task.expiry, Long.MAX_VALUE);
                placement = task.placement;
            }
            if (numSent <= 0 || limitTime < time) {
                continue;
            }
            if ("st".equals(placement) && !canStart) continue;
            if ("en".equals(placement) && canStart) continue;
            adList.addElement(b);
        }
        // When all eligible ads fit, they are returned in TOC order; otherwise numSend distinct
        // ones are drawn at random, e.g. 2 out of 5, redrawing any id already chosen.
        if (numSend >= adList.size()) return toByteArray(adList);
        Vector v = new Vector();
        Random rand = new Random();
        for (int j = 0; j < numSend; j++) {
            do
                b = (Byte)adList.elementAt(AppController.nextInt(rand, adList.size()));
            while (v.contains(b));
            v.addElement(b);
        }
        return toByteArray(v);
    }
    private static byte[] toByteArray(Vector v) {
        byte[] b = new byte[v.size()];
        for (int i = 0; i < b.length; i++)
            b[i] = ((Byte)v.elementAt(i)).byteValue();
        return b;
    }
    /**
     * Any failure, including an unknown id, gives null; def is not consulted.
     */
    private static byte[] readRecordBytes(RecordStore rs, int i, byte[] def) {
        try {
            return rs.getRecord(i);
        } catch (Exception e) {
            return null;
        }
    }
    private static int readIntRecord(RecordStore rs, int i, int def) {
        String s = readStringRecord(rs, i, null);
        return parseIntOr(s, 1); // the default is ignored; unreadable values count as 1
    }
    private static int parseIntOr(String s, int alt) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return alt;
        }
    }
    public static long readLongRecord(RecordStore rs, int i, long def) {
        String s = readStringRecord(rs, i, null);
        return parseLongOr(s, def);
    }
    private static long parseLongOr(String s, long alt) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return alt;
        }
    }
    /**
     * MIDP returns a zero-length record as null, so such a record also falls back to def; bytes
     * are decoded with the platform default encoding.
     */
    public static String readStringRecord(RecordStore rs, int i, String def) {
        try {
            return new String(rs.getRecord(i));
        } catch (Exception e) {
            return def;
        }
    }
    /** Stores the TOC strings in the TOC rs only if they can be successfully stored (all non-null). */
    public static boolean storeTocStrings(String camp, String scp, String ad) throws RecordStoreException {
        RecordStore rs = null;
        // Nothing is written unless all three values are non-null; ad goes to record 2 and scp to
        // record 3, which differs from the parameter order.
        if (camp == null || ad == null || scp == null) return false;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", true);
            writeStringRecord(rs, 1, camp);
            writeStringRecord(rs, 2, ad);
            writeStringRecord(rs, 3, scp);
        } finally {
            AppController.closeStore(rs);
        }
        return true;
    }
    
    /**
     * Record ids start at 1 and are handed out in sequence. An id already allocated is
     * overwritten; otherwise empty records are added until the next id equals i. For example,
     * writing slot 4 in a fresh store adds empty records 1 to 3 and then the data as record 4.
     * Null data is stored as an empty record.
     */
    public static void writeRecord(RecordStore rs, int i, byte[] data) throws RecordStoreException {
    	byte[] emptyRecord = new byte[0];
            if (data == null) data = emptyRecord;
            if (rs.getNextRecordID() > i) {
                rs.setRecord(i, data, 0, data.length);
            } else {
                while (rs.getNextRecordID() < i) {
                    try {
                        rs.addRecord(emptyRecord, 0, 0);
                    } catch (RecordStoreException rse) {
                        throw new RecordStoreException("Failed at addRecord part 1.\n\n" + rse);

                    }
                }
                try {
                    rs.addRecord(data, 0, data.length);
                } catch (RecordStoreException rse) {
                    throw new RecordStoreException("Failed at addRecord part 2.\n\n" + rse);
                }
            }
    }
    
    /**
     * Appends "type=id@millis" to the space-separated list in TOC record 5, e.g. "a=0@12345"; the
     * store is not created here, so without a TOC nothing is logged and errors are dropped.
     */
    public static void appendTocEntry(char pixType, String advertId) {
    	if (advertId == null) return;
    	StringBuffer sb;
    	RecordStore rs = null;
    	try {
    		rs = RecordStore.openRecordStore("AdCacheTOC", false);
    		sb = new StringBuffer(readStringRecord(rs, 5, ""));
    		if (sb.length() > 0) sb.append(' ');
    		sb.append(pixType).append('=').append(advertId).append('@').append(new Date().getTime());
    		writeStringRecord(rs, 5, sb.toString());
    	} catch (RecordStoreException rse) {
    	} finally {
    		AppController.closeStore(rs);
    	}
    }
    private static void writeIntRecord(RecordStore rs, int i, int value) throws RecordStoreException {
        writeStringRecord(rs, i, Integer.toString(value));
    }
    public static void writeStringRecord(RecordStore rs, int i, String s) throws RecordStoreException {
        byte[] data = null;
        if (s != null) data = s.getBytes();
        writeRecord(rs, i, data);
    }
    
    public AdCache(AppController host) { this.host = host; }
    private final AppController host;
    /**
     * The n-th ad received in a session lives in store "AdCache"+n, and byte n is added to
     * cachedIds.
     */
    private byte adCount;
    private boolean showImmediately;
    /**
     * Ids collected since onEnter, which commitCache writes to TOC record 4; it is null outside
     * that window.
     */
    private Vector cachedIds;
    /**
     * The one background store thread; waitForWorker must finish and clear it before another
     * starts.
     */
    private AdStoreTask currentTask;
    /**
     * Ads with placement "mx" or "st", keyed by store name; they reach a record store only through
     * runPendingAds, and fetchAd and selectAds check this table first.
     */
    private Hashtable pendingAds = new Hashtable();
    /**
     * Headers of the menu response, set by receiveAd and read by commitCache.
     */
    private Hashtable rspHdrs;
    private byte[] menuAd;
    /**
     * Menu-option responses are kept whole for commitCache. Ad responses (binary xhtml or any
     * image type) are packed in this order: cache header bytes, each header as a UTF key and
     * value, an empty UTF key as terminator, the content type, the body length as a long, then the
     * body. Other content types read nothing.
     */
    public final void receiveAd(Hashtable headers, String contentType, long adLen, InputStream is) throws IOException {
        // The upper bound leaves room for the 64 spare bytes, so the int array size cannot
        // overflow.
        if (adLen < 0 || adLen > Integer.MAX_VALUE - 64) {
            throw new IOException("Invalid content length: " + adLen);
        }
        if (contentType.equals("application/vnd.hovr.menu+options")) {
            rspHdrs = headers;
            menuAd = new byte[(int)adLen];
            AppController.readFully(is, 0, menuAd);
        } else if (contentType.equals("application/vnd.hovr.binary+xhtml") ||
            contentType.startsWith("image")) {
            String numToSend = (String)headers.get("Count"),
                idString = (String)headers.get("TransactionIDs"),
                placement = (String)headers.get("GamePlacement"),
                expiryTime = (String)headers.get("ExpiryDate");
            ByteBufferStream baos = new ByteBufferStream(headers.size() * 30);
            DataOutputStream baosDos = new DataOutputStream(baos);
            for (int i = 0; i < AppController.cacheHeader.length; i++)
                baosDos.writeByte(AppController.cacheHeader[i]);
            for (Enumeration en = headers.keys(); en.hasMoreElements(); ) {
                String curKey = (String)en.nextElement(),
                    curVal = (String)headers.get(curKey);
                baosDos.writeUTF(curKey);
                baosDos.writeUTF(curVal);
            }
            baosDos.writeUTF("");
            baosDos.writeUTF(contentType);
            baosDos.writeLong(adLen);
            // Repeats the check once the header size is known, so header, body and spare bytes
            // together stay within int range.
            if (adLen > Integer.MAX_VALUE - 64 - baos.getLength()) {
                throw new IOException("Invalid content length: " + adLen);
            }
            byte[] b = new byte[baos.getLength() + (int)(adLen) + 64]; // written header bytes, the ad body and 64 spare bytes
            System.arraycopy(baos.getBuffer(), 0, b, 0, baos.getLength());
            // The body is read into b starting just past the copied header bytes.
            AppController.readFully(is, baos.getLength(), b);
            adCount++;
            cachedIds.addElement(new Byte(adCount));
            AdStoreTask task = 
            new AdStoreTask(
            	"AdCache" + adCount,
                host.getContext(),
                idString,
                placement,
                numToSend,
                expiryTime,
                contentType,
                b);
            // Other placements are stored by a background task; the code first waits for any
            // earlier task, so at most one runs at a time.
            if ("mx".equals(placement) || "st".equals(placement)) {
                pendingAds.put("AdCache" + adCount, task);
            } else {
                waitForWorker();
                currentTask = task;
                currentTask.start();
            }
        }
    }
    /**
     * Waits for the last store thread and rethrows its error before writing. It then resets record
     * 5 to empty, stamps record 6 with the current time, copies the Interval, ConcurrentAds and
     * MaxReports headers into 7 to 9, zeroes record 10, and stores the menu payload in 11.
     */
    public final void commitCache() {
        waitForWorker();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", true);
            writeRecord(rs, 4, toByteArray(cachedIds));
            writeStringRecord(rs, 5, "");
            writeStringRecord(rs, 6, Long.toString(new Date().getTime()));
            // rspHdrs is null unless a menu response arrived first; the resulting exception is
            // rethrown as a RuntimeException below.
            writeStringRecord(rs, 7, (String)rspHdrs.get("Interval"));
            writeStringRecord(rs, 8, (String)rspHdrs.get("ConcurrentAds"));
            writeStringRecord(rs, 9, (String)rspHdrs.get("MaxReports"));
            writeIntRecord(rs, 10, 0);
            writeRecord(rs, 11, menuAd);
            showImmediately = AppController.parseBoolean((String)rspHdrs.get("ShowAdsImmediately"), true);
        } catch (RecordStoreException rse) {
            throw new RuntimeException("Failed to create record store.\n\n" + rse.toString());
        } catch (Exception e) {
            throw new RuntimeException("Error encountered caching ads.\n\n" + e.toString());
        } finally {
            // The session state is dropped whether or not writing succeeded, so a new session
            // needs onEnter again.
            menuAd = null;
            rspHdrs = null;
            cachedIds = null;
            AppController.closeStore(rs);
        }
    }
    public final void onEnter() {
        cachedIds = new Vector();
    }
    /**
     * If ads are not to be shown now, or none can be shown at start, an "a=0" entry is logged and
     * the wrapped application restarts.
     */
    public final void onAccept() {
        if (!showImmediately || !loadAds(host, true))
        {
            appendTocEntry('a', "0");
            host.getWrapper().restart();
        }
    }
    /**
     * A SecurityException goes only to the permission handler; any other error is logged as "a=0",
     * reported, and the screen is replaced by an error message with a dismiss command.
     */
    public final void onError(Exception e) {
        if (e instanceof SecurityException) {
            host.onPermissionDenied();
            return;
        }
        appendTocEntry('a', "0");
        host.reportError(e);
        host.deleteAll();
        host.setTitle(Strings.errorTitle);
        host.append(Strings.errorMessage);
        host.addCommand(host.dismissCommand);
    }

    public final void onCancel() {}

    /**
     * Blocks until the current store thread ends, rethrows any error it recorded as a
     * RuntimeException, then clears it; an interrupt while waiting also becomes a
     * RuntimeException.
     */
    private void waitForWorker() {
        if (currentTask != null) {
            if (currentTask.isAlive()) {
                try {
                    currentTask.join();
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie.toString());
                }
            }
            Throwable t = currentTask.getError();
            if (t != null) throw new RuntimeException(t.toString());
            currentTask = null;
        }
    }
    
    /**
     * Calls run directly, so pending ads are stored one after another on the caller's thread; the
     * tasks stay in pendingAds.
     */
    public final void runPendingAds() {
    	for (Enumeration tasks = pendingAds.elements(); tasks.hasMoreElements();) {
    		((AdStoreTask)tasks.nextElement()).run();
    	}
    }
}
