package evvinor.widgets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * a label in the form of a star. When turned on, star is filled in
 */
public class JStarButton extends JLabel {
    static ImageIcon offIcon = new ImageIcon(JStarButton.class.getResource("/evvinor/widgets/star_off.png"));
    static ImageIcon onIcon = new ImageIcon(JStarButton.class.getResource("/evvinor/widgets/star_on.png"));
    
    public JStarButton() {
        super();
        setIcon(offIcon);
        setDisabledIcon(offIcon);
    }
    
    /**
     * The disabled icon is set too, so a disabled star still shows its on or off state instead of
     * a greyed copy.
     */
    public void turnOn() {
        setIcon(onIcon);
        setDisabledIcon(onIcon);
    }
    
    public void turnOff() {
        setIcon(offIcon);
        setDisabledIcon(offIcon);
    }
}
