/*
 * Lets a user mark a zoom area on the image label with two mouse releases, drawing red marks into
 * the label's image as feedback. mouseUp dispatches on the shared status field: the first release
 * stores a corner and draws a small oval, the second draws the rectangle, passes both corners to
 * the controller's zoomArea and detaches this listener.
 */
package de.velnevio.mpiwg.itgroup.digilib.manipulator.extensions;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;
import de.velnevio.mpiwg.itgroup.digilib.plugin.editors.DigilibLinkEditorObservable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Label;

/**
 * Lets the user pick a zoom area with two clicks: the first marks one corner,
 * the second marks the opposite corner and triggers the zoom.
 */
public class ZoomAreaRectangleListener implements MouseListener {
    static int FIRST_CLICK = 1;
    static int SECOND_CLICK = 2;
    static int NO_CLICK = 0;

    /**
     * Moves from NO_CLICK to FIRST_CLICK to SECOND_CLICK; only reset sets it back to NO_CLICK.
     */
    int status = NO_CLICK;

    private Label label;

    private Point firstPoint;

    private DigiImageController dc;

    @SuppressWarnings("unused")
    private ZoomAreaRectangleListener() {
        // This constructor should never be called.
    }

    public ZoomAreaRectangleListener(DigiImageController dc) {
        this.label = dc.digiImage.getLabel();
        this.dc = dc;
    }

    public void reset() {
        this.status = ZoomAreaRectangleListener.NO_CLICK;
    }

    public void mouseDoubleClick(MouseEvent e) {
    }

    public void mouseDown(MouseEvent e) {
    }

    /**
     * Releases, not presses, advance the state; in SECOND_CLICK a release does nothing.
     */
    public void mouseUp(MouseEvent e) {
        if (status == NO_CLICK) {
            handleFirstClick(e);
        } else if (status == FIRST_CLICK) {
            handleSecondClick(e);
        }
    }

    private void handleSecondClick(MouseEvent e) {
        GC gc = new GC(this.label.getImage());
        gc.setForeground(this.label.getDisplay().getSystemColor(SWT.COLOR_RED));
        // Width and height are differences from the first corner, so they are negative when the
        // second click lies left or above, e.g. first (50,40), second (20,30) gives -30 by -10.
        gc.drawRectangle(firstPoint.x, firstPoint.y, e.x - firstPoint.x, e.y
                - firstPoint.y);
        gc.dispose();
        this.label.redraw();
        this.status = SECOND_CLICK;
        // Corners are passed in click order, not sorted.
        dc.zoomArea(firstPoint.x, firstPoint.y, e.x, e.y);
        // If the listener is added again, reset must be called first, otherwise status stays
        // SECOND_CLICK and clicks are ignored.
        dc.digiImage.getLabel().removeMouseListener(this);
        DigilibLinkEditorObservable.INSTANCE.setCursorStatus(SWT.CURSOR_ARROW);
    }

    private void handleFirstClick(MouseEvent e) {
        GC gc = new GC(this.label.getImage());
        gc.setForeground(this.label.getDisplay().getSystemColor(SWT.COLOR_RED));
        this.firstPoint = new Point(e.x, e.y);
        // The click point is the oval's top-left corner, not its centre.
        gc.drawOval(e.x, e.y, 10, 10);
        gc.dispose();
        this.status = FIRST_CLICK;
        this.label.redraw();
        DigilibLinkEditorObservable.INSTANCE.setCursorStatus(SWT.CURSOR_CROSS);
    }
}
