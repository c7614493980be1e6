import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite cut from a sheet of equally sized frames, read left to right
 * and top to bottom. It is placed in map pixels and drawn relative to
 * the scroll position of the view.
 */
public class Sprite
{
	/**
	 * Left edge of the sprite in map pixels.
	 */
	public int m_x;

	/**
	 * Top edge of the sprite in map pixels.
	 */
	public int m_y;

	/**
	 * Vertical offset added to m_y when drawing, e.g. the floor height.
	 */
	public int m_offset_y;

	/**
	 * The frame sheet.
	 */
	private Image m_image;

	/**
	 * Size of one frame.
	 */
	private int m_frameWidth;
	private int m_frameHeight;

	/**
	 * Number of frames in one row of the sheet.
	 */
	private int m_columns;

	/**
	 * The frame to draw.
	 */
	private int m_frame;

	/**
	 * Constructor.
	 *
	 * @param image The frame sheet.
	 * @param frameWidth Width of one frame.
	 * @param frameHeight Height of one frame.
	 */
	public Sprite(Image image, int frameWidth, int frameHeight)
	{
		m_image = image;
		m_frameWidth = frameWidth;
		m_frameHeight = frameHeight;
		// E.g. a 64-pixel sheet of 16-pixel frames has 4 columns; a partial frame at the right
		// edge is not counted.
		m_columns = image.getWidth() / frameWidth;
		m_frame = 0;
	}

	/**
	 * Place the sprite.
	 *
	 * @param x Left edge in map pixels.
	 * @param y Top edge in map pixels.
	 * @param offsetY Vertical drawing offset.
	 */
	public void setPosition(int x, int y, int offsetY)
	{
		m_x = x;
		m_y = y;
		m_offset_y = offsetY;
	}

	/**
	 * Select the frame to draw.
	 *
	 * @param frame Frame index, counted left to right, top to bottom.
	 */
	public void setFrame(int frame)
	{
		m_frame = frame;
	}

	/**
	 * Draw the current frame through a clip of one frame, then put the
	 * caller's clip back.
	 *
	 * @param g Graphics instance to draw to.
	 * @param scrollX Left edge of the view in map pixels.
	 * @param scrollY Top edge of the view in map pixels.
	 */
	public void paint(Graphics g, int scrollX, int scrollY)
	{
		// Draws nothing after destructor.
		if (m_image == null)
			return;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int x = m_x - scrollX;
		int y = m_y + m_offset_y - scrollY;

		// clipRect intersects with the caller's clip, so the sprite stays inside it.
		g.clipRect(x, y, m_frameWidth, m_frameHeight);
		// The sheet is shifted so the chosen frame lands at x, y; e.g. frame 5 with 4 columns is
		// column 1, row 1.
		g.drawImage(m_image,
			x - (m_frame % m_columns) * m_frameWidth,
			y - (m_frame / m_columns) * m_frameHeight,
			Graphics.TOP | Graphics.LEFT);

		// Restores the clip saved above, which clipRect only narrowed.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Drop the frame sheet.
	 */
	public void destructor()
	{
		m_image = null;
	}
}
