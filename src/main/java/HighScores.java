/*
 * Keeps three-entry high-score tables for three game modes in two parallel nine-slot arrays, with
 * mode m at slots 3m to 3m+2, highest score first. The tables start with fixed defaults. They
 * persist as eighteen records: score i at record 2i+1 as a four-byte int and name i at record 2i+2
 * as raw bytes. createDefaultData lays out those records, loadData reads them back, and addScore
 * rewrites them in place whenever a table changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighScores extends RecordStoreHolder {

	private int[] scores;
	private String[] names;

	/**
	 * Rank set by the last addScore or rankOf call: 0 to 2 for a place, or -1 when the score does
	 * not place.
	 */
	private int lastRank = -1;

	public HighScores(final String storeNameIn) {
		super(storeNameIn);

		scores = new int[9];
		names = new String[9];

		scores[0] = 500;
		scores[1] = 250;
		scores[2] = 100;
		names[0] = "AAA";
		names[1] = "BBB";
		names[2] = "CCC";
		
		scores[3] = 500;
		scores[4] = 250;
		scores[5] = 100;
		names[3] = "DDD";
		names[4] = "EEE";
		names[5] = "FFF";
		
		scores[6] = 500;
		scores[7] = 250;
		scores[8] = 100;
		names[6] = "GGG";
		names[7] = "HHH";
		names[8] = "III";
		
	}

	/**
	 * Returns the live array, so callers see later changes and their own writes alter the table.
	 */
	public final int[] getScores() {
		return scores;
	}

	public final String[] getNames() {
		return names;
	}

	public final void addScore(int mode, int newScore, String newName) throws Exception {

		try {

			open();

			int j = 0;

			// Any mode other than 1 or 2 uses mode 0's slots.
			switch(mode) {
			case 0: 
				j = 0;
				break;
			case 1:
				j = 3;
				break;
			case 2:
				j = 6;
				break;
			default: break; 
			}
					
			// Comparisons are strict, so a tie ranks below the existing entry. For example, mode 1
			// with 500, 250, 100 and a new score of 300 shifts 250 down to slot 5, drops 100, and
			// sets lastRank to 1.
			if (newScore > scores[j+0]) {
				scores[j+2] = scores[j+1];
				scores[j+1] = scores[j+0];
				scores[j+0] = newScore;
				names[j+2] = names[j+1];
				names[j+1] = names[j+0];
				names[j+0] = newName;
				lastRank = 0;
			} else if (newScore > scores[j+1]) {
				scores[j+2] = scores[j+1];
				scores[j+1] = newScore;
				names[j+2] = names[j+1];
				names[j+1] = newName;
				lastRank = 1;
			} else if (newScore > scores[j+2]) {
				scores[j+2] = newScore;
				names[j+2] = newName;
				lastRank = 2;
			} else {
				lastRank = -1;
			}
			// All eighteen records are rewritten with setRecord only when the table changed;
			// setRecord needs those ids to exist already.
			if (lastRank > -1) {
				try {
					for (int i = 0; i < 9; i++) {
						int q = i*2;
						ByteArrayOutputStream baOStream = new ByteArrayOutputStream(12);
						DataOutputStream dataOStream = new DataOutputStream(baOStream);

						dataOStream.writeInt(scores[i]);
						dataOStream.flush();
						dataOStream.close();
						byte[] recArray = baOStream.toByteArray();

						getRecordStore().setRecord(q+1, recArray, 0, recArray.length);

						baOStream = new ByteArrayOutputStream(12);
						dataOStream = new DataOutputStream(baOStream);

						// Names are written as platform-encoded bytes without a length prefix; the
						// record size gives the length.
						dataOStream.write(names[i].getBytes());

						dataOStream.flush();
						dataOStream.close();

						recArray = baOStream.toByteArray();
						getRecordStore().setRecord(q+2, recArray, 0, recArray.length);
					}
				} catch (Exception e) {
					close();
					throw new Exception(getStoreName() + "::updateData::" + e);
				}
			}
			if (getRecordStore() != null) {
				close();
			}
		} catch (Exception e) {
			throw new Exception(getStoreName() + "::updateScores::" + e);
		}
	}

	/**
	 * Applies the same strict test as addScore without changing the table.
	 */
	public final int rankOf(int mode, int score) {
		int j = 0;

		switch(mode) {
		case 0: 
			j = 0;
			break;
		case 1:
			j = 3;
			break;
		case 2:
			j = 6;
			break;
		default: break; 
		}
		
		if (score > scores[j+0]) {
			lastRank = 0;
		} else if (score > scores[j+1]) {
			lastRank = 1;
		} else if (score > scores[j+2]) {
			lastRank = 2;
		} else {
			lastRank = -1;
		}
		return lastRank;
	}

	/** Reads the nine scores and names from the {@code RecordStore};<br>
	 * each score is followed by its name.<br>
	 * <br>
	 * @exception Exception if data could not be loaded for any reason
	 */
	protected final void loadData() throws Exception {
		try {
			// Score i is record 2i+1 and name i is record 2i+2, e.g. mode 2's top entry (slot 6)
			// uses records 13 and 14.
			for (int i = 0; i < 9; i++) {
				int q = i*2;
				byte[] data = getRecordStore().getRecord(q+1);
				DataInputStream dataIStream =
					new DataInputStream(new ByteArrayInputStream(data,0,data.length));
				// A record shorter than four bytes makes readInt throw, and the error is rewrapped
				// with the store name.
				scores[i] = dataIStream.readInt();
				data = getRecordStore().getRecord(q+2);
				names[i] = new String(data);
			}
		} catch (Exception e) {
			throw new Exception(getStoreName() + "::loadData::" + e);
		}
	}

	/** Adds the default scores and names to the store as new records,<br>
	 * each score followed by its name.<br>
	 */
	protected final void createDefaultData() throws Exception {
		try {
			// addRecord assigns ids in sequence, so this produces the 2i+1 and 2i+2 layout only
			// when the store starts empty, with ids beginning at 1.
			for (int i = 0; i < 9; i++) {
				ByteArrayOutputStream baOStream = new ByteArrayOutputStream(12);
				DataOutputStream dataOStream = new DataOutputStream(baOStream);

				dataOStream.writeInt(scores[i]);
				dataOStream.flush();
				dataOStream.close();

				byte[] recArray = baOStream.toByteArray();
				getRecordStore().addRecord(recArray, 0, recArray.length);

				baOStream = new ByteArrayOutputStream(12);
				dataOStream = new DataOutputStream(baOStream);

				dataOStream.write(names[i].getBytes());

				dataOStream.flush();
				dataOStream.close();

				recArray = baOStream.toByteArray();
				getRecordStore().addRecord(recArray, 0, recArray.length);
				
			}
			
		} catch (Exception e) {
			throw new Exception(getStoreName() + "::createDefaultData::" + e);
		}
	}
}
