/*
 * Base for data kept in one named record store. open creates the store if needed, then has the
 * subclass either read the existing records (loadData) or write its defaults (createDefaultData);
 * close closes the store. Failures are thrown as exceptions whose message joins the store name,
 * the step and the cause.
 */
import javax.microedition.rms.RecordStore;

public abstract class RecordStoreHolder {

    private RecordStore recordStore;
    private String storeName;

    abstract void createDefaultData() throws Exception;

    abstract void loadData() throws Exception;

    RecordStoreHolder(String s) {
        storeName = s;
    }

    public final void open() {
        try {
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                // A store with no records has nothing to load, so the defaults are written
                // instead.
                if (recordStore.getNumRecords() > 0) {
                    loadData();
                } else {
                    createDefaultData();
                }
            } catch (Exception exception) {
                AppController.closeStore(recordStore); // what was opened is closed again
                throw new Exception(storeName + "::open::" + exception);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void close() {
        try {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                    throw new Exception(storeName + "::close::" + exception);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final RecordStore getRecordStore() {
        return recordStore;
    }

    public final String getStoreName() {
        return storeName;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at each call, so callers need
        // no throws clause, and the return type lets them write throw rethrow(...).
        throw (T) thrown;
    }
}
