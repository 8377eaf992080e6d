/*
 * Lays out one SessionWidget for each session in the GlobalVis log and computes numeric
 * per-session filters for them. generateFilters fills the filter list, and setGlobalVis must run
 * before recalculate, sessionsChanged or paintFilterData, because all of them read the log.
 * recalculate rebuilds the enabled-filter list from GlobalVis, applies every filter to every
 * session and refreshes the widgets. sessionsChanged first recalculates and then rebuilds the
 * widgets. Each SessionWidget is given this panel, and the package-private getEnabledFilters and
 * openSession can be reached from it.
 */
package evvinor.widgets;

import evvinor.data.GlobalLog;
import evvinor.data.Session;
import evvinor.data.filters.Filter;
import evvinor.data.filters.MessageCountFilter;
import evvinor.data.filters.Range;
import evvinor.data.filters.SessionCountFilter;
import evvinor.data.filters.TagCountFilter;
import evvinor.gui.GlobalVis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class OverviewPanel extends JPanel implements Scrollable{
	/**
	 * With a step of 1, unit scrolling moves one pixel: going down gives (p/1 + 1)*1 - p = 1, and
	 * going up gives 0, which is replaced by 1. The step must be non-zero.
	 */
	private int maxUnitIncrement = 1;
	private GlobalVis globalVis;
	/**
	 * All filters in the order generateFilters added them. enabledFilters is the enabled subset in
	 * the same order, rebuilt by each recalculate.
	 */
	private ArrayList<Filter<Session, ? extends Number>> filters = new ArrayList<Filter<Session, ? extends Number>>();
	private ArrayList<Filter<Session, ? extends Number>> enabledFilters = new ArrayList<Filter<Session, ? extends Number>>();
	private int sessionWidth = 5;
	
	public void setGlobalVis(GlobalVis globalVis) {
		this.globalVis = globalVis;
	}

    public void recalculate() {
    	// recalculate the filters which are enabled
    	enabledFilters.clear();
    	for(int i = 0; i < filters.size(); ++i) {
    		Filter<Session, ? extends Number> filter = filters.get(i);
    		// Whether a filter is enabled is read through a static GlobalVis method, not from this
    		// panel.
    		if(GlobalVis.getFilterEnabled(filter)) {
    			enabledFilters.add(filter);
    		}
    	}
    	
    	GlobalLog log = globalVis.getGlobalLog();
    	
    	int numSessions = log.getSessionCount();
    	for(int i = 0; i < numSessions; ++i) {
    		Session sess = log.getSession(i);

    		// Every filter, enabled or not, is applied to each session before the widgets below
    		// refresh.
    		for(int f = 0; f < filters.size(); ++f) {
        		Filter<Session, ? extends Number> filter = filters.get(f);
        		filter.filter(sess, true);
    		}
    	}
    	
    	// Assumes every child is a SessionWidget, which holds because only recreateSessionWidgets
    	// adds children.
    	for(int i = 0; i < getComponentCount(); ++i) {
    		SessionWidget widget = (SessionWidget) getComponent(i);
    		widget.refreshValues();
    		widget.revalidate();
    	}
    	repaint();
    }
    
    public void sessionsChanged() {
    	// Recalculate runs first and refreshes the existing widgets. The new widgets are then
    	// built from the session list.
    	recalculate();
    	recreateSessionWidgets();
    } 
    
    private void recreateSessionWidgets() {
		removeAll();
    	GlobalLog log = globalVis.getGlobalLog();
    	int numSessions = log.getSessionCount();
    	for(int i = 0; i < numSessions; ++i) {
    		Session sess = log.getSession(i);
    		add(new SessionWidget(this, sess));
    	}

    	// The panel must already have a parent. Validating the parent lets an enclosing scroll
    	// pane pick up the new size.
    	getParent().validate();
    }
    
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		addKeyListener(null);
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		int currentPosition = 0;
        if (orientation == SwingConstants.HORIZONTAL)
            currentPosition = visibleRect.x;
        else
            currentPosition = visibleRect.y;
        if (direction < 0) {
            int newPosition = currentPosition - 
                             (currentPosition / maxUnitIncrement)
                              * maxUnitIncrement;
            return (newPosition == 0) ? maxUnitIncrement : newPosition;
        } else {
            return ((currentPosition / maxUnitIncrement) + 1)
                   * maxUnitIncrement
                   - currentPosition;
        }
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation == SwingConstants.HORIZONTAL)
            return visibleRect.width - maxUnitIncrement;
        else
            return visibleRect.height - maxUnitIncrement;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

    private void paintFilterData(Graphics2D g, Filter<Session, ? extends Number> filter, 
    		Rectangle filterBounds) {
    	GlobalLog log = globalVis.getGlobalLog();
    	int numSess = log.getSessionCount();
    	// A width of 500 with 100 sessions gives 5.0 px each, so session 3 sits at x + 15. With no
    	// sessions the loop does not run and only the two bottom corners are added.
    	double trueSessionWidth = ((double)filterBounds.width)/numSess;
    	
    	// create the polygon to be filled with the values of all sessions in the log
        Polygon shape = new Polygon();
        for(int i = 0; i < numSess; ++i) {
        	Session session = log.getSession(i);
        	double value = filter.filter(session).doubleValue();        	
        	Range<? extends Number> range = filter.getRange();
        	
        	double max = range.getMaximum().doubleValue();
        	double min = range.getMinimum().doubleValue();
        	
        	// An undefined range falls back to 0..1, and equal bounds are widened by one so the
        	// division below never divides by zero.
        	if(Double.isNaN(max)) max = 1.0;
        	if(Double.isNaN(min)) min = 0.0;
        	if(max == min) max++;
        	
        	// A value of 7 in the range 2..12 gives 0.5. At a height of 40 this is 20 px above the
        	// bottom. Values outside the range are clamped to the edges.
        	double valuePercent = (value-min)/(max-min);
        	valuePercent = Math.max(0.0, Math.min(1.0, valuePercent));
        	int valueY = (filterBounds.y + filterBounds.height) 
        			- (int)Math.round((valuePercent * filterBounds.height));
        	int valueX = filterBounds.x + (int)Math.round(i*trueSessionWidth);

        	shape.addPoint(valueX, valueY);
        }
        // close the shape along the bottom edge and draw it
        
        shape.addPoint(filterBounds.x+filterBounds.width, filterBounds.y+filterBounds.height);
        // The bottom-right and bottom-left corners close the area under the curve. The polygon
        // joins back to the first point on its own.
        shape.addPoint(filterBounds.x, filterBounds.y+filterBounds.height);
        
        
    	g.setColor(Color.red);    
    	g.setStroke(new BasicStroke(0));
        g.fillPolygon(shape);
    }

	/**
	 * Returns the live list, so changes made by the caller affect the next recalculate.
	 */
	public ArrayList<Filter<Session, ? extends Number>> getFilters() {
		return filters;
	}
	
    /**
     * Appends on each call, so calling it twice lists each filter twice.
     */
    public void generateFilters() {
        SessionCountFilter messageCount = new SessionCountFilter(new MessageCountFilter());
        SessionCountFilter tagCount = new SessionCountFilter(new TagCountFilter());
        filters.add(messageCount);
        filters.add(tagCount);
    }

	ArrayList<Filter<Session, ? extends Number>> getEnabledFilters() {
		return enabledFilters;
	}
	
	void openSession(Session session) {
		globalVis.createNewEvviNor(session);
	}
}
