package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One part of an action: its collision bounds, its offset rectangle and the sprite set drawn for
 * it.
 */
public final class ActionPart {
    public Rect bounds;
    public Rect offset;
    public SpriteSet sprite;

    /**
     * Reads four shorts of bounds (x, y, width, height), four of offset, then the sprite set.
     */
    public ActionPart(DataInputStream dis) throws IOException {
        bounds = new Rect(dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
        offset = new Rect(dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
        sprite = new SpriteSet(dis);
    }

    /**
     * Billing catalogue lookup for MessageTracker. Stand-in: no billing catalogue exists here, so
     * the rule only carries the text group + subgroup + code, no message numbers and a max count
     * of 1. Without numbers no message can be sent, and every purchase answers unpaid.
     */
    public static SmsRule create(String group, String subgroup, String primaryNumber, String secondaryNumber, String code) {
        SmsRule rule = new SmsRule();
        rule.setText(group + subgroup + code);
        rule.setMaxCount(1);
        return rule;
    }
}
