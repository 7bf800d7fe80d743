import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the publisher's "more games" ad library: reads the descriptor's numbered
 * NAMCO-AD-Img<n> and NAMCO-AD-Desc<n> entries and runs the game's AdCanvas page on a thread of
 * its own; once the page finishes, the launcher's own thread (thread) ends the MIDlet.
 */
public final class MoreGamesLauncher {
	public static MIDlet midlet;
	public static int keyLeftSoft;
	public static int keyRightSoft;
	public static int keySelect;
	public Thread thread;

	private static final String[] strings = {"Back", "More", "Exit", "Select",
		"About: this page lists more games to play. Left and right browse them, select ends the game to fetch one."};

	public MoreGamesLauncher(MIDlet midlet, int leftSoft, int rightSoft, int colour, int background,
			int textColour, int about, int columns, String language) {
		MoreGamesLauncher.midlet = midlet;
		keyLeftSoft = leftSoft;
		keyRightSoft = rightSoft;
	}

	public static String getString(int id) {
		return strings[id];
	}

	public void launch(Canvas game) {
		keySelect = game.getKeyCode(Canvas.FIRE);
		Vector found = new Vector();
		for (int n = 0; ; n++) {
			String image = midlet.getAppProperty("NAMCO-AD-Img" + n);
			String text = midlet.getAppProperty("NAMCO-AD-Desc" + n);
			if (image == null && text == null) {
				break;
			}
			found.addElement(new AdEntry(image, text));
		}
		AdEntry[] entries = new AdEntry[found.size()];
		found.copyInto(entries);
		final AdCanvas page = new AdCanvas(this, entries);
		new Thread(new Runnable() {
			public void run() {
				page.run();
				thread = new Thread(page);
				thread.start();
			}
		}).start();
	}
}
