/*
 * Shows one session as a single GridBagLayout row: a year/day-of-year label, a short date, a
 * duration, then one cell per filter from the overview panel holding a horizontal bar and a
 * numeric label. The constructor builds every component once, then refreshValues fills the text,
 * sizes the bars and hides cells whose filter is not enabled; it can be called again to update the
 * row. Bars and labels sit in two lists in the same order as the overview's filter list, so that
 * list must keep its size and order for the widget's lifetime. Double-clicking the row asks the
 * overview to open the session.
 */
package evvinor.widgets;

import evvinor.data.Session;
import evvinor.data.filters.Filter;
import evvinor.data.filters.Range;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

public class SessionWidget extends JPanel {

  static final int pathWidth = 50;
  static final int dateWidth = 80;
  static final int durationWidth = 120;
  static final int filterWidth = 140;
  static final int elementHeight = 24;
  static DateTimeFormatter pathFormat = DateTimeFormat.forPattern("yy/D");
  static DateTimeFormatter dateFormat = DateTimeFormat.shortDate();
  static PeriodFormatter durationFormat = PeriodFormat.getDefault();
  private JLabel pathLabel;
  private JLabel dateLabel;
  private JLabel durationLabel;
  /**
   * Parallel to filterLabels and to overview.getFilters(): index i of each belongs to the same
   * filter.
   */
  private ArrayList<JPanel> filterBars = new ArrayList<>();
  private ArrayList<JLabel> filterLabels = new ArrayList<>();
  private OverviewPanel overview;
  private Session session;

  public SessionWidget(OverviewPanel overview, Session session) {
    this.overview = overview;
    this.session = session;
    initComponents();
  }

  private void initComponents() {
    ArrayList<Filter<Session, ? extends Number>> filters = overview.getFilters();
    setLayout(new GridBagLayout());
    setBackground(Color.white);

    int xOffset = 0;
    this.pathLabel = new JLabel(pathFormat.print(session.getStartTime()));
    this.pathLabel.setPreferredSize(new Dimension(pathWidth, elementHeight));
    this.pathLabel.setHorizontalAlignment(JLabel.CENTER);
    this.pathLabel.setVerticalAlignment(JLabel.CENTER);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = xOffset++;
    this.add(this.pathLabel, constraints);

    this.dateLabel = new JLabel(dateFormat.print(session.getStartTime()));
    this.dateLabel.setPreferredSize(new Dimension(dateWidth, elementHeight));
    this.dateLabel.setHorizontalAlignment(JLabel.CENTER);
    this.dateLabel.setVerticalAlignment(JLabel.CENTER);
    constraints = new GridBagConstraints();
    constraints.gridx = xOffset++;
    this.add(this.dateLabel, constraints);

    // This period text is only a first value; refreshValues, called at the end of construction,
    // replaces it with a decimal hour count.
    this.durationLabel = new JLabel(durationFormat.print(session.getDuration().toPeriod()));
    this.durationLabel.setPreferredSize(new Dimension(durationWidth, elementHeight));
    this.durationLabel.setHorizontalAlignment(JLabel.CENTER);
    this.durationLabel.setVerticalAlignment(JLabel.CENTER);
    constraints = new GridBagConstraints();
    constraints.gridx = xOffset++;
    this.add(this.durationLabel, constraints);

    for (int i = 0; i < filters.size(); i++) {
      JPanel filterPanel = new JPanel();
      // The low alpha keeps the bar translucent where it overlaps the value label in the same grid
      // cell, so the text stays readable.
      Color barColor = new Color(100, 50, 50, 50);
      filterPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, barColor));
      filterPanel.setBackground(barColor);
      constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.WEST;
      constraints.fill = GridBagConstraints.VERTICAL;
      // Bar and label share this gridx, so they stack in one cell; the WEST anchor makes the bar
      // grow from the left edge under the text.
      constraints.gridx = xOffset;
      constraints.gridy = 0;
      constraints.insets = new Insets(2, 2, 2, 2);
      this.add(filterPanel, constraints);
      this.filterBars.add(filterPanel);

      JLabel filterLabel = new JLabel();
      filterLabel.setPreferredSize(new Dimension(filterWidth, elementHeight));
      constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.BOTH;
      constraints.gridx = xOffset;
      constraints.gridy = 0;
      constraints.insets = new Insets(2, 4, 2, 2);
      this.add(filterLabel, constraints);
      filterLabels.add(filterLabel);
      // Forward clicks on the value label to the widget itself
      filterLabel.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          processMouseEvent(e);
        }
      });


      Filter<Session, ? extends Number> filter = filters.get(i);
      filterLabel.setToolTipText(filter.getName());

      xOffset++;
    }

    this.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        // Only a double-click opens the session; single clicks do nothing here.
        if (e.getClickCount() == 2) {
          overview.openSession(session);
        }
      }
    });

    this.refreshValues();
  }

  public void refreshValues() {
    NumberFormat doubleFormat = DecimalFormat.getNumberInstance();

    this.pathLabel.setText(pathFormat.print(session.getStartTime()));
    this.dateLabel.setText(dateFormat.print(session.getStartTime()));
    // Converts milliseconds to hours, e.g. 5,400,000 ms / 3,600,000 gives 1.5, shown in the
    // default locale's number format as "1.5 hours".
    double hours = session.getDuration().getMillis() / (60 * 60 * 1000.0);
    this.durationLabel.setText(doubleFormat.format(hours) + " hours");

    ArrayList<Filter<Session, ? extends Number>> filters = this.overview.getFilters();
    ArrayList<Filter<Session, ? extends Number>> enabledFilters = this.overview.getEnabledFilters();
    // Relies on filterBars and filterLabels holding one entry per filter in this list, in the same
    // order as at construction.
    for (int i = 0; i < filters.size(); i++) {
      Filter<Session, ? extends Number> filter = filters.get(i);
      JPanel filterPanel = filterBars.get(i);
      JLabel filterLabel = filterLabels.get(i);

      if (enabledFilters.contains(filter)) {
        Number value = filter.filter(this.session);
        double dvalue = value.doubleValue();
        Range<? extends Number> range = filter.getRange();
        double maximum = range.getMaximum().doubleValue();
        double minimum = range.getMinimum().doubleValue();
        // A NaN bound is replaced by a default, and an empty range is widened by one, so the
        // division below never divides by zero or NaN.
        if (Double.isNaN(maximum)) {
          maximum = 1;
        }
        if (Double.isNaN(minimum)) {
          minimum = 0;
        }
        if (maximum == minimum) {
          maximum = maximum + 1;
        }
        // Scales the value linearly into the range, e.g. minimum 10, maximum 20 and value 15 give
        // 0.5, then a 70-pixel bar out of 140.
        double percent = (dvalue - minimum) / (maximum - minimum);
        int barWidth = (int) Math.round(percent * filterWidth);
        // Keeps the bar at least one pixel wide, so a value at or below the minimum still shows a
        // sliver.
        barWidth = Math.max(1, barWidth);
        filterPanel.setPreferredSize(new Dimension(barWidth, elementHeight));
        filterLabel.setText(doubleFormat.format(dvalue));

        filterLabel.setVisible(true);
        filterPanel.setVisible(true);
      } else {
        filterLabel.setVisible(false);
        filterPanel.setVisible(false);
      }
    }
  }
}
