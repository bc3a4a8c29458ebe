/*
 * Checks LedPanel sizing and drawing: the width it computes for a height from its elements,
 * padding and shear, and that a rendered panel fills its bounds with lit segments yet shows none
 * when the panel or an element is disabled. A pixel counts as lit when its red exceeds 150, as the
 * Views helpers judge it.
 */
package util.ui.led;

import static clock.Views.isLit;
import static clock.Views.lit;
import static clock.Views.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class LedPanelTest {
    @Test
    void widthAddsElementsPaddingAndShear() {
        LedPanel panel = new LedPanel(LedPanel.Tone.RED, 0.15, 0.12,
                new LedDigit(), new LedColon(), new LedDigit());
        // 0.5 + 0.1 + 0.5 for the elements, 2 * 0.15 between them, 0.12 for the slant
        assertEquals(152, panel.calculateWidth(100));
        // Halving the height halves the width exactly: 1.52 × 50 = 76.
        assertEquals(76, panel.calculateWidth(50));
    }

    @Test
    void drawsLitSegmentsToFillTheBoundsAndNoneWhenDisabled() {
        LedDigit digit = new LedDigit();
        // Zero padding and shear let the single digit take the whole 120 by 200 area.
        LedPanel panel = new LedPanel(LedPanel.Tone.RED, 0, 0, digit);
        panel.setSize(120, 200);
        digit.setDigit(8);
        BufferedImage eight = render(panel);
        // The outer segments of an 8 reach each edge of the bounds
        for (int[] point : new int[][] {{60, 8}, {60, 192}, {8, 50}, {112, 150}}) {
            assertTrue(isLit(eight.getRGB(point[0], point[1])));
        }

        // A 1 lights only a few segments: well under half the pixels of an 8, and not the top
        // middle.
        digit.setDigit(1);
        BufferedImage one = render(panel);
        assertTrue(lit(one) < lit(eight) / 2);
        assertFalse(isLit(one.getRGB(60, 8)));

        // Disabling either the panel or the digit alone must blank the drawing.
        panel.setEnabled(false);
        assertEquals(0, lit(render(panel)));
        panel.setEnabled(true);
        digit.setEnabled(false);
        assertEquals(0, lit(render(panel)));
    }
}
