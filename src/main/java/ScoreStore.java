/*
 * Keeps four strings in records 1 to 4 of a record store and writes built-in defaults when the
 * store is empty. updateRecord opens the store, which reloads all four values, then replaces one,
 * writes all four back and closes the store. Each value is stored as its raw bytes with no length
 * prefix, and loadData turns those bytes back into a String.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ScoreStore extends RecordStoreHolder {

    private String data[];

    public ScoreStore(String recordStore) {

        super(recordStore);
        // Array index 0 to 3 maps to record id 1 to 4.
        data = new String[4];

        data[0] = "1";
        data[1] = "AAA";
        data[2] = "00100";
        data[3] = "0";



    }

    /**
     * Returns the live array, so changes made by callers alter the values written later.
     */
    public final String[] getData() {

        return data;
    }

    public final void updateRecord(int i, String s) {

        try {
            try {

                // open must come first: it reloads every value through loadData, which would
                // otherwise overwrite the new value.
                open();

                byte recordBytes[];

                // An index outside 0 to 3 throws here and is reported as an updateScores failure.
                this.data[i] = s;
                

                try {

                    for (int j = 0; j < 4; j++) {

                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(12);
                        DataOutputStream dataStream = new DataOutputStream(byteStream);
                        dataStream.write(this.data[j].getBytes());
                        dataStream.flush();
                        dataStream.close();
                        recordBytes = byteStream.toByteArray();
                        getRecordStore().setRecord(j + 1, recordBytes, 0, recordBytes.length);
                    }
                } catch (Exception exception) {
                    close();
                    // The outer catch wraps this message again under updateScores.
                    throw new Exception(getStoreName() + "::updateData::" + exception);
                }

                if (getRecordStore() != null) {
                    close();
                }
            } catch (Exception exception) {
                throw new Exception(getStoreName() + "::updateScores::" + exception);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    protected final void loadData() {

        try {
            try {
                for (int i = 0; i < 4; i++) {
                    // A store holding fewer than four records fails here and is reported as a
                    // loadData error.
                    byte recordBytes[] = getRecordStore().getRecord(i + 1);
                    data[i] = new String(recordBytes);
                }
            } catch (Exception exception) {
                throw new Exception(getStoreName() + "::loadData::" + exception);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    protected final void createDefaultData() {

        try {
            try {
                for (int i = 0; i < 4; i++) {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(12);
                    DataOutputStream dataStream = new DataOutputStream(byteStream);
                    dataStream.write(data[i].getBytes());
                    dataStream.flush();
                    dataStream.close();
                    byte recordBytes[] = byteStream.toByteArray();
                    // Records are added in order to an empty store, so they get ids 1 to 4, as
                    // loadData and updateRecord expect.
                    getRecordStore().addRecord(recordBytes, 0, recordBytes.length);
                }
            } catch (Exception exception) {
                throw new Exception(getStoreName() + "::createDefaultData::" + exception);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
