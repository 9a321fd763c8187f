/**
 * Builds query strings and sends them through one shared ServerRequest. The constructor that takes
 * a ServerRequest sets that static connection, which reportScore and requestTopScores need before
 * they are called.
 */
public final class ScoreReporter {
	
	private static ServerRequest connect;
	private static int reqCount = 0;

	private static int lastRank;
	
	public ScoreReporter() {}
	
	public ScoreReporter(ServerRequest connectIn) {
		connect = connectIn;
	}
	
	public static void resetCounter() {
		reqCount = 0;
	}

	public static void reportScore(String thisPid, int thisScore, String thisScp) {
		String data = ServerRequest.encode("pid", thisPid);
		data += "&score=" + Integer.toString(thisScore);
		data += "&scp=" + thisScp;

		connect.sendRequest(data, "scoreadd", 1);
		
	}
	
	public static void requestTopScores(int numScores) {
		String data;

		lastRank = 0;
		
		data = "vw=" + 0;
		data += "&start=" + Integer.toString(0);
		data += "&end=" + Integer.toString(5);

		connect.sendRequest(data, "scoreget", 2);
		
	}
}
