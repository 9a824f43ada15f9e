/*
 * Animates a "Connecting..." screen: a black bar crossed by diagonal stripes in four colours that
 * shift along it. start resets the frame and starts a thread that bumps the frame, repaints and
 * sleeps frameDelay ms until stop clears the thread field.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends Canvas implements Runnable {
    private volatile Thread thread = null;
    private int frame = 0;
    private int frameDelay = 150;

    public void start() {
        frame = 0;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        thread = null;
    }

    public void paint(Graphics g) {
        int y = getHeight() / 2;
        int barHeight = 6;
        int left = 10;
        int barWidth = getWidth() - 20;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x000000);
        g.drawRect(left - 2, y - 2, barWidth + 4, barHeight + 4);
        g.setColor(0x000000);

        g.fillRect(left, y, barWidth + 1, barHeight + 1);
        g.drawString("Connecting...", getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
        // The offset marks which column of each 8-column cycle gets the lightest colour; adding
        // one per frame moves the pattern one pixel right.
        int offset = frame % 8;

        g.setColor(0xFFFFFF);
        // Each line runs down-left from (x1, y) to (x1-6, y+6); i goes 6 past the bar width so
        // lines starting beyond the right edge still fill the right end.
        for (int i = 0; i < barWidth + 6; i++) {
            int x1 = left + i;
            int y1 = y;

            int x2 = x1 - 6;
            int y2 = y1 + 6;

            // Clipping at the left edge moves along the 45 degree line: for i=2, x2 is left-4, so
            // y2 becomes y+2 at x2=left.
            if (x2 < left) {
                y2 += x2 - left;
                x2 = left;
            }

            // For i=barWidth+3 the start point shifts to the right edge at y+3, keeping the stripe
            // diagonal.
            if (x1 > left + barWidth) {
                y1 += x1 - (left + barWidth);
                x1 = left + barWidth;
            }

            // Each colour covers two adjacent columns, giving four bands per 8-column cycle.
            if (i % 8 == offset || i % 8 == (offset + 1) % 8) {
                g.setColor(0xC0FFFF);
            } else if (i % 8 == (offset + 2) % 8 || i % 8 == (offset + 3) % 8) {
                g.setColor(0xC0C0FF);
            } else if (i % 8 == (offset + 4) % 8 || i % 8 == (offset + 5) % 8) {
                g.setColor(0x4040FF);
            } else if (i % 8 == (offset + 6) % 8 || i % 8 == (offset + 7) % 8) {
                g.setColor(0x000080);
            }

            g.drawLine(x1, y1, x2, y2);
        }
    }

    public void run() {
        Thread thisThread = Thread.currentThread();

        try {
            while (thisThread == thread) {
                frame++;
                repaint();
                serviceRepaints();

                // wait needs the object's monitor, so it is held here for the frame pause.
                synchronized (this) {
                    wait(frameDelay);
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
