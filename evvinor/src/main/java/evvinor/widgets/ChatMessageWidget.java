/*
 * Builds one row of a chat-log view for a single ChatMessage. The row has a time label, a strip of
 * presence bars for the people signed in, a small marker in the sender's color, a bordered panel
 * with a star button, the sender's name, the HTML message body and a tag line, and a spacer whose
 * height grows with the time until the next message. Tagging goes through a popup built from
 * TagRegistry, where choosing items adds or removes tags on the message. refreshTagDisplay then
 * re-reads the message's tags to update the star button and the tag text, and popupVisible holds
 * those refreshes back until the popup closes. searchOrClear and clearSearch pass a pattern to the
 * four HighlightLabel fields so that matches are painted behind the text.
 */
package evvinor.widgets;

import evvinor.data.ChatMessage;
import evvinor.data.Person;
import evvinor.data.Session;
import evvinor.data.TagRegistry;
import evvinor.gui.GlobalVis;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import selroto.TagInstance;

import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

public class ChatMessageWidget extends JPanel
{
    /**
     * Converts seconds of gap into spacer pixels. It is static, so every widget uses the same
     * scale; at 1f, a 45 s gap gives a 45 px spacer.
     */
    private static float secondsToPixels = 1f;
    
    /**
     * Scratch constraints for the add calls; each placement assigns a fresh instance so settings
     * from one component never carry over to the next.
     */
    private GridBagConstraints gridBagConstraints;

    /**
     * The time, sender, message and tag labels are HighlightLabels so searchOrClear can paint
     * matches behind their text.
     */
    private HighlightLabel timeLabel = new HighlightLabel();
    private JPanel presenceBarsPanel = new JPanel();
    /**
     * Small swatch placed between the presence bars and the message panel, filled with the
     * sender's color when the sender is visible.
     */
    private JLabel holdOver = new JLabel();
    private JPanel messagePanel = new JPanel();
    private HighlightLabel senderLabel = new HighlightLabel();
    private HighlightLabel messageLabel = new HighlightLabel();
    private HighlightLabel tagLabel = new HighlightLabel();
    private JStarButton starButton = new JStarButton();
    /**
     * Spacer below the message panel; its preferred height encodes the gap to the next message,
     * and it may carry a text label for long gaps.
     */
    private JPanel timespanPanel = new JPanel();
    
    /**
     * Changed only through setSelected, so it is still false while the constructor runs
     * initComponents.
     */
    private boolean selected = false;
    private ChatMessage chatMessage;
    /**
     * True when the message carries a tag by the current tag user, or any tag while others' tags
     * are shown; configureStarButton sets it and getTagText reads it to choose between HTML with a
     * "Tags: " prefix and plain text.
     */
    private boolean tagsActivated = false;
    
    /**
     * chatMessage is dereferenced at once, together with its session and sender, so none of them
     * may be null.
     */
    public ChatMessageWidget(ChatMessage chatMessage)
    {
        this.chatMessage = chatMessage;
        initComponents();
    }
    
    public boolean isSelected()
    {
        return selected;
    }
    
    /**
     * Picks one of four backgrounds from selected × flagged: selected and flagged (255,204,255),
     * selected only (204,204,255), flagged only (255,204,204), otherwise white.
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        if (selected)
        {
            if (chatMessage.isFlagged())
            {
                this.setBackground(new Color(255, 204, 255));
            }
            else
            {
                this.setBackground(new Color(204, 204, 255));
            }
        }
        else
        {
            if (chatMessage.isFlagged())
            {
                this.setBackground(new Color(255, 204, 204));
            }
            else
            {
                this.setBackground(Color.white);
            }
        }
    }
    
    /**
     * Set while a tag popup from this widget is open; the popup's listener clears it and then
     * triggers one refresh.
     */
    private boolean popupVisible = false;
    /**
     * Columns are handed out left to right through colToTheRight: 0 time, 1 presence bars, 2
     * holdover, 3 the message panel (row 0) and the timespan spacer (row 2).
     */
    private void initComponents()
    {
        setMinimumSize(new Dimension(300, 40));
        
        this.setLayout(new GridBagLayout());
        
        /*
        * do composite events by rerouting to ourselves
        */
        MouseAdapter mouse = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // The source is retargeted before dispatch so that listeners on the widget see
                // presses, entries and releases over child panels and swatches as coming from this
                // widget; the coordinates stay those of the child.
                e.setSource(ChatMessageWidget.this);
                ChatMessageWidget.this.processMouseEvent(e);
            }
            public void mouseEntered(MouseEvent e)
            {
                e.setSource(ChatMessageWidget.this);
                ChatMessageWidget.this.processMouseEvent(e);
            }
            public void mouseReleased(MouseEvent e)
            {
                e.setSource(ChatMessageWidget.this);
                ChatMessageWidget.this.processMouseEvent(e);
            }
        };
        
        messagePanel.addMouseListener(mouse);
        timespanPanel.addMouseListener(mouse);
        
        
        Session session = chatMessage.getSession();
        session.getParticipants();
        Person sender = chatMessage.getSender();
        
          
        /* BACKGROUND COLOR */
        if (isSelected())
        {
            if (chatMessage.isFlagged())
            {
                this.setBackground(new Color(255, 204, 255));
            }
            else
            {
                this.setBackground(new Color(204, 204, 255));
            }
        }
        else
        {
            // Uses the same color table as setSelected.
            if (chatMessage.isFlagged())
            {
                this.setBackground(new Color(255, 204, 204));
            }
            else
            {
                this.setBackground(Color.white);
            }
        }
          
        /* EFFECTIVE COLUMNS */
        int colToTheRight = 0;
                  
        /* MESSAGE TYPE COLOR */
        Color msgColor = null; 
        // Log begin, log end and system messages leave msgColor null, so the time label and
        // message panel keep their default backgrounds; buddy arrival or loss gets (204,255,204);
        // every other type gets (255,255,224).
        switch (chatMessage.getMessageType())
        {
            case LogBegin:
            case LogEnd:
            case System:
                break;
            case GotBuddy:
            case LostBuddy:
                msgColor = new Color(204, 255, 204);
                break;
            default:
                msgColor = new Color(255, 255, 224);
        }
        
        /* TIME */
        this.timeLabel.setHorizontalAlignment(JLabel.CENTER);
        // formattedTime is used again in the row tooltip at the end of this method.
        String formattedTime = chatMessage.getDisplayTime();
        this.timeLabel.setText(formattedTime);
        if (msgColor != null)
        {
            this.timeLabel.setBackground(msgColor);
        }

        this.gridBagConstraints = new GridBagConstraints();
        // Post-increment places the time label in column 0 and moves the counter on to 1.
        this.gridBagConstraints.gridx = colToTheRight++;
        this.gridBagConstraints.gridy = 0;
        this.gridBagConstraints.insets = new Insets(0, 10, 0, 10); 
        add(this.timeLabel, this.gridBagConstraints);

        
        /* CENTER PANEL */
        boolean drawInnerPanelNow = false;
        ArrayList<Person> peopleSignedIn = chatMessage.getPeopleSignedIn();
        
        int numColorbars = peopleSignedIn.size();
        // Unused slots become blank swatches, e.g. with 5 simultaneous participants and 3 signed
        // in, 2 transparent swatches come first; if more people are signed in than that maximum,
        // the count is negative and no blanks are added.
        int numBlanks = session.getSimultaneousParticipants() - numColorbars;
        
        for (int i = 0; i < numBlanks; i++)
        {
            PresenceBarSwatch swatch = new PresenceBarSwatch();
            swatch.addMouseListener(mouse);
            swatch.setOpaque(false);
            presenceBarsPanel.add(swatch);
        }
        
        // Bars are added from the last signed-in person to the first. Once the sender's bar is
        // reached (matched by reference, so it must be the same Person instance), that bar is
        // marked as an endpoint, and it and every bar added after it carry the sender's spanning
        // color. Example: signed in [A,B,C] with sender B adds C, then B (endpoint, spanning),
        // then A (spanning).
        for (int i = numColorbars - 1; i >= 0 ; i--)
        {
            Person person = peopleSignedIn.get(i);
            PresenceBarSwatch swatch = new PresenceBarSwatch(40, person.getColor());
            swatch.setToolTipText(person.getName());
            swatch.addMouseListener(mouse);
            
            if (person == sender)
            {
                drawInnerPanelNow = true;
                swatch.setEndpoint(true);
            }
            if (drawInnerPanelNow)
            {
                swatch.setSpanningColor(sender.getColor());
            }
            presenceBarsPanel.add(swatch);
        }
        
        presenceBarsPanel.setOpaque(false);
        // One row with one column per possible participant, so rows from the same session get the
        // same number of bar slots.
        presenceBarsPanel.setLayout(new GridLayout(1, session.getSimultaneousParticipants()));
        
        this.gridBagConstraints = new GridBagConstraints();
        this.gridBagConstraints.gridx = colToTheRight++;
        this.gridBagConstraints.gridy = 0;
        this.gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        this.gridBagConstraints.weighty = 1;
        // A vertical fill with weighty 1 and REMAINDER height lets the bars stretch through the
        // timespan row below the message as well.
        this.gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        add(this.presenceBarsPanel,this.gridBagConstraints);

        // setPresenceBarWidth keeps the panel's current preferred height and only changes its
        // width.
        this.setPresenceBarWidth(GlobalVis.getPresenceBarMode());
            
        /* HOLDOVER */
        holdOver.setPreferredSize(new Dimension(10, 7));            
        holdOver.setOpaque(true);
        // For an invisible sender the swatch turns transparent and shows the row background
        // instead of a color.
        if (sender.isVisible())
        {
            holdOver.setBackground(sender.getColor());
        }
        else
        {
            holdOver.setOpaque(false);
        }
            
        // Place the holdover down a bit
        this.gridBagConstraints = new GridBagConstraints();
        this.gridBagConstraints.gridx = colToTheRight++;
        this.gridBagConstraints.gridy = 0;
        // A top inset of 17 with a north anchor drops the marker below the top edge of the message
        // panel.
        this.gridBagConstraints.insets = new Insets(17, 0, 0, 0);          
        this.gridBagConstraints.anchor = GridBagConstraints.NORTH;   
        add(holdOver, gridBagConstraints);
            
        /* MESSAGE PANEL SUB-PANELS */
            
        messagePanel.setLayout(new GridBagLayout());
            
        this.gridBagConstraints = new GridBagConstraints();
        this.gridBagConstraints.gridx = 0;
        this.gridBagConstraints.gridy = 0; 
        this.gridBagConstraints.insets = new Insets(6, 4, 4, 4);          
        // Inner grid of the message panel: star at column 0, sender at column 1, message from
        // column 2 to the end, and the tag line on row 1 across the full width.
        messagePanel.add(starButton, this.gridBagConstraints);
        
        
        starButton.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // The tag selector opens only for an enabled star button, at the click point.
                if (starButton.isEnabled())
                {
                    starButtonClicked(e);
                }
            }
        });
        
        // Has to run before getTagText below, because it sets tagsActivated, which decides the
        // wrapping of the tag text.
        configureStarButton();
        
        /* SENDER */
        String senderText = sender.getName() + ":";
        senderLabel.setText(senderText);
        senderLabel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 3));
        senderLabel.setFont(new Font(senderLabel.getFont().getName(), Font.BOLD, 12));
            
        this.gridBagConstraints = new GridBagConstraints();
        this.gridBagConstraints.gridx = 1;
        this.gridBagConstraints.gridy = 0;
        this.gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        this.gridBagConstraints.insets = new Insets(4, 4, 4, 4); 
        messagePanel.add(senderLabel, this.gridBagConstraints);             
            
        /* MESSAGE */                
        String messageText = "<html>" + chatMessage.getMessage() + "</html>";
        // Wrapping in html makes the label render any markup inside the message text.
        messageLabel.setText(messageText);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 5));
            
        this.gridBagConstraints = new GridBagConstraints();
        this.gridBagConstraints.gridx = 2;
        this.gridBagConstraints.gridy = 0; 
        this.gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            
        this.gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        this.gridBagConstraints.insets = new Insets(4, 4, 4, 4); 
        messagePanel.add(messageLabel, this.gridBagConstraints);             
        
        
        this.gridBagConstraints = new GridBagConstraints();
        this.gridBagConstraints.gridx = 0;
        this.gridBagConstraints.gridy = 1; 
        this.gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        this.gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        this.gridBagConstraints.insets = new Insets(0, 4, 2, 4); 
        
        tagLabel.setFont(new Font(tagLabel.getFont().getName(), Font.ITALIC, 12));
        tagLabel.setForeground(new Color(150, 50, 50));
        // Passing true rebuilds the cached inner tag text from the message's current tags.
        tagLabel.setText(getTagText(true, false));
        // A click opens the same popup as the star button; hovering only toggles the underline and
        // reuses the cached inner text.
        tagLabel.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                openTagSelector(tagLabel, e.getPoint());
            }
            
            public void mouseEntered(MouseEvent e)
            {
                hoverTagLabel(true);
            }
            
            public void mouseExited(MouseEvent e)
            {
                hoverTagLabel(false);
            }
        });
        
        messagePanel.add(tagLabel, this.gridBagConstraints);             
        
        
        
        /* MESSAGE PANEL */            
        messagePanel.setBorder(BorderFactory.createMatteBorder(1, 6, 1, 1, sender.getColor()));
        if (msgColor != null)
        {
            messagePanel.setBackground(msgColor);
        }
            
        // The message panel sits in column 3 (colToTheRight was not advanced after the holdover)
        // and takes all spare width through weightx 1.
        this.gridBagConstraints = new GridBagConstraints();
        this.gridBagConstraints.gridx = colToTheRight;
        this.gridBagConstraints.gridy = 0;                    
        this.gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        this.gridBagConstraints.weightx = 1;
        this.gridBagConstraints.ipadx = 10;   
        this.gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.gridBagConstraints.insets = new Insets(1, 0, 1, 0);  
        add(messagePanel, gridBagConstraints);
        
            
        this.timespanPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
          
        this.timespanPanel.setOpaque(false);
        this.timespanPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
          
        // Gap to the next message, scaled by secondsToPixels
        if (chatMessage.getNextMessage() != null)
        {
            // Joda's Interval rejects an end before its start, so the next message's time must not
            // precede this one.
            Interval toNext = new Interval(chatMessage.getTime(), chatMessage.getNextMessage().getTime());
              
            // Example: a gap of 90,000 ms gives 0.001 × 1 × 90000 = 90 px, which is over 30, so
            // the period label is added; space-out mode keeps 90 px, otherwise the height is
            // capped at 30. A gap of 12,500 ms rounds to 13 px and gets no label.
            int height = (int)(Math.round(0.001 * secondsToPixels * toNext.toDurationMillis()));
              
            if (height > 30)
            {
                Period period = toNext.toPeriod();
                // The default Joda formatter writes the period in words, e.g. "1 minute and 30
                // seconds" for the 90 s example.
                PeriodFormatter pformat = PeriodFormat.getDefault();
                JLabel timespanLabel = new JLabel();
                timespanLabel.setText(pformat.print(period));
                timespanPanel.add(timespanLabel);
            }
              
            if (GlobalVis.isSpaceOut())
            {
                this.timespanPanel.setPreferredSize(new Dimension(0, height));
            }
            else
            {
                this.timespanPanel.setPreferredSize(new Dimension(0, Math.min(height, 30)));
            }
        }
        else
        {
            // The last message has no next message, so its spacer takes no height.
            this.timespanPanel.setPreferredSize(new Dimension(0, 0));
        }
          
        this.gridBagConstraints = new GridBagConstraints();
        this.gridBagConstraints.gridx = colToTheRight;
        this.gridBagConstraints.gridy = 2;
        this.gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        this.gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        // The spacer fills every remaining cell in both directions, so it takes up whatever height
        // the row has beyond the message panel.
        this.gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.gridBagConstraints.weightx = 1;
        this.gridBagConstraints.weighty = 1;
        add(this.timespanPanel, this.gridBagConstraints);
        
        // Hovering over the row shows "name @ time".
        this.setToolTipText(chatMessage.getSender().getName() + " @ " + formattedTime);
    }
    
    public ChatMessage getChatMessage()
    {
        return chatMessage;
    }
    
    /**
     * Uses the same height formula as the constructor; true keeps the full gap height, false caps
     * it at 30 px. revalidate makes the layout pick up the new preferred size.
     */
    void setSpaceOut(boolean selected)
    {
        if (chatMessage.getNextMessage() != null)
        {
            Interval toNext = new Interval(chatMessage.getTime(), chatMessage.getNextMessage().getTime());
            
            int height = (int)(Math.round(0.001 * secondsToPixels * toNext.toDurationMillis()));
            
            if (selected)
            {
                timespanPanel.setPreferredSize(new Dimension(0, height));
            }
            else
            {
                timespanPanel.setPreferredSize(new Dimension(0, Math.min(height, 30)));
            }
        }
        
        revalidate();
    }
    
    /**
     * Example: 4 simultaneous participants with barWidth 6 give a 24 px wide strip; the height
     * stays at the current preferred height.
     */
    void setPresenceBarWidth(int barWidth)
    {
        int numBars = chatMessage.getSession().getSimultaneousParticipants();
        Dimension current = presenceBarsPanel.getPreferredSize();
        presenceBarsPanel.setPreferredSize(new Dimension(numBars * barWidth, current.height));
        revalidate();
    }
    
    /**
     * The flag is not used; refreshTagDisplay reads GlobalVis.isShowOthers() directly when it
     * rebuilds the tag text.
     */
    void setShowOthers(boolean selected)
    {
        refreshTagDisplay();
    }
    
    private void starButtonClicked(MouseEvent e)
    {
        openTagSelector(starButton, e.getPoint());
    }
    
    /**
     * Whitespace at both ends of the dialog input is trimmed before the tag is added.
     */
    private void processNewTag(String input)
    {
        input = input.trim();
        tryAddTag(input);
    }
    
    /**
     * The popup lists "New tag..." and a separator, then one checkbox per registered tag, checked
     * when the current tag user has applied it; with grouping on, tags of the form prefix>name go
     * into a submenu per prefix.
     */
    private void openTagSelector(JComponent parent, Point point)
    {   
        popupVisible = true;
        
        JPopupMenu popup = new JPopupMenu();
        
        JMenuItem createMenuItem = new JMenuItem("New tag...");
        createMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String result = JOptionPane.showInputDialog(tagLabel, 
                                                            "Enter a new tag", 
                                                            "Enter a new tag", 
                                                            JOptionPane.INFORMATION_MESSAGE);
                
                // A null result means the dialog was canceled, so nothing is added.
                if (result != null)
                {
                    processNewTag(result);
                    refreshTagDisplay();
                }
            }
        });
        popup.add(createMenuItem);
        popup.add(new JSeparator());
 
        // Tags on this message, split into mine and others'
        ArrayList<TagInstance> msgTags = chatMessage.getTags();
        // Splits tags the same way getInnerTagText does; others' tags are collected only while
        // showing others is on.
        ArrayList<String> myTags = new ArrayList<String>();
        ArrayList<String> otherTags = new ArrayList<String>();
        if (msgTags != null)
        {
            String myUser = chatMessage.getSession().getGlobalLog().getTagUser();
            for (int i = 0; i < msgTags.size(); i++)
            {
                TagInstance ti = msgTags.get(i);
                
                if (ti.getUser().equals(myUser))
                {
                    myTags.add(ti.getTag());
                }
                else if (GlobalVis.isShowOthers())
                {
                    otherTags.add(ti.getTag());
                }
            }
        }
        
        //Build up the menu out of the registered tags.
        
        JMenu currentTagGroup = null;
        String currentTagPrefix = "";
        // Submenus are inserted at increasing indices just after the separator, while ungrouped
        // items are appended at the end, so all submenus come first. Example: registry order
        // "A>x", "B", "C>y" gives New, separator, A >, C >, B.
        int tagGroupAddIndex = popup.getComponentCount();
        
        Iterator<String> tagsIter = TagRegistry.getTagsIterator();
        while (tagsIter.hasNext())
        {
            String tag = tagsIter.next();
            String tagLabel = tag;
            if (GlobalVis.isGroupTags())
            {
                int split = tag.indexOf('>');
                // split > 0 needs at least one character before '>', so a tag with no '>' or a
                // leading '>' stays ungrouped. A new submenu starts whenever the prefix changes,
                // so grouping depends on tags with the same prefix being adjacent in the
                // registry's order.
                if (split > 0)
                {
                    tagLabel = tag.substring(split + 1);
                    String prefix = tag.substring(0, split);
                    if (!currentTagPrefix.equals(prefix))
                    {
                        currentTagGroup = new JMenu(prefix +  " >");
                        
                        if (GlobalVis.isUseKeyTagging())
                        {
                            currentTagGroup.setMnemonic(prefix.charAt(0));
                        }
                        
                        popup.add(currentTagGroup, tagGroupAddIndex++);
                        currentTagPrefix = prefix;
                    }
                }
                else
                {
                    // No prefix => special non-grouped tag
                    currentTagGroup = null;
                    currentTagPrefix = "";
                }
            }
            
            int globalCount = TagRegistry.getCount(tag);
            boolean iHaveTagged = myTags.contains(tag);
            boolean othersTagged = otherTags.contains(tag);
            String menuItemString = tagLabel;
            
            // A positive registry count is appended to the label, e.g. "urgent ( 3 )".
            if (globalCount > 0)
            {
                menuItemString += " ( " + globalCount + " )";
            }
            
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(menuItemString, iHaveTagged);
            if (GlobalVis.isUseKeyTagging())
            {
                menuItem.setMnemonic(menuItemString.charAt(0));
            }
            
            if (othersTagged || iHaveTagged)
            {
                menuItem.setForeground(Color.GRAY);
            }
            // The listener gets the full tag string, not the shortened label, so adding and
            // removing work on the registered name.
            menuItem.addItemListener(new MessageTagCheckBoxListener(tag));
            if (currentTagGroup != null)
            {
                currentTagGroup.add(menuItem);
            }
            else
            {
                popup.add(menuItem);
            }
        }

        if (point == null)
        {
            point = parent.getLocation();
        }

        popup.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }
            
            // Changes made while the popup was open were skipped by refreshTagDisplay; clearing
            // the flag first lets this refresh apply them.
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                popupVisible = false;
                refreshTagDisplay();
            }
            
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
        popup.show(parent, point.x, point.y);
    }
    
    private void regenerateTagLabel()
    {
        regenerateTagLabel(false);
    }
    /**
     * Passing true rebuilds the inner tag text; hoverTagLabel passes false and only toggles the
     * underline around the cached text.
     */
    private void regenerateTagLabel(boolean hover)
    {
        tagLabel.setText(getTagText(true, hover));
    }
    
    private void hoverTagLabel(boolean hover)
    {
        tagLabel.setText(getTagText(false, hover));
    }
    
    /**
     * On failure the session log's error message is shown in a dialog; on success the caller does
     * the refresh.
     */
    private void tryAddTag(String tag)
    {
        if (!chatMessage.addTag(tag))
        {
            JOptionPane.showMessageDialog(this, chatMessage.getSession().getGlobalLog().getErrorMessage(), "Error", JOptionPane.ERROR_MESSAGE);            
        }
    }
    
    /**
     * On success the display refreshes here; the checkbox listener refreshes again afterwards.
     */
    private void tryRemoveTag(String tag)
    {
        if (!chatMessage.removeTag(tag))
        {
            JOptionPane.showMessageDialog(this, chatMessage.getSession().getGlobalLog().getErrorMessage(), "Error", JOptionPane.ERROR_MESSAGE);            
        }
        else
        {
            refreshTagDisplay();
        }
    }
    
    /**
     * When tagsActivated is set this returns "<html>Tags: …</html>", with the inner text
     * underlined while hovering; otherwise it returns the inner text alone, which is empty when
     * both are computed from the same tags, since both apply the same mine-or-shown-others test.
     */
    private String getTagText(boolean regenerate, boolean hover)
    {
        String tagString;
        if (tagsActivated)
        {
            tagString = "<html>";
            if (hover)
            {
                tagString += "<u>";
            }
            tagString += "Tags: ";
        }
        else
        {
            tagString = "";
        }
        
        tagString += getInnerTagText(regenerate);
            
        if (tagsActivated)
        {
            if (hover)
            {
                tagString += "</u>";
            }
            
            tagString += "</html>";
        }
        
        return tagString;
    }
    
    /**
     * Cached result of the last regeneration; returned unchanged when regenerate is false.
     */
    private String _innerTagText = "";
    
    /**
     * Lists the user's own tags comma-separated, then others' tags in parentheses. Examples: mine
     * [a,b] and others [c] give "a, b, (c)"; no tags of mine and others [c,d] give "(c, d)"; mine
     * [a] and no others give "a".
     */
    private String getInnerTagText(boolean regenerate)
    {
        if (regenerate)
        {
            ArrayList<TagInstance> msgTags = chatMessage.getTags();
            ArrayList<String> myTags = new ArrayList<String>();
            ArrayList<String> otherTags = new ArrayList<String>();
            if (msgTags != null)
            {
                String myUser = chatMessage.getSession().getGlobalLog().getTagUser();
                for (int i = 0; i < msgTags.size(); i++)
                {
                    TagInstance ti = msgTags.get(i);
                    
                    if (ti.getUser().equals(myUser))
                    {
                        myTags.add(ti.getTag());
                    }
                    else if (GlobalVis.isShowOthers())
                    {
                        otherTags.add(ti.getTag());
                    }
                }
            }
            
            String tagString = "";
            for (int i = 0; i < myTags.size() - 1; i++)
            {
                tagString += myTags.get(i);
                tagString += ", ";
            }
            if (myTags.size() > 0)
            {
                tagString += myTags.get(myTags.size() - 1);
            
                if (otherTags.size() > 0)
                {
                    tagString += ", ";
                }
            }
            
            if (otherTags.size() > 0)
            {
                tagString += "(";
            }
            for (int i = 0; i < otherTags.size() - 1; i++)
            {
                tagString += otherTags.get(i);
                tagString += ", ";
            }
            if (otherTags.size() > 0)
            {
                tagString += otherTags.get(otherTags.size() - 1);
                tagString += ")";
            }
            
            _innerTagText = tagString;
        }
        
        return _innerTagText;
    }
    
    /**
     * Stops at the first tag that qualifies; if no tag qualifies, the star is turned off.
     */
    private void configureStarButton()
    {
        ArrayList<TagInstance> msgTags = chatMessage.getTags();
        tagsActivated = false;
        if (msgTags != null)
        {
            String myUser = chatMessage.getSession().getGlobalLog().getTagUser();
            
            for (int i = 0; i < msgTags.size(); i++)
            {
                TagInstance ti = msgTags.get(i);
                
                if (ti.getUser().equals(myUser))
                {
                    tagsActivated = true;
                    break;
                }
                else if (GlobalVis.isShowOthers())
                {
                    tagsActivated = true;
                    break;
                }
            }
        }
        
        if (tagsActivated)
        {
            starButton.turnOn();
        }
        else
        {
            starButton.turnOff();
        }
    }


    
    public void refreshTagDisplay()
    {
        // Skip while the tag popup is open
        if (popupVisible)
        {
            return;
        }
        
        // The star button goes first because it sets tagsActivated, which the regenerated label
        // text depends on.
        configureStarButton();        
        regenerateTagLabel();
        
        repaint();
    }

    public boolean searchOrClear(Pattern searchPattern)
    {
        boolean matches = false;
        
        // Each call comes before "|| matches", so every label is searched and highlighted even
        // after an earlier match; the result is true if any label matched.
        matches = timeLabel.highlightSearchResults(searchPattern) || matches;
        matches = senderLabel.highlightSearchResults(searchPattern) || matches;
        matches = messageLabel.highlightSearchResults(searchPattern) || matches;
        matches = tagLabel.highlightSearchResults(searchPattern) || matches;
        
        return matches;
    }
    
    void clearSearch()
    {
        timeLabel.clearSearch();
        senderLabel.clearSearch();
        messageLabel.clearSearch();
        tagLabel.clearSearch();
    }
    
    
    class MessageTagCheckBoxListener implements ItemListener
    {
        String tag;
        
        public MessageTagCheckBoxListener(String tag)
        {
            this.tag = tag;
        }
        
        /**
         * Unchecking removes the tag and checking adds it; while the popup is open, the refresh
         * after each change is skipped until the popup closes.
         */
        public void itemStateChanged(ItemEvent e)
        {
            if (e.getStateChange() == ItemEvent.DESELECTED)
            {
                tryRemoveTag(tag);
                refreshTagDisplay();
            }
            else if (e.getStateChange() == ItemEvent.SELECTED)
            {
                tryAddTag(tag);
                refreshTagDisplay();
            }
        }
    }
}
