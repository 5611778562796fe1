/*
 * Stand-in for achartengine's series renderer: it draws nothing, it keeps the color and line
 * width it is given.
 */
package org.achartengine.renderer;

import java.io.Serializable;

public class XYSeriesRenderer implements Serializable {
    private static final long serialVersionUID = 1L;

    private int color;
    private float lineWidth = 1;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
