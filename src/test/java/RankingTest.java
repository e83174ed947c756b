/*
 * Sends the normal and hard best scores to a local RankingServer and checks that each arrives
 * once, then checks that the failure page appears once the server is down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RankingTest {
	@Test
	public void sendsBothBestScoresAndShowsFailureWithoutServer() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// These JVM proxy settings route the game's HTTP requests to the local server, whatever
		// host the game names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		RankingServer server = new RankingServer(port);
		GameCanvas canvas = Phone.start();
		Phone.press(Phone.SELECT, Phone.SELECT);
		canvas.scoreValues[0] = 120;
		canvas.hardScoreValues[0] = 340;

		// High scores, then select asks (page 33) and sends.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertSame(GameCanvas.highScoresScreen, GameCanvas.currentScreen);
		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.sendScorePage, GameCanvas.currentScreen);
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> GameCanvas.currentScreen == GameCanvas.scoreSentPage);
		Phone.waitFor(() -> server.tables.size() == 2);
		List<String> received = new ArrayList<>();
		server.tables.values().forEach(received::addAll);
		// The two tables may arrive in either order, so their entries are pooled and sorted before
		// comparing.
		received.sort(null);
		assertEquals(List.of("RAY/120", "RAY/340"), received);

		server.stop();
		// With the server stopped, the same send ends on the failure page.
		Phone.press(Phone.SOFT_RIGHT, Phone.SELECT, Phone.SELECT);
		Phone.waitFor(() -> GameCanvas.currentScreen == GameCanvas.sendFailedPage);
	}
}
