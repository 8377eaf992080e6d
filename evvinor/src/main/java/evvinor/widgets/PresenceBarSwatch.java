/*
 * A cell filled with a background colour, with an optional horizontal band in the spanning colour
 * edged in white above and below. In endpoint mode the band covers only the right 30% of the
 * width. main opens three sample swatches side by side.
 */
package evvinor.widgets;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class PresenceBarSwatch extends JComponent {
	/**
	 * A null background skips the fill. The no-argument constructor leaves baseHeight at 0, which
	 * gives a band of zero height.
	 */
	Color backgroundColor;
	int baseHeight;
	Color spanningColor = null;

	private boolean endpoint = false;
	
	public PresenceBarSwatch() {
		super();
	}
	
	public PresenceBarSwatch(int baseHeight, Color background) {
		this(baseHeight, background, null, false);
	}
	
	public PresenceBarSwatch(int baseHeight, Color background, Color spanning) {
		this(baseHeight, background, spanning, false);
	}
	
	public PresenceBarSwatch(int baseHeight, Color background, Color spanning, boolean endpoint) {
		super();
		backgroundColor = background;
		spanningColor = spanning;
		this.endpoint = endpoint;
		this.baseHeight = baseHeight;
	}

	
	public boolean isEndpoint() {
		return endpoint;
	}

	public void setEndpoint(boolean endpoint) {
		this.endpoint = endpoint;
	}

	public Color getSpanningColor() {
		return spanningColor;
	}

	public void setSpanningColor(Color spanningColor) {
		this.spanningColor = spanningColor;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if(backgroundColor != null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	
		if(spanningColor != null) {
			int height = baseHeight;
			int width = getWidth();
			// The band is 20% of baseHeight, not of the component height, and is centred within
			// baseHeight. A baseHeight of 40 gives a height of 8 at y = 16.
			int spanHeight = (int) Math.floor(height*.2);
			
			int spanY = (int) Math.round((height-spanHeight)*.5);
			int spanWidth = width;
			int spanX = 0;
			
			if(endpoint) {
				// A width of 100 gives a 30 px band starting at x = 70.
				spanWidth = (int) Math.round(width*.3);
				spanX = width-spanWidth;			
			}
	
			g.setColor(spanningColor);
			g.fillRect(spanX, spanY, spanWidth, spanHeight);
			
			// outline it in white
			g.setColor(Color.white);
			g.drawLine(spanX, spanY, spanX+spanWidth, spanY);//top
			// fillRect stops one pixel above spanY + spanHeight, so this bottom line sits just
			// under the filled band.
			g.drawLine(spanX, spanY+spanHeight, spanX+spanWidth, spanY+spanHeight);
		}
	}
	
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setLayout(new GridLayout(1, 3));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(new PresenceBarSwatch(40, Color.blue, Color.blue, true));
		frame.add(new PresenceBarSwatch(40, Color.red, Color.blue));
		frame.add(new PresenceBarSwatch(40, Color.yellow, Color.blue));
		frame.pack();
		frame.setVisible(true);

	}
}
