package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import LorveDor.Ast2Game.GameContext;

/**
 * The text boxes on screen, keyed by their script text.
 */
public final class HudPanel {
    public GameContext context;
    public Hashtable items = new Hashtable();

    public HudPanel(GameContext context) {
        this.context = context;
    }

    /**
     * Applies the input to box key, then draws its visible lines. Input 1 turns to the next page,
     * or ends the box on its last page; 2 and 3 select the previous and next link. Returns -1 when
     * the box is done, else the selected link's index (0 without links).
     */
    public final int buildDraw(String key, int input) {
        WrappedText box = (WrappedText) items.get(key);
        if (box.selectedLink < 0)
            box.selectedLink = 0;
        switch (input) {
        case 1:
            if ((box.pageIndex + 1) * box.visibleLines >= box.numLines)
                return -1;
            box.pageIndex++;
            break;
        case 2:
            if (box.selectedLink > 0)
                box.selectedLink--;
            break;
        case 3:
            if (box.getLink(box.selectedLink + 1) != null)
                box.selectedLink++;
            break;
        }
        Graphics g = context.camera.graphics;
        g.setFont(PhoneConfig.font);
        int lineHeight = box.lineHeight == -1 ? PhoneConfig.fontHeight : box.lineHeight;
        int first = box.pageIndex * box.visibleLines;
        Bounds link = box.getLink(box.selectedLink);
        for (int i = 0; i < box.visibleLines && first + i < box.numLines; i++) {
            int line = first + i;
            int x = box.alignX(line, box.x, box.alignFlags);
            int y = box.textY + box.halfPad + i * lineHeight;
            // The selected link is marked by a bar in its colour from its column to the next link's
            // on the line, or to the line's end.
            if (link != null && link.line == line) {
                Bounds next = box.getLink(box.selectedLink + 1);
                int end = next != null && next.line == line ? next.column : box.lines[line].length();
                int from = PhoneConfig.font.substringWidth(box.lines[line], 0, link.column);
                g.setColor(link.value);
                g.fillRect(x + from, y, PhoneConfig.font.substringWidth(box.lines[line], 0, end) - from, lineHeight);
            }
            g.setColor(box.textColor >= 0 ? box.textColor : 0xFFFFFF);
            g.drawString(box.lines[line], x, y, Graphics.TOP | Graphics.LEFT);
        }
        return box.selectedLink;
    }

    public final void remove(String key) {
        WrappedText box = (WrappedText) items.remove(key);
        if (box != null)
            box.release();
    }

    public final void clear() {
        for (Enumeration e = items.elements(); e.hasMoreElements();)
            ((WrappedText) e.nextElement()).release();
        items.clear();
    }

    public final void release() {
        clear();
        context = null;
    }
}
