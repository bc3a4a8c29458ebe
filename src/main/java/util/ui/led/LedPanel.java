package util.ui.led;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.List;

import javax.swing.JComponent;

/**
 * A row of LED elements, such as digits and colons, drawn to fill the
 * panel's bounds. A disabled panel draws every element unlit.
 */
public class LedPanel extends JComponent {
    /**
     * The colours of the LEDs.
     */
    public enum Tone {
        /** Red LEDs. */
        RED(new Color(255, 40, 20), new Color(50, 12, 8));

        private final Color lit;
        private final Color unlit;

        Tone(Color lit, Color unlit) {
            this.lit = lit;
            this.unlit = unlit;
        }
    }

    /**
     * One element of a panel. It draws itself in a box one unit high and
     * {@link #width()} units wide. A disabled element draws itself unlit.
     */
    public abstract static class Element {
        private LedPanel panel;
        private boolean enabled = true;

        /**
         * Turns the element on or off; off, it is drawn unlit.
         * @param enabled whether the element is on
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            repaint();
        }

        /**
         * Redraws the panel that holds this element.
         */
        protected void repaint() {
            if (this.panel != null) {
                this.panel.repaint();
            }
        }

        /**
         * @return the width of the element, in units of its height
         */
        protected abstract double width();

        /**
         * Draws the element in its box of {@link #width()} by 1.
         * @param g where to draw
         * @param lit the colour of lit parts
         * @param unlit the colour of unlit parts
         */
        protected abstract void paint(Graphics2D g, Color lit, Color unlit);
    }

    private final Tone tone;
    private final double padding;
    private final double shear;
    private final List<Element> elements;

    /**
     * Creates a panel of LED elements.
     * @param tone the colours of the LEDs
     * @param padding the space between elements, as a fraction of the height
     * @param shear the slant of the elements, as a fraction of the height
     * @param elements the elements, from left to right
     */
    public LedPanel(Tone tone, double padding, double shear, Element... elements) {
        this.tone = tone;
        this.padding = padding;
        this.shear = shear;
        this.elements = List.of(elements);
        for (Element element : elements) {
            element.panel = this;
        }
    }

    /**
     * Calculates the width that the panel needs to show its elements at a height.
     * @param height the height, in pixels
     * @return the width, in pixels
     */
    public int calculateWidth(int height) {
        return (int) Math.round(units() * height);
    }

    /*
     * Width of the panel in units of its height
     */
    private double units() {
        double width = this.shear + this.padding * (this.elements.size() - 1);
        for (Element element : this.elements) {
            width += element.width();
        }
        return width;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        /*
         * Stretch the units to the bounds, and slant the tops to the right
         */
        g.scale(getWidth() / units(), getHeight());
        g.transform(new AffineTransform(1, 0, -this.shear, 1, this.shear, 0));
        for (Element element : this.elements) {
            boolean lit = isEnabled() && element.enabled;
            element.paint(g, lit ? this.tone.lit : this.tone.unlit, this.tone.unlit);
            g.translate(element.width() + this.padding, 0);
        }
        g.dispose();
    }
}
