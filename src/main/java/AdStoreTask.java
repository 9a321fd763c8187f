import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * One downloaded ad: takes the cached part apart and writes it into its own
 * record store when run.
 */
final class AdStoreTask extends Thread {
    private final String storeName;

    private final String context;

    String transactionIds;

    String placement;

    String count;

    String expiry;

    String adText;

    byte[] adData;

    private Throwable error;

    /**
     * Creates a new instance of this class.
     * 
     * @param ad
     *            AppController.cacheHeader followed by one part: the headers,
     *            the content type, the length and the body.
     */
    public AdStoreTask(String storeName, String context, String transactionIds, String placement,
            String count, String expiry, String contentType, byte[] ad) {
        this.storeName = storeName;
        this.context = context;
        this.transactionIds = transactionIds;
        this.placement = placement;
        this.count = count;
        this.expiry = expiry;

        try {
            // The stream starts right after the cache header, so parsing begins at the part's own
            // headers.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ad,
                    AppController.cacheHeader.length, ad.length - AppController.cacheHeader.length));

            // Each header is a name and a value, and an empty name ends them. Only the value is
            // read and skipped here.
            while (in.readUTF().length() > 0) {
                in.readUTF();
            }

            // The stored content type is skipped. The contentType argument decides between image
            // and text instead.
            in.readUTF();
            long length = in.readLong();
            // A stated length longer than what is left reads only the rest, so readFully does not
            // run past the end. For example, a length of 5000 with 1200 bytes left reads 1200.
            byte[] body = new byte[(int) Math.min(length, in.available())];
            in.readFully(body);

            if (contentType.startsWith("image")) {
                adData = body;
            } else {
                adText = new String(body, "UTF-8");
            }
        } catch (Exception ex) {
            // The error is kept for getError instead of thrown.
            error = ex;
        }
    }

    /**
     * Writes the ad into its record store.
     */
    public final void run() {
        RecordStore rs = null;

        try {
            // The records follow a fixed layout: 1 context, 2 transaction ids, 3 placement, 4
            // count, 5 expiry, 6 text, 7 image data.
            rs = RecordStore.openRecordStore(storeName, true);
            AdCache.writeStringRecord(rs, 1, context);
            AdCache.writeStringRecord(rs, 2, transactionIds);
            AdCache.writeStringRecord(rs, 3, placement);
            AdCache.writeStringRecord(rs, 4, count);
            AdCache.writeStringRecord(rs, 5, expiry);
            AdCache.writeStringRecord(rs, 6, adText);
            AdCache.writeRecord(rs, 7, adData);
        } catch (Throwable t) {
            error = t;
        } finally {
            // This runs after a failed write too.
            AppController.closeStore(rs);
        }
    }

    public final Throwable getError() {
        return error;
    }
}
