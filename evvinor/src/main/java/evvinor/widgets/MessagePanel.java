/*
 * A scrollable panel that shows one ChatMessageWidget for each message in the session's window and
 * keeps each widget's selected look in step with the session's ListSelectionModel. Mouse and key
 * input from the widgets and the panel goes through one shared SelectionInputListener. Its
 * SelectionStateManager turns that input into updates on the model, and the model then calls
 * valueChanged, which sets the highlight on the affected widgets. setSession must run before
 * refreshMessages, search or any input, because they all read the session. Display settings and
 * searches are applied to the current widgets one by one.
 */
package evvinor.widgets;

import evvinor.data.ChatMessage;
import evvinor.data.Session;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

public class MessagePanel extends JPanel implements Scrollable, ListSelectionListener {

	/**
	 * Scroll step in pixels, set to 10 by the constructor. It must not be zero, because
	 * getScrollableUnitIncrement divides by it.
	 */
	private int maxUnitIncrement = 1;
	
	/**
	 * Created lazily and shared: it is the panel's key listener and every widget's mouse listener,
	 * so they all work on one selection state.
	 */
	private SelectionInputListener selectionInputListener = null;
	private Session session;
	
	public MessagePanel() {
		super();
		maxUnitIncrement = 10;
		
		// Key events reach the panel only while it has focus, which mousePressed requests.
		addKeyListener(getSelectionInputListener());
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
		if(session != null) {
			session.removeSelectionListener(this);
		}
	}

    /**
     * Widgets are built before the panel registers for selection events, because valueChanged
     * looks up widgets by index. An earlier session no longer sends its events here.
     */
    public void setSession(Session currentSession) {
    	if(session != null) {
    		session.removeSelectionListener(this);
    	}
    	session = currentSession;
    	refreshMessages();
    	
    	// currentSession must be non-null, because refreshMessages has already read its window.
    	currentSession.addSelectionListener(this);
    }

    public void refreshMessages() {
    	// Rebuilds from scratch, dropping the old widgets. revalidate and repaint are needed
    	// because the children changed after layout.
    	removeAll();
    	int msgCount = session.getWindow().getMessageCount();
    	// Widgets are added in the window's order, so component i shows window message i.
    	for(int i = 0; i < msgCount; ++i) {
    		ChatMessage message = session.getWindow().getMessage(i);
    		ChatMessageWidget messageItem = new ChatMessageWidget(message);
    		// Selection is driven by clicks on the widgets, not on the panel background.
    		messageItem.addMouseListener(getSelectionInputListener());
    		
    		add(messageItem);
    	}
    	revalidate();
    	repaint();
    }
    
    public Session getSession() {
    	return session;
    }
    
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		addKeyListener(null);
		return getPreferredSize();
	}

	/**
	 * Snaps to the next multiple of maxUnitIncrement. With a step of 10 and a position of 23,
	 * scrolling up returns 3 (to reach 20) and scrolling down returns 7 (to reach 30). At 20
	 * exactly, scrolling up returns a full 10.
	 */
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

	/**
	 * One page minus one step, so a strip of the old view stays visible. A height of 300 gives
	 * 290.
	 */
	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation == SwingConstants.HORIZONTAL)
            return visibleRect.width - maxUnitIncrement;
        else
            return visibleRect.height - maxUnitIncrement;
	}

	/**
	 * False in both directions: the panel keeps its preferred size, and the scroll pane shows bars
	 * when it is larger than the view.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
	
    /**
     * pixels must be non-zero, for the same division.
     */
    public void setMaxUnitIncrement(int pixels) {
        maxUnitIncrement = pixels;
    }

    private SelectionInputListener getSelectionInputListener() {
    	if(selectionInputListener == null) {
    		selectionInputListener = new SelectionInputListener();
    	}
    	return selectionInputListener;
    }

	/**
	 * Selection indexes count over the whole session, while components start at the first visible
	 * message. Index i is widget i minus getFirstVisibleIndex(), and indexes in the event range
	 * that fall outside the shown widgets are skipped.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		ListSelectionModel selection = getSession().getSelectionModel();
		int mod = getSession().getWindow().getFirstVisibleIndex();
		// With a first visible index of 5, an event range of 3..8 and four widgets, i runs from 5
		// to 8 and updates widgets 0 to 3.
		for(int i = Math.max(e.getFirstIndex(), mod); i <= e.getLastIndex() && i-mod < getComponentCount(); ++i) {
			ChatMessageWidget widget = (ChatMessageWidget) getComponent(i-mod);
			// The state is read from the model, because the event gives only the range that
			// changed.
			widget.setSelected(selection.isSelectedIndex(i));
		}
	}

    public void setSpaceOut(boolean selected) {
    	for(int i = 0; i < getComponentCount(); ++i) {
    		ChatMessageWidget widget = (ChatMessageWidget) getComponent(i);
    		widget.setSpaceOut(selected);
    	}
	}    
    
    public void setShowOthers(boolean selected) {
    	for(int i = 0; i < getComponentCount(); ++i) {
    		ChatMessageWidget widget = (ChatMessageWidget) getComponent(i);
    		widget.setShowOthers(selected);
    	}
	}

    public void setPresenceBarWidth(int barWidth) {
    	for(int i = 0; i < getComponentCount(); ++i) {
    		ChatMessageWidget widget = (ChatMessageWidget) getComponent(i);
    		widget.setPresenceBarWidth(barWidth);
    	}
    }
    
    
    /**
     * Searches through this list and highlights messages 
     * containing the given String in their text. If a
     * message contains the search term, it is added to the
     * returned list
     * @param searchString
     * @return the list of messages which contain the search string
     */
    public ArrayList<ChatMessage> search(String searchString) {
    	// Quoting makes regex characters literal. "a.b" matches "a.b" or "A.B" but not "axb".
    	String regexable = Pattern.quote(searchString);
    	Pattern searchPattern = Pattern.compile(regexable, Pattern.CASE_INSENSITIVE); 
    	
    	ArrayList<ChatMessage> results = new ArrayList<ChatMessage>();
    	for(int i = 0; i < getComponentCount(); ++i) {
    		ChatMessageWidget widget = (ChatMessageWidget) getComponent(i);
    		// Results come back in display order, and each widget is asked whether it matches.
    		if(widget.searchOrClear(searchPattern)) {
    			results.add(widget.getChatMessage());
    		}
    	}
    	return results;
    	
    }
    public void clearSearch() {
    	for(int i = 0; i < getComponentCount(); ++i) {
    		ChatMessageWidget widget = (ChatMessageWidget) getComponent(i);
    		widget.clearSearch();
    	}
    }
    
    
    
    /**
     * Turns widget and panel input into calls on the state manager, then writes the result into
     * the session's selection model.
     */
    private class SelectionInputListener extends MouseInputAdapter implements KeyListener {

    	SelectionStateManager state = new SelectionStateManager();
    	
        @Override
        public void mouseEntered(MouseEvent e) {
        	if(e.getSource() instanceof ChatMessageWidget) {
        		ChatMessageWidget msg = (ChatMessageWidget) e.getComponent();
            	// The session-wide index is used, not the widget position, because the model
            	// counts over the whole session.
            	int index = msg.getChatMessage().getIndexInSession();
            	state.mouseEntered(index, e);
            	state.updateModel(getSession().getSelectionModel());
        	}
        }
        
        @Override
        public void mousePressed(MouseEvent e) {
        	if(e.getSource() instanceof ChatMessageWidget) {
        		ChatMessageWidget msg = (ChatMessageWidget) e.getComponent();
            	int index = msg.getChatMessage().getIndexInSession();
            	state.mousePressed(index, e);
            	state.updateModel(getSession().getSelectionModel());
        		
        		// Takes focus so that the keyPressed events that follow reach this listener.
        		MessagePanel.this.requestFocusInWindow();
        	}
        	
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        	if(e.getSource() instanceof ChatMessageWidget) {
        		ChatMessageWidget msg = (ChatMessageWidget) e.getComponent();
            	int index = msg.getChatMessage().getIndexInSession();
            	state.mouseReleased(index, e);
            	state.updateModel(getSession().getSelectionModel());
        	}          	
        }

        @Override
        public void keyTyped(KeyEvent e) {}

        @Override
        public void keyPressed(KeyEvent e) {        	
        	// Handled on key press rather than key typed, because keys such as the arrows produce
        	// no keyTyped event.
        	state.keyTyped(e);
        	state.updateModel(getSession().getSelectionModel());
        }

        @Override
        public void keyReleased(KeyEvent e) {}
    }
}
