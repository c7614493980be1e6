import javax.microedition.lcdui.Graphics;

/**
* A framerate overlay.
*/
public class Framerate
{
    /** Keep track of the frames renderized during one second */
	private int m_frames = 0;

	/** Start of the second count */
	private long m_time1;

	/** End of the second count */
	private long m_time2;

	/** String to show */
	private String m_framerate = "";

	/** Memory available string */
	private String m_memory = "";

	/** Width of the screen */
	private int m_width;

	/**
	 * Height is stored but paint only uses the width, to right-align the text.
	 */
	private int m_height;

	/**
	* Constructor.
	*/
	public Framerate(int width, int height)
	{
		// Starting one second back makes the first paint already count as past the window, so the
		// label fills on the first frame instead of staying empty for a second.
		m_time1 = System.currentTimeMillis() - 1000L;
		m_width = width;
		m_height = height;
	}

	/**
	* Destructor just in case.
	*/
	public void destructor()
	{
	}

	/**
	* Paint the FPS.
	*
	* @param g The graphics instance.
	*/
	public void paint(Graphics g)
	{
		// Count the frames.
		m_frames++;
		// The frame count is sampled once per paint, so the figure shown is paints per second, not
		// ticks.
		m_time2 = System.currentTimeMillis();

		// If more than a second has passed, output the frames
		if (m_time2 > m_time1 + 1000L) {
			// Counts frames over at least a second; for example 27 paints over 1050 ms show as "27
			// fps", with no scaling to exactly one second.
			m_framerate = m_frames + " fps";
			m_frames = 0;

			// The window restarts from this paint, so any time past one second is dropped, not
			// carried over.
			m_time1 = m_time2;
			// Free memory is refreshed only once a second along with the rate, not each frame.
			m_memory = "mem: " + Runtime.getRuntime().freeMemory();
		}

		// Render the string to the screen.
		g.setColor(0);
		// The black copy drawn one pixel down and right acts as a shadow under the white text
		// drawn next.
		g.drawString(m_framerate, m_width, 2, Graphics.TOP|Graphics.RIGHT);

		g.setColor(0xFFFFFF);
		// Drawn after the shadow so the white text sits on top.
		g.drawString(m_framerate, m_width - 1, 1, Graphics.TOP|Graphics.RIGHT);
	}
}
