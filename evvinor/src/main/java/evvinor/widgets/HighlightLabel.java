/*
 * A label that paints translucent highlight rectangles behind the text matched by a regular
 * expression. highlightSearchResults strips HTML comments and tags from the label text, records
 * the start and end offsets of each match in two parallel lists, and repaints. paintComponent
 * strips the text the same way and turns each offset pair into a rectangle measured with the
 * label's font metrics, drawn before the normal label painting so the text stays on top.
 */
package evvinor.widgets;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;

/**
 * Extension of JLabel that can react to search commands from above .
 */
public class HighlightLabel extends JLabel
{
    /**
     * Parallel lists: index i in both holds the start and end offsets of one match within the
     * stripped text.
     */
    private ArrayList<Integer> highlightStarts = new ArrayList<Integer>();
    private ArrayList<Integer> highlightStops = new ArrayList<Integer>();
    private static Color HIGHLIGHT_COLOR = new Color(255, 192, 0, 150);

    public void highlightRegion(int start, int end)
    {
        highlightStarts.add(start);
        highlightStops.add(end);
    }

    public void clearHighlights()
    {
        highlightStarts.clear();
        highlightStops.clear();
    }

    @Override
    protected void paintComponent(Graphics graphics)
    {
        Graphics2D g = (Graphics2D)graphics;
        FontMetrics metrics = g.getFontMetrics(getFont());

        for (int i = 0; i < highlightStarts.size(); i++)
        {
            int highlightStart = highlightStarts.get(i);
            int highlightStop = highlightStops.get(i);

            String fullText = getText();
            // The stripping must match the one in highlightSearchResults so the stored offsets
            // refer to the same string.
            fullText = fullText.replaceAll("<!--.*?-->", "").replaceAll("<[^>]+>", "");
            String start = fullText.substring(0, highlightStart);
            String text = fullText.substring(highlightStart, highlightStop);
            
            // Each rectangle starts at the top inset and is one font line high, and its x position
            // comes from the width of the stripped text before the match.
            int startX = getInsets().left + metrics.stringWidth(start);
            int startY = getInsets().top;
            int length = metrics.stringWidth(text);
            int height = metrics.getHeight();

            Rectangle rect = new Rectangle(startX, startY, length, height);
            g.setColor(HIGHLIGHT_COLOR);
            g.fill(rect);
        }

        super.paintComponent(graphics);
    }

    /**
     * Earlier highlights are cleared first, so only matches of the current pattern remain.
     */
    public boolean highlightSearchResults(Pattern searchPattern)
    {
        clearHighlights();

        String myText = getText();
        myText = myText.replaceAll("<!--.*?-->", "").replaceAll("<[^>]+>", "");

        boolean matches = false;
        Matcher matcher = searchPattern.matcher(myText);
        while (matcher.find())
        {
            int starting = matcher.start();
            int ending = matcher.end();

            highlightRegion(starting, ending);
            matches = true;
        }

        repaint();
        return matches;
    }

    void clearSearch()
    {
        clearHighlights();
        repaint();
    }
}
