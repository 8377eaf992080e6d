/*
 * A fixed mock-up of a single message row, built with a GridBagLayout and using sample text only.
 * The time label sits in column 0. Coloured cells fill columns 1 to 4. The message strip fills
 * column 5 of row 0 and stretches across the remaining width. Below it, a timespan panel in column
 * 5 of row 1 takes the leftover space in both directions. The constructor only builds the
 * components, and nothing updates them afterwards.
 */
package evvinor.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MessageVisDemo extends JPanel {

    /**
     * Creates new form MessageVisDemo
     */
    public MessageVisDemo() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Components are created first and then configured. Their grid positions come from gridx
        // and gridy, not from the order in which they are added.
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        timeLabel = new JLabel();
        timespanPanel = new JPanel();
        jLabel8 = new JLabel();
        messagePanel = new JPanel();
        messageLabel = new JLabel();

        // The white background also colours the thin matte lines around jPanel2.
        setBackground(new Color(255, 255, 255));
        setMinimumSize(new Dimension(300, 40));
        setLayout(new GridBagLayout());

        jPanel1.setBackground(new Color(153, 51, 255));
        jPanel1.setToolTipText("foo");
        jPanel1.setPreferredSize(new Dimension(40, 40));
        // A vertical gap of 16 centres the 8 px jPanel2 in the 40 px cell: 16 + 8 + 16 = 40.
        jPanel1.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 16));

        jPanel2.setBackground(new Color(255, 153, 153));
        // A 1 px white line at the top and bottom leaves 6 px of colour, which matches the 6 px
        // vertical gap below.
        jPanel2.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, new Color(255, 255, 255)));
        jPanel2.setPreferredSize(new Dimension(40, 8));

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The layout holds only flexible gaps (40 wide, 6 tall, growing without limit), so the
        // panel is an empty block of colour.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 40, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 6, Short.MAX_VALUE)
        );

        jPanel1.add(jPanel2);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        // REMAINDER makes the cell span every row, and weighty 1.0 gives it a share of the extra
        // height, so the column runs the full height of the row block.
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        add(jPanel1, gridBagConstraints);

        jLabel3.setBackground(new Color(204, 255, 204));
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setToolTipText("user1"); 
        jLabel3.setOpaque(true);
        jLabel3.setPreferredSize(new Dimension(40, 40));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        // BOTH stretches the label over its whole cell instead of keeping it at 40x40.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        add(jLabel3, gridBagConstraints);

        jLabel4.setBackground(new Color(255, 255, 204));
        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel4.setToolTipText("user1"); 
        jLabel4.setOpaque(true);
        jLabel4.setPreferredSize(new Dimension(40, 40));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        add(jLabel4, gridBagConstraints);

        jLabel5.setBackground(new Color(255, 153, 153));
        jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel5.setToolTipText("user1"); 
        jLabel5.setOpaque(true);
        // With no fill, this 10x6 label keeps its own size and sits centred in column 4.
        jLabel5.setPreferredSize(new Dimension(10, 6));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        add(jLabel5, gridBagConstraints);

        timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        timeLabel.setText("7:08:23pm 10/16/2011");
        timeLabel.setToolTipText("");
        timeLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        timeLabel.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Insets of 10 px on the left and right keep the time text apart from the coloured cells.
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        add(timeLabel, gridBagConstraints);

        timespanPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // A preferred size of 0x0 keeps this panel from forcing the row wider or taller. It gets
        // its size only from its weights.
        timespanPanel.setPreferredSize(new Dimension(0, 0));

        jLabel8.setText("jLabel8");

        GroupLayout timespanPanelLayout = new GroupLayout(timespanPanel);
        timespanPanel.setLayout(timespanPanelLayout);
        // Equal flexible gaps on each side (231 across, 152 down) keep jLabel8 centred as the
        // panel grows.
        timespanPanelLayout.setHorizontalGroup(
            timespanPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 496, Short.MAX_VALUE)
            .addGroup(timespanPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(timespanPanelLayout.createSequentialGroup()
                    .addGap(0, 231, Short.MAX_VALUE)
                    .addComponent(jLabel8)
                    .addGap(0, 231, Short.MAX_VALUE)))
        );
        timespanPanelLayout.setVerticalGroup(
            timespanPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 318, Short.MAX_VALUE)
            .addGroup(timespanPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(timespanPanelLayout.createSequentialGroup()
                    .addGap(0, 152, Short.MAX_VALUE)
                    .addComponent(jLabel8)
                    .addGap(0, 152, Short.MAX_VALUE)))
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 1;
        // REMAINDER in both directions makes this the last cell of its row and column. Weights of
        // 1.0 give it all the extra space.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(timespanPanel, gridBagConstraints);

        // LINE_AXIS with an unbounded maximum size lets the label stretch to the panel's full
        // width.
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.LINE_AXIS));

        messageLabel.setBackground(new Color(102, 255, 102));
        messageLabel.setText("Hello folks this is a message");
        messageLabel.setToolTipText("");
        messageLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        messageLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // A height of 38 plus the 1 px insets above and below comes to 40, the same as the
        // coloured cells.
        messageLabel.setMinimumSize(new Dimension(40, 38));
        messageLabel.setOpaque(true);
        messageLabel.setPreferredSize(new Dimension(40, 38));
        messagePanel.add(messageLabel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // Only horizontal fill, so the strip stays 40 px tall while it takes the row's extra
        // width.
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(1, 0, 1, 0);
        add(messagePanel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration//GEN-BEGIN:variables
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel8;
    /**
     * Holds jPanel2 centred inside it.
     */
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JLabel messageLabel;
    private JPanel messagePanel;
    private JLabel timeLabel;
    private JPanel timespanPanel;
    // End of variables declaration//GEN-END:variables
}
