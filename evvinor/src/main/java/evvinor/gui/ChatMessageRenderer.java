package evvinor.gui;

import evvinor.data.ChatMessage;
import evvinor.data.Person;
import evvinor.data.Session;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

// Renders chat messages as JList items.

class ChatMessageRenderer implements ListCellRenderer
{
	/**
	 * At 1 pixel per second, a 45 second gap between messages becomes a 45 px spacer.
	 */
	private static float secondsToPixels = 1.0f;  
	
	GridBagConstraints gridBagConstraints; // store settings for adding labels and panels to main panel
	JPanel mainPanel;			// contains all elements
	JLabel timeLabel; 			// displays the time
	JLabel holdOver; 			// shows which person has a hold over effect from the last message, ie, next col
	JPanel messagePanel;		// contains the message label
	JLabel messageLabel; 		// displays the message
	JPanel timespanPanel;   	// displayed at the bottom of messages with a height proportional to the time until the next message
	DateTimeFormatter formatter;
	Color defaultColor; 		// default background color

	/**
	 * One set of components serves every cell; each render call refills and returns the same
	 * mainPanel.
	 */
	public ChatMessageRenderer() {
		mainPanel = new JPanel();
		timeLabel = new JLabel();
		holdOver = new JLabel();
		messagePanel = new JPanel();
		messageLabel = new JLabel();
		timespanPanel = new JPanel();
		formatter = DateTimeFormat.forPattern("MM/dd/YY hh:mm:ss a");
	}
	
	/**
	 * Must run before the first render: defaultColor is read from messagePanel before any cell has
	 * recoloured it.
	 */
	public void init() {
		defaultColor = messagePanel.getBackground();
       
		mainPanel.setMinimumSize(new Dimension(300, 40));
		mainPanel.setLayout(new GridBagLayout());
    }
	
    @Override 
	// refills the shared main panel with all the information of the chat message and returns it
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The panels are reused, so they are emptied first or components from the previous cell
        // would pile up.
        mainPanel.removeAll();  
        messagePanel.removeAll();
        timespanPanel.removeAll();
        
    	ChatMessage message = (ChatMessage)value; 

        Session session = message.getSession();
        session.getParticipants();
        Person sender = message.getSender();
        
        if (isSelected) {
        	if (message.isFlagged())
        		mainPanel.setBackground(new Color(0xffccff));        		
        	else
        		mainPanel.setBackground(new Color(0xccccff));
        }
        else {
        	if (message.isFlagged())
        		mainPanel.setBackground(new Color(0xffcccc));
        	else
        		mainPanel.setBackground(Color.white);
        }
        
        // set the color of the message and time labels depending on the messageType
        int colToTheRight = 0; // column, used to keep layout consistent when calling gridBagConstraints.gridx = colToTheRight++
        // Stays null for unlisted types, so the time label and message panel keep the background
        // of the previous cell rendered.
        Color msgColor = null;  
        switch(message.getMessageType()) {
         	case Chat:
         		msgColor = defaultColor;
         		break;
         	case GotBuddy:
         	case LostBuddy:
         		msgColor = new Color(0xCCFFCC); 
         		break;
         	case LogBegin:
         	case LogEnd:
         	case System:
         		msgColor = new Color(0xffffcc);
         		break;
         	default:
         		break;
        }
        
        // add the time label
        timeLabel.setHorizontalAlignment(JLabel.CENTER);
        timeLabel.setText(formatter.print(message.getTime()));
        if (msgColor != null) {
        	timeLabel.setBackground(msgColor);
        }
        // Fresh constraints per add, so gridheight, insets or fill never carry over to the next
        // component.
        gridBagConstraints = new GridBagConstraints();    
        gridBagConstraints.gridx = colToTheRight++;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        mainPanel.add(timeLabel, gridBagConstraints);
        
        // add the color bars of those people currently in the conversation (if any)
        boolean drawInnerPanelNow = false;
    	ArrayList<Person> peopleSignedIn = message.getPeopleSignedIn();         
        int numColorbars = peopleSignedIn.size();
        // Blank columns pad out absent participants so the bars line up across rows, e.g. 4
        // simultaneous participants with 3 signed in gives 1 blank then 3 bars.
        int numBlanks = session.getSimultaneousParticipants() - numColorbars;
        for (int i = 0; i < numBlanks; i++) { // skip some columns to keep the offset of the color bars correct
            JPanel outer = new JPanel();
            outer.setPreferredSize(new Dimension(40,40));
            outer.setOpaque(false);

            gridBagConstraints = new GridBagConstraints();    
            gridBagConstraints.gridx = colToTheRight++;
            gridBagConstraints.gridy = 0;
            // Spanning both rows makes each bar run down through the time-gap spacer too.
            gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
            gridBagConstraints.fill = GridBagConstraints.VERTICAL;
            gridBagConstraints.weighty = 1; 
            mainPanel.add(outer, gridBagConstraints);
        }
        
    	// Walks in reverse; from the sender's column onward every column gets the sender's inner
    	// bar, forming a line that leads to the message.
    	for (int i = numColorbars - 1; i >= 0; --i) {
    		Person person = peopleSignedIn.get(i);
    		if(person == sender) 
    			drawInnerPanelNow = true;
    		
            JPanel outer = new JPanel();
            outer.setPreferredSize(new Dimension(40,40));
            outer.setBackground(person.getColor());
            outer.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 16));
            outer.setToolTipText(person.getName());

            // Add the inner color bar under the name of the message sender
            if (drawInnerPanelNow) {
                JPanel inner = new JPanel();
            	inner.setBackground(sender.getColor());
            	// In the sender's own column the short bar sits at the right edge, 16 px down from
            	// the FlowLayout gap; later columns get full width so the line is unbroken.
            	if (person == sender)
            		inner.setPreferredSize(new Dimension(10, 8)); // first person, anchor set in FlowLayout creation
            	else            		
            		inner.setPreferredSize(new Dimension(40, 8)); // second person and up, entire width of panel
                inner.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.white));
                inner.setToolTipText(sender.getName());
            	
                outer.add(inner);
            }
            gridBagConstraints = new GridBagConstraints();    
            gridBagConstraints.gridx = colToTheRight++;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
            gridBagConstraints.fill = GridBagConstraints.VERTICAL;
            gridBagConstraints.weighty = 1;
            mainPanel.add(outer, gridBagConstraints);
        }

        // Add the hold over effect, if necessary
        holdOver.setPreferredSize(new Dimension(10, 6));
        holdOver.setOpaque(true);
        // When the sender is hidden the stub turns transparent but keeps its space, so the message
        // column does not shift.
        if (sender.isVisible())
        	holdOver.setBackground(sender.getColor());
        else
        	holdOver.setOpaque(false);
        holdOver.setToolTipText(sender.getName());
        gridBagConstraints = new GridBagConstraints();    
        gridBagConstraints.gridx = colToTheRight++;
        gridBagConstraints.gridy = 0;
        // Inner bars start 16 px down and are 8 px tall with 1 px borders, so their colour spans
        // 17 to 23 px; this 6 px stub at 17 px continues it.
        gridBagConstraints.insets = new Insets(17, 0, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        mainPanel.add(holdOver, gridBagConstraints);
        
        // add the message panel
        String text = "<html><b>" + sender.getName() + "</b>: " + message.getMessage() + "</html>";
        messageLabel.setText(text);
        messageLabel.setToolTipText(text);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        messagePanel.add(messageLabel);
        messagePanel.setBorder(BorderFactory.createMatteBorder(1,6,1,1,sender.getColor()));
        if (msgColor != null) {
        	messagePanel.setBackground(msgColor);
        }
        gridBagConstraints = new GridBagConstraints();    
        // Not incremented: the message panel and the time-span panel below it share this column.
        gridBagConstraints.gridx = colToTheRight;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(1, 0, 1, 0);
        mainPanel.add(messagePanel, gridBagConstraints);
  
        // add the length of time label at botton showing time to next message
        timespanPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        timespanPanel.setOpaque(false);		
        timespanPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        if(message.getNextMessage() != null) {
        	Interval toNext = new Interval(message.getTime(), message.getNextMessage().getTime());
	        // Milliseconds times 0.001 gives seconds; e.g. a 90 second gap at 1 px per second
	        // gives a height of 90.
	        int height = (int) Math.round(0.001 * secondsToPixels * toNext.toDurationMillis());		// height of panel expressed in seconds since next message

	        // add label
	        if (height > 30) {
	        	Period period = toNext.toPeriod();
	        	PeriodFormatter pformat = PeriodFormat.getDefault();
	        	JLabel timespanLabel = new JLabel();
	        	timespanLabel.setText(pformat.print(period));
	        	timespanPanel.add(timespanLabel);
	        }
	        if (GlobalVis.isSpaceOut()) { // option to have space between each message, even if there is no gap in message times
	        	timespanPanel.setPreferredSize(new Dimension(0, height));
	        }
	        else
	        	timespanPanel.setPreferredSize(new Dimension(0, Math.min(height, 30)));

        }
        else
        {
        	// The last message has no next one, so it gets no spacer.
        	timespanPanel.setPreferredSize(new Dimension(0,0));
        }

        gridBagConstraints = new GridBagConstraints();    
        gridBagConstraints.gridx = colToTheRight;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // Full weight and fill let this panel take all extra height below the message.
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        mainPanel.add(timespanPanel, gridBagConstraints);

        return mainPanel;
    }
    
    
}
