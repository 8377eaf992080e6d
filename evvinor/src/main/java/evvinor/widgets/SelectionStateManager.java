/*
 * Tracks a list selection driven by mouse presses, drags and arrow or page keys as an anchor plus
 * a start/stop interval, and copies it into a Swing ListSelectionModel when asked. Callers pass
 * each event with the index it hits, then call updateModel, which pushes the interval only after a
 * first press and only if it changed since the last push. A press moves the state to Dragging, a
 * release drops it to AnchorSet, and keys act only in those two states.
 */
package evvinor.widgets;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;

public class SelectionStateManager
{
    // used to define the state of the mouse/keyboard selection
    private enum SelectingState{Nothing, AnchorSet, Dragging};

    /**
     * Starts at Nothing and no path sets it back, so after the first press updateModel is always
     * live.
     */
    SelectingState selectingState = SelectingState.Nothing;
    int selectionAnchor = -1;
    int selectionIntervalStart = -1;
    int selectionIntervalStop = -1;

    /**
     * Set by every setSelectionInterval call and cleared by updateModel, so repeated updateModel
     * calls push at most once per change.
     */
    private boolean selectionChanged = false;

    private void setSelectionInterval(int start, int stop)
    {
        // Only the lower end is clamped; an index past the list end is passed on unchanged.
        this.selectionIntervalStart = Math.max(0, start);
        this.selectionIntervalStop = Math.max(0, stop);
        this.selectionChanged = true;
    }

    private int getSelectionStart()
    {
        return selectionIntervalStart;
    }

    private int getSelectionStop()
    {
        return selectionIntervalStop;
    }

    public void mouseEntered(int index, MouseEvent e)
    {
        switch(selectingState)
        {
            case Dragging:
                setSelectionInterval(selectionAnchor, index);
                break;
            default:
                break;
        }
    }

    public void mousePressed(int index, MouseEvent e)
    {
        switch(selectingState)
        {
            case Nothing:
                //fallthrough on purpose
            case AnchorSet:
                // A shift-press before any plain press uses the anchor of -1, which the clamp
                // turns into 0.
                if(e.isShiftDown())
                {
                    setSelectionInterval(selectionAnchor, index);
                }
                else
                {
                    selectionAnchor = index;
                    setSelectionInterval(index, index);
                }
                selectingState = SelectingState.Dragging;
                break;
            case Dragging:
                // With assertions off a second press while dragging is ignored.
                assert(false);
                break;
            default:
                break;
        }
    }

    public void mouseReleased(int index, MouseEvent e)
    {
        switch(selectingState)
        {
                case Dragging:
                    // The anchor is kept so later shift-clicks and keys extend from it.
                    selectingState = SelectingState.AnchorSet;
                    break;
                default:
                    break;
        }
    }

    public void keyPressed()
    {
    }

    public void updateModel(ListSelectionModel selectionModel)
    {
        if(selectingState!=SelectingState.Nothing)
        {
            if(selectionChanged)
            {
                selectionChanged = false;
                selectionModel.setSelectionInterval(getSelectionStart(), getSelectionStop());
            }
        }
    }

    /**
     * Reads getKeyCode, which KeyEvent sets for key-pressed events and leaves undefined for
     * key-typed ones.
     */
    public void keyTyped(KeyEvent e) {
        // if a selection is active, we take these for ourselves

        switch(selectingState)
        {
            case Dragging:
                //fallthrough on purpose
            case AnchorSet:
                int keycode = e.getKeyCode();
                int mod = 0;
                switch(keycode)
                {
                    case KeyEvent.VK_UP:
                        mod = -1;
                        break;
                    case KeyEvent.VK_DOWN:
                        mod = 1;
                        break;
                    case KeyEvent.VK_PAGE_UP:
                        mod = -10;
                        break;
                    case KeyEvent.VK_PAGE_DOWN:
                        mod = 10;
                        break;
                    default:
                        //we don't handle other keys
                        break;
                }

                // Unhandled keys are left unconsumed for other listeners.
                if(mod!=0)
                {
                    if(e.isShiftDown())
                    {
                        // Extends from the current stop, e.g. anchor 5 and stop 5, two Page Down
                        // presses give 5..15 then 5..25.
                        int stop = getSelectionStop();
                        setSelectionInterval(selectionAnchor, stop+mod);
                    }
                    else
                    {
                        // The anchor itself is not clamped: Up from 0 stores -1 but selects 0..0,
                        // and a following Down selects 0..0 again.
                        selectionAnchor += mod;
                        setSelectionInterval(selectionAnchor, selectionAnchor);
                    }
                    e.consume();
                }
                break;
            default:
                // we do not have any selection state
                break;
        }
    }
}
