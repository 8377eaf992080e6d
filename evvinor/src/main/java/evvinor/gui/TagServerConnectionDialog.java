/*
 * Collects a tag server URL and a username in a form whose constructor builds the components,
 * packs them and centres the window on its parent. A caller seeds the two fields with setServer
 * and setUser, shows the dialog, and after it has closed reads getResponse, getServer and getUser.
 * Each button handler sets the response flag and then disposes the window, so the flag is only
 * meaningful once showing has ended. When built as modal, setVisible(true) returns only after that
 * dispose, and the text fields still hold what was typed.
 */
package evvinor.gui;

/**
 * Asks for the URL of a tag server and the username to tag with. getResponse tells whether the
 * user pressed OK; Cancel and closing the dialog both leave it false.
 */
public class TagServerConnectionDialog extends javax.swing.JDialog {

    /**
     * Starts false and is written only by the two button handlers, so closing from the title bar
     * keeps whatever value it already had.
     */
    private boolean response = false;

    /** Creates new form TagServerConnectionDialog */
    public TagServerConnectionDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Must follow initComponents, because centring uses the window size that pack sets there.
        setLocationRelativeTo(parent);
    }

    public String getServer() {
        return serverField.getText();
    }

    /**
     * A null server shows an empty field.
     */
    public void setServer(String server) {
        serverField.setText(server);
    }

    public String getUser() {
        return userField.getText();
    }

    public void setUser(String user) {
        userField.setText(user);
    }

    public boolean getResponse() {
        return response;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        serverLabel = new javax.swing.JLabel();
        serverField = new javax.swing.JTextField();
        userLabel = new javax.swing.JLabel();
        userField = new javax.swing.JTextField();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // The title-bar close only disposes the window and runs neither button handler.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Connect to a tag server");

        serverLabel.setLabelFor(serverField);
        serverLabel.setText("Tag server URL");

        serverField.setColumns(30);

        userLabel.setLabelFor(userField);
        userLabel.setText("Username");

        userField.setColumns(30);

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Automatic gaps space the components and the container edges without fixed pixel values.
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Horizontally, the labels and the fields form two columns side by side, and the OK/Cancel
        // row is aligned to the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(serverLabel)
                    .addComponent(userLabel))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(serverField)
                    .addComponent(userField)))
            .addGroup(layout.createSequentialGroup()
                .addComponent(okButton)
                .addComponent(cancelButton))
        );
        // Gives OK and Cancel the same width, that of the wider of the two.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});
        // Vertically there are three rows, each baseline-aligned; each field is held at its
        // preferred height so it never stretches.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(serverLabel)
                .addComponent(serverField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(userLabel)
                .addComponent(userField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(okButton)
                .addComponent(cancelButton))
        );

        // Sizes the dialog to its preferred layout, with the fields set to 30 columns wide.
        pack();
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Set before dispose, so a caller woken by the dispose already sees true.
        response = true;
        dispose();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        response = false;
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton okButton;
    private javax.swing.JTextField serverField;
    private javax.swing.JLabel serverLabel;
    private javax.swing.JTextField userField;
    private javax.swing.JLabel userLabel;
    // End of variables declaration
}
