/*
 * Drags a label with the mouse: each move shifts the label's bounds by the gap between the pointer
 * and the press point, and the last values are kept for the getters.
 */
package de.velnevio.mpiwg.itgroup.digilib.listener;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;

public class MoveMoveListener implements MouseMoveListener {
	private Label label;
	private int startx;
	private int starty;
	private int currentx;
	private int currenty;
	private int dx;
	private int dy;
	
	
	public int getStartx() {
		return startx;
	}

	public int getStarty() {
		return starty;
	}

	public int getCurrentx() {
		return currentx;
	}

	public int getCurrenty() {
		return currenty;
	}
	public int getDx() {
		return dx;
	}
	public int getDy() {
		return dy;
	}

	public MoveMoveListener(Label label, int x ,int y){
		this.label = label;
		this.startx = x;
		this.starty = y;
	}

	
	public void mouseMove(MouseEvent e) {
		currentx = e.x;
		currenty = e.y;
		
		Rectangle bounds = label.getBounds();
		dx = startx - currentx;
		dy = starty - currenty;

		// dx is start minus current, so the label moves by -dx. For example, start 50 and pointer
		// 80 give dx -30, which moves the label 30 pixels right.
		bounds.x+=-dx;
		bounds.y+=-dy;
		label.setBounds(bounds);
		label.redraw();
	}

}
