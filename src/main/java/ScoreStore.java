import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ScoreStore extends RecordStoreHolder {

    private String data[];

    public ScoreStore(String recordStore) {

        super(recordStore);
        data = new String[4];

        data[0] = "1";
        data[1] = "AAA";
        data[2] = "00100";
        data[3] = "0";



    }

    public final String[] getData() {

        return data;
    }

    public final void updateRecord(int i, String s) {

        try {
            try {

                open();

                byte recordBytes[];

                this.data[i] = s;
                

                try {

                    for (int j = 0; j < 4; j++) {

                        java.io.ByteArrayOutputStream byteStream = new ByteArrayOutputStream(12);
                        java.io.DataOutputStream dataStream;
                        (dataStream = new DataOutputStream(byteStream)).write(this.data[j].getBytes());
                        dataStream.flush();
                        dataStream.close();
                        recordBytes = byteStream.toByteArray();
                        getRecordStore().setRecord(j + 1, recordBytes, 0, recordBytes.length);
                    }
                } catch (Exception exception) {
                    close();
                    throw new Exception((new StringBuffer(String.valueOf(getStoreName()))).append("::updateData::").append(exception).toString());
                }

                if (getRecordStore() != null) {
                    close();
                }
            } catch (Exception exception) {
                throw new Exception((new StringBuffer(String.valueOf(getStoreName()))).append("::updateScores::").append(exception).toString());
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    protected final void loadData() {

        try {
            try {
                for (int i = 0; i < 4; i++) {
                    byte recordBytes[] = getRecordStore().getRecord(i + 1);
                    data[i] = new String(recordBytes);
                }
            } catch (Exception exception) {
                throw new Exception((new StringBuffer(String.valueOf(getStoreName()))).append("::loadData::").append(exception).toString());
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    protected final void createDefaultData() {

        try {
            try {
                for (int i = 0; i < 4; i++) {
                    java.io.ByteArrayOutputStream byteStream = new ByteArrayOutputStream(12);
                    java.io.DataOutputStream dataStream;
                    (dataStream = new DataOutputStream(byteStream)).write(data[i].getBytes());
                    dataStream.flush();
                    dataStream.close();
                    byte recordBytes[] = byteStream.toByteArray();
                    getRecordStore().addRecord(recordBytes, 0, recordBytes.length);
                }
            } catch (Exception exception) {
                throw new Exception((new StringBuffer(String.valueOf(getStoreName()))).append("::createDefaultData::").append(exception).toString());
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
