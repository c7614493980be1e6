import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box of text lines drawn over the current screen, used for every menu,
 * question and result screen of the game. A selectable box has a cursor
 * that the up and down keys move; tick reports what the keys did.
 */
public class Panel
{
	/**
	 * Space between the box and the screen edges, and inside the box.
	 */
	private static final int BOX_MARGIN = 8;
	private static final int BOX_PADDING = 4;

	/**
	 * Extra space between two lines of text.
	 */
	private static final int LINE_SPACING = 2;

	private static final int BOX_COLOR = 0x183060;
	private static final int BORDER_COLOR = 0xFFFFFF;
	private static final int TEXT_COLOR = 0xFFFFFF;
	private static final int TITLE_COLOR = 0xFFC800;
	private static final int CURSOR_COLOR = 0xFFC800;
	private static final int CURSOR_TEXT_COLOR = 0x000000;

	/**
	 * Top of the box, set on each paint; the caller draws heads below it.
	 */
	public int m_panel_y;

	/**
	 * Index of the line under the cursor, counted over all lines.
	 */
	public int m_activeitem;

	/**
	 * The canvas this box is drawn on.
	 */
	private MonkeyBallMiniGolf m_canvas;

	/**
	 * Arrow images: up, down, left and right. Any may be null.
	 */
	private Image[] m_arrows;

	/**
	 * Texts of the select and back labels.
	 */
	private String m_selectLabel;
	private String m_backLabel;

	/**
	 * The lines to show; only the first m_count are used.
	 */
	private String[] m_lines;
	private int m_count;

	/**
	 * Number of lines shown at once, and the first one shown.
	 */
	private int m_visible;
	private int m_firstVisible;

	private boolean m_selectable;

	/**
	 * The ARROW_* bits of the arrows to draw.
	 */
	private int m_arrowFlags;

	/**
	 * Line 0 is a question that cannot be selected.
	 */
	private boolean m_hasTitle;

	/**
	 * Blank rows at the top of the box, left for the caller to draw in.
	 */
	private int m_extraRows;

	/**
	 * The last line is the back entry.
	 */
	private boolean m_hasBackItem;

	private boolean m_showSelectLabel;
	private boolean m_showBackLabel;

	/**
	 * Constructor.
	 *
	 * @param canvas The canvas to draw on.
	 * @param arrows Up, down, left and right arrow images.
	 * @param selectLabel Text of the select label.
	 * @param backLabel Text of the back label.
	 */
	public Panel(MonkeyBallMiniGolf canvas,
		Image[] arrows,
		String selectLabel,
		String backLabel)
	{
		m_canvas = canvas;
		m_arrows = arrows;
		m_selectLabel = selectLabel;
		m_backLabel = backLabel;
	}

	/**
	 * Set up the box for new lines and put the cursor on the first
	 * selectable line.
	 *
	 * @param lines The lines to show.
	 * @param count Number of lines used.
	 * @param visible Number of lines shown at once.
	 * @param selectable Whether the lines have a cursor.
	 * @param arrows ARROW_* bits of the arrows to draw and allow.
	 * @param hasTitle Whether line 0 is a question that cannot be selected.
	 * @param extraRows Blank rows at the top of the box.
	 * @param hasBackItem Whether the last line is the back entry.
	 * @param showSelectLabel Whether to draw the select label.
	 * @param showBackLabel Whether to draw the back label.
	 */
	public void init(String[] lines,
		int count,
		int visible,
		boolean selectable,
		int arrows,
		boolean hasTitle,
		int extraRows,
		boolean hasBackItem,
		boolean showSelectLabel,
		boolean showBackLabel)
	{
		m_lines = lines;
		m_count = count;
		m_visible = visible;
		m_selectable = selectable;
		m_arrowFlags = arrows;
		m_hasTitle = hasTitle;
		m_extraRows = extraRows;
		m_hasBackItem = hasBackItem;
		m_showSelectLabel = showSelectLabel;
		m_showBackLabel = showBackLabel;

		m_firstVisible = 0;
		// Must come after the fields above, since it clamps against m_count, m_hasTitle and
		// m_visible.
		setActiveItem(0);
	}

	/**
	 * Handle the keys clicked this frame.
	 *
	 * @param keyClick The canvas key click bits.
	 * @return The selected line (0 on a box without cursor), -2 for back,
	 * -3 for left, -4 for right, or -1 if nothing happened.
	 */
	public int tick(int keyClick)
	{
		if ((keyClick & MonkeyBallMiniGolfCanvas.KEY_FIRE1) != 0)
		{
			// A box without cursor returns 0, so fire always counts as a choice there.
			return m_selectable ? m_activeitem : 0;
		}

		if ((keyClick & MonkeyBallMiniGolfCanvas.KEY_FIRE2) != 0)
		{
			return -2;
		}

		// Left and right act on the line under the cursor, never on the back entry.
		boolean onBackItem = m_hasBackItem && m_activeitem == m_count - 1;

		// Without the allowed arrow, left or right falls through to the up and down checks and
		// returns -1.
		if ((keyClick & MonkeyBallMiniGolfCanvas.KEY_LEFT) != 0
			&& (m_arrowFlags & MonkeyBallMiniGolf.ARROW_LEFT) != 0
			&& !onBackItem)
		{
			return -3;
		}

		if ((keyClick & MonkeyBallMiniGolfCanvas.KEY_RIGHT) != 0
			&& (m_arrowFlags & MonkeyBallMiniGolf.ARROW_RIGHT) != 0
			&& !onBackItem)
		{
			return -4;
		}

		// Up wins when up and down are clicked in the same frame.
		if (m_selectable)
		{
			if ((keyClick & MonkeyBallMiniGolfCanvas.KEY_UP) != 0)
			{
				setActiveItem(m_activeitem - 1);
			}
			else if ((keyClick & MonkeyBallMiniGolfCanvas.KEY_DOWN) != 0)
			{
				setActiveItem(m_activeitem + 1);
			}
		}

		return -1;
	}

	/**
	 * Move the cursor, kept within the selectable lines, and scroll it into
	 * view.
	 *
	 * @param item The line to put the cursor on.
	 */
	public void setActiveItem(int item)
	{
		int first = m_hasTitle ? 1 : 0;

		// Clamped to the last line, then to the first selectable one; with count 0 the cursor ends
		// on first.
		if (item > m_count - 1)
			item = m_count - 1;
		if (item < first)
			item = first;

		m_activeitem = item;

		if (m_activeitem < m_firstVisible)
		{
			m_firstVisible = m_activeitem;
		}
		else if (m_activeitem >= m_firstVisible + m_visible)
		{
			m_firstVisible = m_activeitem - m_visible + 1;
		}
	}

	/**
	 * @return The line under the cursor.
	 */
	public int getActiveItem()
	{
		return m_activeitem;
	}

	/**
	 * Draw the box, its lines, arrows and labels over the screen, with the
	 * font already set on g.
	 *
	 * @param g Graphics instance to draw to.
	 */
	public void paint(Graphics g)
	{
		int width = m_canvas.m_width;
		int height = m_canvas.m_height;

		// Sprites and the map leave smaller clips behind.
		g.setClip(0, 0, width, height);

		int lineHeight = g.getFont().getHeight() + LINE_SPACING;
		// A box with fewer lines than visible shrinks to fit them.
		int shown = m_count < m_visible ? m_count : m_visible;
		int boxWidth = width - 2 * BOX_MARGIN;
		// E.g. a 14-pixel font gives lineHeight 16, so 1 extra row and 4 lines make 5 × 16 + 8 =
		// 88.
		int boxHeight = (m_extraRows + shown) * lineHeight + 2 * BOX_PADDING;

		// Centred vertically, e.g. height 160 and boxHeight 88 put the top at 36.
		m_panel_y = (height - boxHeight) >> 1;

		g.setColor(BOX_COLOR);
		g.fillRect(BOX_MARGIN, m_panel_y, boxWidth, boxHeight);
		g.setColor(BORDER_COLOR);
		// drawRect covers one pixel more than its width and height, so 1 is taken off to match the
		// fill.
		g.drawRect(BOX_MARGIN, m_panel_y, boxWidth - 1, boxHeight - 1);

		int top = m_panel_y + BOX_PADDING + m_extraRows * lineHeight;

		for (int i = 0; i < shown; i++)
		{
			int line = m_firstVisible + i;
			int y = top + i * lineHeight;

			if (m_selectable && line == m_activeitem)
			{
				g.setColor(CURSOR_COLOR);
				// Inset by 2 so the border and a 1-pixel gap stay visible on each side.
				g.fillRect(BOX_MARGIN + 2, y, boxWidth - 4, lineHeight);
				g.setColor(CURSOR_TEXT_COLOR);
			}
			else if (m_hasTitle && line == 0)
			{
				g.setColor(TITLE_COLOR);
			}
			else
			{
				g.setColor(TEXT_COLOR);
			}

			// Centred, and dropped by half the line spacing so the spare 2 pixels split 1 above
			// and 1 below.
			g.drawString(m_lines[line], width >> 1, y + (LINE_SPACING >> 1), Graphics.TOP | Graphics.HCENTER);
		}

		// Up and down arrows sit at the box edges, left and right beside the
		// cursor line; all bob with the canvas hop animation.
		int hop = m_canvas.getHopOffset();
		// Row of the cursor among the shown lines; the left and right arrows are centred on it.
		int cursorRow = m_activeitem - m_firstVisible;
		int cursorY = top + cursorRow * lineHeight + (lineHeight >> 1);

		// The hop moves the up arrow up and the down arrow down, away from the box.
		if ((m_arrowFlags & MonkeyBallMiniGolf.ARROW_UP) != 0)
			drawArrow(g, 0, width >> 1, m_panel_y - hop, Graphics.BOTTOM | Graphics.HCENTER);
		if ((m_arrowFlags & MonkeyBallMiniGolf.ARROW_DOWN) != 0)
			drawArrow(g, 1, width >> 1, m_panel_y + boxHeight + hop, Graphics.TOP | Graphics.HCENTER);
		if ((m_arrowFlags & MonkeyBallMiniGolf.ARROW_LEFT) != 0)
			drawArrow(g, 2, BOX_MARGIN + 2 + hop, cursorY, Graphics.VCENTER | Graphics.LEFT);
		if ((m_arrowFlags & MonkeyBallMiniGolf.ARROW_RIGHT) != 0)
			drawArrow(g, 3, width - BOX_MARGIN - 2 - hop, cursorY, Graphics.VCENTER | Graphics.RIGHT);

		if (m_showSelectLabel)
			drawLabel(g, m_selectLabel, 2, Graphics.BOTTOM | Graphics.LEFT);
		if (m_showBackLabel)
			drawLabel(g, m_backLabel, width - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draw one arrow image if it was loaded.
	 */
	private void drawArrow(Graphics g, int arrow, int x, int y, int anchor)
	{
		if (m_arrows != null && m_arrows[arrow] != null)
		{
			g.drawImage(m_arrows[arrow], x, y, anchor);
		}
	}

	/**
	 * Draw a key label at the bottom of the screen: a black shadow one pixel
	 * down and right, then the white text.
	 */
	private void drawLabel(Graphics g, String text, int x, int anchor)
	{
		int y = m_canvas.m_height - 2;

		g.setColor(0x000000);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, anchor);
	}
}
