/**
 * Stand-in for the "more games" ad library's entry: one game of the descriptor's
 * NAMCO-AD-Img<n> / NAMCO-AD-Desc<n> pair.
 */
public final class AdEntry {
	public String imagePath;
	public String moreImagePath;
	public String text;

	public AdEntry(String imagePath, String text) {
		this.imagePath = imagePath;
		this.text = text;
	}
}
