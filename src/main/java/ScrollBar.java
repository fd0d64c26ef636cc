import javax.microedition.lcdui.Graphics;

/**
 * The page bar at the right edge of the screen: a track the height of the
 * screen and a thumb that shows the page shown of all pages.
 */
public class ScrollBar {
	private int x, width, height;
	private int pageCount = 1, page = 1;

	public ScrollBar(int x, int width, int height) {
		this.x = x;
		this.width = width;
		this.height = height;
	}

	public void setPageCount(int count) {
		// At least one page, so nothing divides by 0; the page is clamped again to the new count.
		pageCount = count < 1 ? 1 : count;
		setPage(page);
	}

	public void setPage(int number) {
		page = clamp(number);
	}

	private int clamp(int number) {
		return number < 1 ? 1 : number > pageCount ? pageCount : number;
	}

	public void nextPage() {
		setPage(page + 1);
	}

	public void previousPage() {
		setPage(page - 1);
	}

	private int thumbTop() {
		// E.g. height 300, 12 pages, page 3: top 50, height 25.
		return (page - 1) * height / pageCount;
	}

	private int thumbHeight() {
		// At least 3 pixels, so the thumb stays visible with many pages.
		return Math.max(height / pageCount, 3);
	}

	public void draw(Graphics g) {
		g.setColor(0x00C3C3C3);
		g.fillRect(x, 0, width, height);
		g.setColor(0x009910);
		g.fillRect(x, thumbTop(), width, thumbHeight());
	}

	public boolean contains(int px, int py) {
		return px >= x && px < x + width && py >= 0 && py < height;
	}

	public boolean hitsThumb(int px, int py) {
		return contains(px, py) && py >= thumbTop() && py < thumbTop() + thumbHeight();
	}

	/** The page whose part of the track holds y. */
	public int pageAt(int y) {
		// The inverse of thumbTop; e.g. y 299 of 300 with 12 pages gives 11 + 1 = 12. It is
		// clamped for y outside the track.
		return clamp(y * pageCount / height + 1);
	}
}
