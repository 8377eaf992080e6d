package evvinor.widgets;

import evvinor.data.ChatMessage;
import evvinor.data.MessageType;
import evvinor.data.Person;
import evvinor.data.Session;
import evvinor.gui.EvviNor;
import evvinor.gui.GlobalVis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

import selroto.TagInstance;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Vertical overview of the whole session. Tag counts take the left 20%, message counts the middle,
 * and presence bars the right 40%. The visible scroll range, the selection and search hits are
 * shaded behind them. Time runs top to bottom, scaled so the session duration fills the panel
 * height.
 */
public class SessionVisualizer extends JPanel implements ListSelectionListener,
    AdjustmentListener {
  private Session session;
  private SelectionInputListener selectionInputListener;
  private JScrollPane scrollPane;
  private EvviNor.SearchManager searchManager;

  public SessionVisualizer() {
    addMouseListener(getSelectionInputListener());
    addMouseMotionListener(getSelectionInputListener());
    addKeyListener(getSelectionInputListener());

    setBackground(new Color(255, 255, 224));
  }

  /**
   * Returns a window-local index, or -1 without a session; callers add getFirstVisibleIndex to get
   * a global one. The y position is clamped to 0..height-1 and read as a fraction of the duration:
   * y 250 in a 500 px panel maps to half the session.
   */
  private int getMessageIndex(Point clickPoint) {
    //note: clicks outside of the panel can in theory happen and are undefined so we clamp
    if (session != null) {
      int totalHeight = getHeight();
      int pos = clickPoint.y;
      pos = Math.min(totalHeight - 1, Math.max(0, pos));
      double percentHeight = ((double) pos) / totalHeight;
      double clickTimeSeconds = percentHeight * getSessionDurationSeconds();

      return session.getWindow().indexOfTimeAt(clickTimeSeconds);
    }

    return -1;
  }

  public Session getSession() {
    return session;
  }

  /**
   * The session must not be null. Both bin lists are rebuilt before the repaint because painting
   * reads them. An earlier session no longer sends its events here.
   */
  public void setSession(Session session) {
    if (this.session != null) {
      this.session.removeSelectionListener(this);
    }
    this.session = session;
    session.addSelectionListener(this);
    computeMessageFrequencies();
    updateTags();
    repaint();
  }

  int maxTagsPerBin = 0;
  ArrayList<Integer> tagCounts = new ArrayList<>();

  public void updateTags() {
    tagCounts.clear();

    double sessionDurationSeconds = getSessionDurationSeconds();
    // Bins are binWidthSeconds wide and the last one may be partial: a 1000 s session gives
    // ceil(3.33) = 4 bins.
    int numBins = (int) Math.ceil(sessionDurationSeconds / binWidthSeconds);

    //reset max to 1 as a prophylactic against divide by zero errors
    maxTagsPerBin = 1;

    int totalMessages = session.getWindow().getMessageCount();
    DateTime startTime = session.getWindow().getStartTime();

    // This is a single pass in stored order. The scan for a bin stops at the first message outside
    // it, so the counts are only right if messages are sorted by time.
    int indexOfUnusedMessage = 0;
    for (int i = 0; i < numBins; ++i) {
      double binLeft = i * binWidthSeconds;
      double binRight = (i + 1) * binWidthSeconds;

      int tagCount = 0;

      for (int j = indexOfUnusedMessage; j < totalMessages; ++j) {
        ChatMessage message = session.getWindow().getMessage(j);
        Interval fromStart = new Interval(startTime, message.getTime());
        double timeFromStartSeconds = fromStart.toDurationMillis() * 0.001;

        if (timeFromStartSeconds >= binLeft && timeFromStartSeconds < binRight) {
          ArrayList<TagInstance> tags = message.getTags();
          if (tags != null) {
            int myTags = 0;
            int otherTags = 0;

            String myUser = message.getSession().getGlobalLog().getTagUser();

            for(int t=0; t<tags.size(); ++t)
            {
              TagInstance ti = tags.get(t);

              // Tags by the log's tag user always count. Other users' tags count only while
              // showing others is on, so the counts must be rebuilt when that setting changes.
              if( ti.getUser().equals(myUser))
              {
                //always show my tags
                ++myTags;
              }
              else if (GlobalVis.isShowOthers())
              {
                //show other tags based on setting
                ++otherTags;
              }
            }

            tagCount += myTags + otherTags;
          }
        } else {
          break;
        }

        ++indexOfUnusedMessage;
      }

      tagCounts.add(tagCount);

      if (tagCount > maxTagsPerBin) {
        maxTagsPerBin = tagCount;
      }
    }
  }

  private SelectionInputListener getSelectionInputListener() {
    if (selectionInputListener == null) {
      selectionInputListener = new SelectionInputListener();
    }

    return selectionInputListener;
  }

  /**
   * 300 s per bin. Both count lists and both polygons depend on it, so a change needs
   * computeMessageFrequencies and updateTags to run again.
   */
  double binWidthSeconds = 5 * 60;
  int maxMessagesPerBin = 0;
  ArrayList<Integer> messageCounts = new ArrayList<>();

  public void computeMessageFrequencies() {
    messageCounts.clear();

    double sessionDurationSeconds = getSessionDurationSeconds();
    int numBins = (int) Math.ceil(sessionDurationSeconds / binWidthSeconds);

    // Starting at 1 keeps the polygon's count/max division finite even when every bin is empty.
    maxMessagesPerBin = 1;

    int totalMessages = session.getWindow().getMessageCount();
    DateTime startTime = session.getWindow().getStartTime();

    int indexOfUnusedMessage = 0;
    for (int i = 0; i < numBins; ++i) {
      double binLeft = i * binWidthSeconds;
      double binRight = (i + 1) * binWidthSeconds;

      int messageCount = 0;

      for (int j = indexOfUnusedMessage; j < totalMessages; ++j) {
        ChatMessage message = session.getWindow().getMessage(j);
        Interval fromStart = new Interval(startTime, message.getTime());
        double timeFromStartSeconds = fromStart.toDurationMillis() * 0.001;

        if (timeFromStartSeconds >= binLeft && timeFromStartSeconds < binRight) {
          ++messageCount;
        } else {
          break;
        }

        ++indexOfUnusedMessage;
      }

      messageCounts.add(messageCount);

      if (messageCount > maxMessagesPerBin) {
        maxMessagesPerBin = messageCount;
      }
    }
  }

  /**
   * The outline starts at the top-left corner, adds one point at the vertical middle of each bin,
   * and closes at the bottom-left. x is count/max scaled by 0.9: with a max of 20, a bin of 10
   * reaches 0.45 of the width. Returns null when there are no bins; the caller checks for this.
   */
  private Polygon getMessageFrequencyPoly(Rectangle bounds) {
    if (messageCounts.size() > 0) {
      double sessionDurationSeconds = getSessionDurationSeconds();

      Polygon result = new Polygon();

      result.addPoint(bounds.x, bounds.y);

      //multiply the percentage width of each bar by the height of the region to get height in pixels
      double heightPercentage = binWidthSeconds / sessionDurationSeconds;
      double binHeight = heightPercentage * bounds.height;

      for (int i = 0; i < messageCounts.size(); ++i) {
        //the vertical position the bin falls is just the multiple of the separation between bins
        double binStartSeconds = i * binWidthSeconds;
        int messageCount = messageCounts.get(i);

        //get percentages for each direction, we multiply height by the height of the region
        //we scale by .9 so the most popular bin doesn't just extend off the right of panel
        double startTimePercentage = binStartSeconds / sessionDurationSeconds;
        double countPercentage = (messageCount / (double) maxMessagesPerBin) * .9;

        double top = startTimePercentage * bounds.height;
        double countWidth = countPercentage * bounds.width;
        double x = bounds.x + countWidth;
        double y = top + (binHeight * 0.5);

        int drawX = (int) Math.round(x);
        int drawY = (int) Math.round(y);

        result.addPoint(drawX, drawY);
      }

      result.addPoint(bounds.x, bounds.y + bounds.height);

      return result;
    }

    return null;
  }

  /**
   * Mirror of the message polygon, hanging off the right edge. Both right corners are added first
   * and the bins last to first, so the outline runs up from the bottom without crossing itself.
   */
  private Polygon getTagFrequencyPoly(Rectangle bounds) {
    if (tagCounts.size() > 0) {
      double sessionDurationSeconds = getSessionDurationSeconds();

      Polygon result = new Polygon();

      result.addPoint(bounds.x + bounds.width, bounds.y);
      result.addPoint(bounds.x + bounds.width, bounds.y + bounds.height);

      //multiply the percentage width of each bar by the height of the region to get height in pixels
      double heightPercentage = binWidthSeconds / sessionDurationSeconds;
      double binHeight = heightPercentage * bounds.height;

      for (int i = tagCounts.size() - 1; i >= 0; --i) {
        //the vertical position the bin falls is just the multiple of the separation between bins
        double binStartSeconds = i * binWidthSeconds;
        int tagCount = tagCounts.get(i);

        //get percentages for each direction, we multiply height by the height of the region
        //we scale by .9 so the most popular bin doesn't just extend off the left of the region
        double startTimePercentage = binStartSeconds / sessionDurationSeconds;
        double countPercentage = (tagCount / (double) maxTagsPerBin) * .9;

        double top = startTimePercentage * bounds.height;
        double countWidth = countPercentage * bounds.width;
        double x = bounds.x + bounds.width - countWidth;
        double y = top + (binHeight * 0.5);

        int drawX = (int) Math.round(x);
        int drawY = (int) Math.round(y);

        result.addPoint(drawX, drawY);
      }

      return result;
    }

    return null;
  }

  /**
   * Shades the time span shown in the message scroll pane. It finds the widgets under x 5 at the
   * scroll top and bottom. The fraction of each widget's height above the edge is applied to its
   * message's duration: a widget at y 100, 40 px high, with the top at 110, gives a quarter of its
   * duration after its time.
   */
  private void paintView(Graphics2D g) {
    if (scrollPane != null) {
      JScrollBar scrollBar = scrollPane.getVerticalScrollBar();

      double sessionDurationSeconds = getSessionDurationSeconds();
      DateTime sessionStartTime = session.getWindow().getStartTime();

      int top = scrollBar.getValue();
      int bottom = top + scrollBar.getVisibleAmount();

      MessagePanel messagePanel = (MessagePanel) scrollPane.getViewport().getView();

      Component widget = messagePanel.getComponentAt(5, top);

      if (widget instanceof ChatMessageWidget) {
        ChatMessageWidget topWidget = (ChatMessageWidget) widget;

        if (topWidget != null) {
          ChatMessageWidget bottomWidget = (ChatMessageWidget) messagePanel.getComponentAt(5, bottom);

          //if we get a gap between messages that's past the last message we will come out with percentages greater than 1 which is undesired
          double topPercent = (top - topWidget.getY()) / (double) topWidget.getHeight();
          Duration topDuration = topWidget.getChatMessage().getDuration();
          long topOffsetMillis = Math.round(topPercent * topDuration.getMillis());
          DateTime viewTopTime = topWidget.getChatMessage().getTime().plus(topOffsetMillis);

          // Past the last message no widget lies under the bottom edge, so the top widget is
          // reused, and the fraction can then exceed 1.
          if (bottomWidget == null) {
            //top widget is bottom widget in the case that the two messages don't mortise and we reach the end of the last message
            bottomWidget = topWidget;
          }
          double bottomPercent = (bottom - bottomWidget.getY()) / (double) bottomWidget.getHeight();
          Duration bottomDuration = bottomWidget.getChatMessage().getDuration();
          long bottomOffsetMillis = Math.round(bottomPercent * bottomDuration.getMillis());
          DateTime viewBottomTime = bottomWidget.getChatMessage().getTime().plus(bottomOffsetMillis);

          Interval interval = new Interval(viewTopTime, viewBottomTime);
          double durationSeconds = interval.toDurationMillis() * 0.001;

          Interval fromStart = new Interval(sessionStartTime, viewTopTime);
          double timeFromStartSeconds = fromStart.toDurationMillis() * 0.001;

          double startTimePercentage = timeFromStartSeconds / sessionDurationSeconds;
          double durationPercentage = durationSeconds / sessionDurationSeconds;

          Rectangle bounds = getBounds();

          //get height and offset in pixels
          double height = durationPercentage * bounds.height;
          double topPx = startTimePercentage * bounds.height;

          int drawTop = (int) Math.round(topPx);
          // At least 1 px, so a very short visible span still shows.
          int drawHeight = (int) Math.max(1, Math.ceil(height));

          Color overlay = new Color(0.7f, 0.9f, 0.0f);
          g.setColor(overlay);
          g.fillRect(0, drawTop, bounds.width, drawHeight);
        }
      }
    }
  }

  private void paintMessageRegion(Graphics2D g, Color overlay, ChatMessage firstMessage, ChatMessage secondMessage) {
    paintMessageRegion(g, overlay, firstMessage, secondMessage, true);
  }

  /**
   * With extendedRegion, the region runs to the time of the message after the second one, so the
   * last message's own span is included. With no following message, it stops at the second
   * message's time. Without extendedRegion the duration is zero and only the 2 px minimum is
   * drawn.
   */
  private void paintMessageRegion(Graphics2D g, Color overlay, ChatMessage firstMessage, ChatMessage secondMessage, boolean extendedRegion) {
    double sessionDurationSeconds = getSessionDurationSeconds();
    DateTime sessionStartTime = session.getWindow().getStartTime();

    DateTime startTime = firstMessage.getTime();

    DateTime stopTime = startTime;

    if(extendedRegion) {
      if (secondMessage == firstMessage && firstMessage.getNextMessage() != null) {
        ChatMessage nextMessage = firstMessage.getNextMessage();
        stopTime = nextMessage.getTime();
      } else if (secondMessage.getNextMessage() != null) {
        ChatMessage nextMessage = secondMessage.getNextMessage();
        stopTime = nextMessage.getTime();
      } else {
        // use times as they are
        stopTime = secondMessage.getTime();
      }
    }

    Interval interval = new Interval(startTime, stopTime);
    double durationSeconds = interval.toDurationMillis() * 0.001;

    Interval fromStart = new Interval(sessionStartTime, startTime);
    double timeFromStartSeconds = fromStart.toDurationMillis() * 0.001;

    double startTimePercentage = timeFromStartSeconds / sessionDurationSeconds;
    double durationPercentage = durationSeconds / sessionDurationSeconds;

    Rectangle bounds = getBounds();

    //get height and offset in pixels
    double height = durationPercentage * bounds.height;
    double top = startTimePercentage * bounds.height;

    //ensure that even a short region gets a basic level of visibility
    int drawTop = (int) Math.round(top);
    int drawHeight = (int) Math.max(2, Math.ceil(height));

    g.setColor(overlay);
    g.fillRect(0, drawTop, bounds.width, drawHeight);
  }



  private void paintSearchResults(Graphics2D g)
  {
    if(searchManager!=null) {
      ArrayList<ChatMessage> searchResults = searchManager.getSearchResults();
      if(searchResults!=null) {

        for (int i = 0; i < searchResults.size(); ++i) {
          ChatMessage msg = searchResults.get(i);
          // Each hit in the window is drawn as a non-extended region, so it shows as a 2 px band
          // at the message's time.
          if (session.getWindow().isVisible(msg)) {
            paintMessageRegion(g, new Color(1.0f, 0.75f, 0.0f), msg, msg, false);
          }
        }
      }
    }
  }

  private void paintSelection(Graphics2D g)
  {
    //paint selection
    int selectionStart = -1;
    int selectionStop = -1;
    if(session!=null) {
      selectionStart = session.getSelectionModel().getMinSelectionIndex();
      selectionStop = session.getSelectionModel().getMaxSelectionIndex();
    }

    if(selectionStart!=-1 && selectionStop!=-1)
    {
      // Selection indices are global. Subtracting the first visible index turns them into
      // window-local ones for getMessage, kept to the window, so only the part of the selection
      // inside the window is painted.
      int mod = session.getWindow().getFirstVisibleIndex();
      int first = Math.max(0, selectionStart - mod);
      int second = Math.min(session.getWindow().getMessageCount() - 1, selectionStop - mod);

      if (first <= second) {
        ChatMessage firstMessage = session.getWindow().getMessage(first);
        ChatMessage secondMessage = session.getWindow().getMessage(second);

        paintMessageRegion(g, new Color(0.0f, 0.0f, 1.0f, 0.3f), firstMessage, secondMessage);
      }
    }
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);

    if (session != null) {
      Graphics2D g = (Graphics2D) graphics;

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);

      Rectangle bounds = getBounds();

      // Order matters: the shaded regions go first so the bars and polygons are drawn over them.
      // The opaque view band goes under the search hits so that hits in view still show.
      paintView(g);
      paintSearchResults(g);
      paintSelection(g);

      double presenceLeft = bounds.x + (bounds.width * 0.6);
      double presenceRight = bounds.x + bounds.width;
      double presenceWidth = presenceRight - presenceLeft;

      Rectangle presenceBounds = new Rectangle(
          (int) Math.round(presenceLeft), bounds.y,
          (int) Math.round(presenceWidth), bounds.height
      );

      paintPresenceBars(g, presenceBounds);

      //move left a bit and make the messaging region slightly smaller
      double frequencyLeft = bounds.x + (bounds.width * 0.2) + 1;
      double frequencyRight = bounds.x + (bounds.width * 0.6);
      double frequencyWidth = frequencyRight - frequencyLeft;

      Rectangle frequencyBounds = new Rectangle(
          (int) Math.round(frequencyLeft), bounds.y,
          (int) Math.round(frequencyWidth), bounds.height
      );

      Polygon frequencyPoly = getMessageFrequencyPoly(frequencyBounds);

      if (frequencyPoly != null) {
        g.setColor(new Color(50, 150, 50));
        g.setStroke(new BasicStroke(0f));
        g.fillPolygon(frequencyPoly);
      }

      //the tag region takes the leftmost part of the panel
      double tagLeft = bounds.x + (bounds.width * 0.0);
      double tagRight = bounds.x + (bounds.width * 0.2);
      double tagWidth = tagRight - tagLeft;

      Rectangle tagBounds = new Rectangle(
          (int) Math.round(tagLeft), bounds.y,
          (int) Math.round(tagWidth), bounds.height
      );

      Polygon tagPoly = getTagFrequencyPoly(tagBounds);

      if (tagPoly != null) {
        g.setColor(new Color(150, 50, 50));
        g.setStroke(new BasicStroke(0f));
        g.fillPolygon(tagPoly);
      }

      g.setColor(Color.black);
      g.setStroke(new BasicStroke(1f));
      g.drawLine((int) Math.round(frequencyLeft) - 1, bounds.y, (int) Math.round(frequencyLeft) - 1,
          bounds.y + bounds.height);
    }
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    repaint();
  }

  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) {
    repaint();
  }

  private double getSessionDurationSeconds() {
    return session.getWindow().getDuration().getMillis() * 0.001;
  }

  private Polygon getTrapezoid(int topLine_x1, int topLine_y1, int topLine_x2,
                               int topLine_y2, int bottomCoordinate) {
    Polygon trap = new Polygon();

    trap.addPoint(topLine_x1, topLine_y1);
    trap.addPoint(topLine_x2, topLine_y2);

    trap.addPoint(topLine_x2, bottomCoordinate);
    trap.addPoint(topLine_x1, bottomCoordinate);

    return trap;
  }

  public void setScrollPane(JScrollPane scrollPane) {
    this.scrollPane = scrollPane;
  }

  /**
   * Each signed-in person gets a column, filled in from the right edge, that is width /
   * simultaneous participants wide. With 200 px and 4 people, columns are 50 px and person 0 sits
   * at 150 to 200 from the left of bounds. A bar's height covers the time until the next message;
   * the last message has none and gets the 1 px minimum.
   */
  private void paintPresenceBars(Graphics2D g, Rectangle bounds) {
    double sessionDurationSeconds = getSessionDurationSeconds();

    double personWidth = (bounds.width * 1.0) / session.getSimultaneousParticipants();
    int drawPersonWidth = (int) Math.round(personWidth);
    //for every message, draw a series of bars
    int totalMessages = session.getWindow().getMessageCount();

    DateTime sessionStartTime = session.getWindow().getStartTime();

    for (int i = 0; i < totalMessages; ++i) {
      ChatMessage message = session.getWindow().getMessage(i);
      ArrayList<Person> signedIn = message.getPeopleSignedIn();

      Person sender = message.getSender();

      double durationSeconds = 0;

      if (message.getNextMessage() != null) {
        ChatMessage nextMessage = message.getNextMessage();
        Interval interval = new Interval(message.getTime(), nextMessage.getTime());
        durationSeconds = interval.toDurationMillis() * 0.001;
      }

      Interval fromStart = new Interval(sessionStartTime, message.getTime());
      double timeFromStartSeconds = fromStart.toDurationMillis() * 0.001;

      double startTimePercentage = timeFromStartSeconds / sessionDurationSeconds;
      double durationPercentage = durationSeconds / sessionDurationSeconds;
      //bars are at least 1 px high
      double height = durationPercentage * bounds.height;
      double top = startTimePercentage * bounds.height;

      int drawTop = (int) Math.round(top);
      int drawHeight = (int) Math.max(1, Math.ceil(height));

      for (int j = 0; j < signedIn.size(); ++j) {
        Person currPerson = signedIn.get(j);
        Color pColor = currPerson.getColor();

        //roundoff makes me sad inside so just ceiling run
        int drawLeft = (int) Math.ceil(bounds.x + bounds.width - (personWidth * (j + 1)));
        g.setColor(pColor);
        int personHeight = drawHeight;
        // The sender of a LostBuddy message gets only a 1 px mark instead of a bar for the
        // following span.
        if (currPerson == sender && message.getMessageType() == MessageType.LostBuddy) {

          //for the sending person of the lost buddy, we show one pixel
          personHeight = 1;
        }
        g.fillRect(drawLeft, drawTop, drawPersonWidth, personHeight);
      }
    }
  }

  public void setSearchManager(EvviNor.SearchManager searchManager)
  {
    this.searchManager = searchManager;
  }

  private class SelectionInputListener extends MouseInputAdapter implements KeyListener {
    SelectionStateManager state = new SelectionStateManager();

    @Override
    public void mousePressed(MouseEvent e) {
      if (getSession() == null) {
        return;
      }
      //get the index where we started dragging from
      //hit tests are relative to the viewable area or we would just use absolute screen position
      int index = getMessageIndex(e.getPoint()) + getSession().getWindow().getFirstVisibleIndex();
      state.mousePressed(index, e);
      state.updateModel(getSession().getSelectionModel());

      //steal focus so we can do keyboard input
      SessionVisualizer.this.requestFocusInWindow();

      // After a press, the message list scrolls so the lowest selected message is visible. The
      // count check skips indices beyond the loaded widgets.
      if(scrollPane!=null) {
        MessagePanel messages = (MessagePanel) scrollPane.getViewport().getView();

        int selectionToView = getSession().getSelectionModel().getMinSelectionIndex();

        if (selectionToView != -1) {
          //translate index from global to local
          selectionToView = selectionToView - getSession().getWindow().getFirstVisibleIndex();

          if (selectionToView < messages.getComponentCount()) {
            ChatMessageWidget widget = (ChatMessageWidget) messages.getComponent(selectionToView);
            Rectangle msgBounds = widget.getBounds();
            if (msgBounds != null) {
              messages.scrollRectToVisible(msgBounds);
            }
          }
        }
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      if (getSession() == null) {
        return;
      }
      //get the index where we ended
      //hit tests are relative to the viewable area or we would just use absolute screen position
      int index = getMessageIndex(e.getPoint()) + getSession().getWindow().getFirstVisibleIndex();
      state.mouseReleased(index, e);
      state.updateModel(getSession().getSelectionModel());
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      if (getSession() == null) {
        return;
      }
      //get the index where we are dragging to
      //hit tests are relative to the viewable area or we would just use absolute screen position
      int index = getMessageIndex(e.getPoint()) + getSession().getWindow().getFirstVisibleIndex();
      // Dragging reuses mouseEntered, which only extends the range while a press is active.
      state.mouseEntered(index, e);
      state.updateModel(getSession().getSelectionModel());
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
      if (getSession() == null) {
        return;
      }
      // Handled on key press because arrow and page keys produce no keyTyped events. Their key
      // code is set only on pressed and released events.
      state.keyTyped(e);
      state.updateModel(getSession().getSelectionModel());
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }
  }
}
