/*
 * Breaks text into lines that fit a pixel width, expanding inline {X,...} placeholders from game
 * data, script variables and the canvas's message tracker. It also works out the box size, the
 * text origin and the box corner. The constructor wraps the text first, because the box size
 * depends on the line count and the widest line. It then sizes width and height, runs layout for
 * the text origin, and finally sets drawX and drawY from the alignment flags. Link records
 * collected while wrapping go into a vector that getLink reads and release empties. Line widths
 * come from the shared font unless charWidth gives a fixed advance per character.
 */
package unnamed;

import java.util.Vector;

import LorveDor.Ast2Game.GameCanvas;
import LorveDor.Ast2Game.GameContext;
import LorveDor.Ast2Game.ScriptInterpreter;

public final class WrappedText {
    private GameContext gameDb;
    public String[] lines;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * -1 means widths are measured with the font; any other value is a fixed advance per
     * character.
     */
    public int charWidth;
    /**
     * -1 means each line is PhoneConfig.fontHeight tall.
     */
    public int lineHeight;
    public int alignFlags;
    public int lineGap;
    public int requestedWidth;
    public int requestedHeight;
    public int contentWidth;
    public int contentHeight;
    public int maxWidth;
    private int textX;
    public int textY;
    /**
     * Link records in text order, created by wrapText and read by getLink.
     */
    private Vector links;
    public Bounds firstLink;
    public int selected;
    public int cursor;
    public int totalChars;
    /**
     * Number of lines the box holds: all lines when width or height is sized automatically,
     * otherwise the fixed height divided by the line height.
     */
    public int visibleLines;
    /**
     * Half of the padding, added on each side of the box.
     */
    public int halfPad;
    public int textColor;
    public Rect bounds;
    public boolean wrapped;
    public boolean dirty;
    public boolean scrolling;
    public int cursorPos;
    public int scrollOffset;
    public int dragStart;
    public int pressCount;
    public int pageIndex;
    public int numLines;
    public int selectedLink;
    public int hitIndex;
    public int hoverIndex;
    public int tapX;
    public int tapY;
    /**
     * Top-left corner of the box after alignment, set only when lineGap is not negative.
     */
    public int drawX;
    public int drawY;

    /**
     * A width or height of -1 asks for automatic sizing. With width -1 the box is as wide as the
     * widest line, height follows the line count, and x becomes the left edge of a box centred on
     * the given x. With only height -1, height follows the line count. Otherwise height is fixed
     * and visibleLines is how many whole lines fit. Example: height 60, lineHeight 12 and padding
     * 8 give visibleLines 5 and height 68.
     */
    public WrappedText(ScriptInterpreter interpreter, GameContext db, String text, int x, int y, int width, int height, int maxWidth, int charWidth, int lineHeight, int flags, int lineGap, int padding, int colorIndex, boolean scrolling, int requestedW, int requestedH, int contentW, int contentH) {
        this.gameDb = null;
        this.bounds = null;
        this.selectedLink = -1;
        this.tapX = 0;
        this.tapY = 0;
        this.hitIndex = 0;
        this.pressCount = 0;
        this.hoverIndex = 0;
        this.gameDb = db;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        this.alignFlags = flags;
        this.requestedWidth = requestedW;
        this.requestedHeight = requestedH;
        this.contentWidth = contentW;
        this.contentHeight = contentH;
        // When all four size hints are zero, the content size falls back to the screen size.
        if (requestedW == 0 && requestedH == 0 && contentW == 0 && contentH == 0) {
            this.contentWidth = PhoneConfig.screenWidth;
            this.contentHeight = PhoneConfig.screenHeight;
        }
        this.scrolling = scrolling;
        // A non-negative colorIndex is a palette index whose colour is stored. A negative one is kept
        // as is.
        if (colorIndex >= 0) {
            this.textColor = GameCanvas.current.context.palette.getValue(colorIndex);
        } else {
            this.textColor = colorIndex;
        }
        // Padding 8 gives halfPad 4, and 8 is added to the width and to the height.
        int half = padding >> 1;
        this.halfPad = half;
        this.lineGap = lineGap;
        this.dirty = false;
        this.wrapped = false;
        this.scrollOffset = 0;
        this.selected = -1;
        // wrapText reads width and halfPad for its limit and creates the links vector, so it must
        // run after those are set and before getLink.
        this.lines = wrapText(text, interpreter);
        this.numLines = this.lines.length;
        this.firstLink = getLink(0);
        // Here wrapText saw width -1, so lines broke only at '|' and the widest of them sets the
        // width.
        if (width == -1) {
            this.width = 0;
            if (charWidth == -1) {
                for (int idx = 0; idx < this.numLines; idx++) {
                    int textW = PhoneConfig.font.stringWidth(this.lines[idx]);
                    if (textW > this.width) {
                        this.width = textW;
                    }
                }
            } else {
                for (int idx = 0; idx < this.numLines; idx++) {
                    int lineW = charWidth * this.lines[idx].length();
                    if (lineW > this.width) {
                        this.width = lineW;
                    }
                }
            }
            this.width += half << 1;
            if (this.height < PhoneConfig.fontHeight) {
                this.height = PhoneConfig.fontHeight;
            }
            // Moves x by half the width, so the given x is the centre. Example: x 120 and width 80
            // give x 80.
            this.x = x - (this.width >> 1);
            this.visibleLines = this.lines.length;
            this.numLines = this.lines.length;
            if (lineHeight == -1) {
                this.height = this.visibleLines * PhoneConfig.fontHeight;
            } else {
                this.height = this.visibleLines * lineHeight;
            }
            this.height += half << 1;
        } else if (height == -1) {
            if (lineHeight == -1) {
                this.height = this.numLines * PhoneConfig.fontHeight;
            } else {
                this.height = this.numLines * lineHeight;
            }
            this.visibleLines = this.numLines;
            this.height += half << 1;
        } else {
            if (lineHeight == -1) {
                this.visibleLines = this.height / PhoneConfig.fontHeight;
            } else {
                this.visibleLines = this.height / lineHeight;
            }
            this.height += half << 1;
        }
        layout();
        // With a negative lineGap, drawX and drawY stay at their default of 0.
        if (lineGap >= 0) {
            this.drawY = this.textY;
            this.drawX = this.textX;
            if (flags != 0) {
                // Only the exact values 2, 32 and 64 move drawY. Combined bits such as 34 match no
                // case and leave it unchanged.
                switch (flags & 0x72) {
                    case 2:
                        this.drawY = this.y - (this.height >> 1);
                        break;
                    case 32:
                    case 64:
                        this.drawY = this.y - this.height;
                        break;
                }
                // 8 moves drawX by the full width and 1 by half of it. 4 or combined bits leave it
                // unchanged.
                switch (flags & 0xD) {
                    case 8:
                        this.drawX = this.x - this.width;
                        break;
                    case 1:
                        this.drawX = this.x - (this.width >> 1);
                        break;
                }
            }
        }
    }

    /**
     * Starts again from x and y each time, so it can be rerun after either changes.
     */
    public final void layout() {
        this.textX = this.x;
        this.textY = this.y;
        // With no flags the text starts exactly at x and y.
        if (this.alignFlags != 0) {
            switch (this.alignFlags & 0x72) {
                case 2:
                    if (this.lineHeight == -1) {
                        // Five lines of height 12 shift the text up by 30.
                        this.textY -= (this.numLines * PhoneConfig.fontHeight) >> 1;
                        break;
                    } else {
                        this.textY -= (this.numLines * this.lineHeight) >> 1;
                        break;
                    }
                // 32 and 64 raise the text by one font height whatever the line count.
                case 32:
                case 64:
                    this.textY -= PhoneConfig.fontHeight;
                    break;
            }
            // Only the first line's width is used for the horizontal start.
            this.textX = alignX(0, this.x, this.alignFlags);
        }
    }

    /**
     * Pixel width of one line. Example: charWidth 6 and a 10-character line give 60.
     */
    private int lineWidth(int index) {
        if (this.charWidth == -1) {
            return PhoneConfig.font.stringWidth(this.lines[index]);
        }
        return this.charWidth * this.lines[index].length();
    }

    /**
     * Gives the left x of a line placed against the anchor base. An index past the last line
     * returns 0. Only the exact masked values 1, 4 and 8 shift the result; combined bits return
     * base. Example: base 100, line width 40 and halfPad 4 give 80 for 1, 104 for 4 and 56 for 8.
     */
    public final int alignX(int index, int base, int flags) {
        if (index >= this.lines.length) {
            return 0;
        }
        switch (flags & 0xD) {
            case 1:
                return base - (lineWidth(index) >> 1);
            case 4:
                return this.halfPad + base;
            case 8:
                return (base - lineWidth(index)) - this.halfPad;
            default:
                return base;
        }
    }

    // '|' forces a line break; '{X,...}' inserts a link marker or a looked-up value
    private String[] wrapText(String text, ScriptInterpreter interpreter) {
        // Greedy wrap by character, with no word boundaries. A character that would push curWidth
        // past limit closes the current line and starts the next one.
        Vector lineVector = new Vector();
        StringBuffer buffer = new StringBuffer();
        int length = text.length();
        int curWidth = 0;
        this.links = new Vector();
        // With width -1 the limit is so large that only '|' ends a line.
        int limit = 16777215;
        if (this.width != -1) {
            // The usable width excludes padding on both sides. Example: width 100 and halfPad 4
            // give limit 92.
            limit = this.width - (this.halfPad << 1);
        }
        for (int index = 0; index < length; index++) {
            switch (text.charAt(index)) {
                // The type letter sits at index+1, and one more character is skipped before the
                // arguments. Each pair of numbers is resolved through resolveIndex.
                case '{':
                    char type = text.charAt(index + 1);
                    int argStart = index + 3;
                    switch (type) {
                        // Emits no text. It records a link at the current line and column, holding
                        // a palette colour, or 0 when the resolved index is -1.
                        case 'C':
                            String firstArg = substringUntil(text, argStart, ',');
                            int firstVal = Integer.parseInt(firstArg);
                            int secondStart = argStart + (firstArg.length() + 1);
                            String secondArg = substringUntil(text, secondStart, '}');
                            int afterSecond = secondStart + (secondArg.length() + 1);
                            int secondVal = Integer.parseInt(secondArg);
                            int resolved = resolveIndex(interpreter, firstVal, secondVal);
                            Bounds link = new Bounds(this);
                            link.line = lineVector.size();
                            link.column = buffer.length();
                            link.index = this.links.size();
                            if (resolved == -1) {
                                link.value = 0;
                            } else {
                                link.value = this.gameDb.palette.getValue(resolved);
                            }
                            this.links.addElement(link);
                            // The loop adds one, so index lands on the first character after '}'.
                            // Example: "{C,0,3}" at index 0 gives argStart 3, secondStart 5 and
                            // afterSecond 7, and the next pass reads index 7.
                            index = afterSecond - 1;
                            continue;
                        // Four numbers. The first pair picks the item entry. The second pair picks
                        // what to show: -2 the value, -1 the description, 0 the name, and any
                        // other number the entry's get with that code. A missing entry shows
                        // "null".
                        case 'I':
                            String firstArg2 = substringUntil(text, argStart, ',');
                            int firstVal2 = Integer.parseInt(firstArg2);
                            int secondStart2 = argStart + (firstArg2.length() + 1);
                            String secondArg2 = substringUntil(text, secondStart2, ',');
                            int afterSecond2 = secondStart2 + (secondArg2.length() + 1);
                            int secondVal2 = Integer.parseInt(secondArg2);
                            StreamUtil entry = this.gameDb.items.getEntry(resolveIndex(interpreter, firstVal2, secondVal2));
                            String thirdArg = substringUntil(text, afterSecond2, ',');
                            int thirdVal = Integer.parseInt(thirdArg);
                            int afterThird = afterSecond2 + (thirdArg.length() + 1);
                            String fourthArg = substringUntil(text, afterThird, '}');
                            int afterFourth = afterThird + (fourthArg.length() + 1);
                            int fourthVal = Integer.parseInt(fourthArg);
                            String rendered;
                            if (entry == null) {
                                rendered = "null";
                            } else {
                                int mode = resolveIndex(interpreter, thirdVal, fourthVal);
                                switch (mode) {
                                    case -2:
                                        rendered = new StringBuffer().append(entry.value).toString();
                                        break;
                                    case -1:
                                        rendered = entry.description;
                                        break;
                                    case 0:
                                        rendered = entry.name;
                                        break;
                                    default:
                                        rendered = new StringBuffer().append(entry.get((byte) mode)).toString();
                                        break;
                                }
                            }
                            // The expanded text wraps character by character under the same rule
                            // as plain text, so a value can split across lines.
                            char[] chars = rendered.toCharArray();
                            for (int c = 0; c < rendered.length(); c++) {
                                int glyph = PhoneConfig.font.charWidth(chars[c]);
                                if (curWidth + glyph > limit) {
                                    lineVector.addElement(buffer.toString());
                                    buffer.delete(0, buffer.length());
                                    buffer.append(chars[c]);
                                    if (this.charWidth == -1) {
                                        curWidth = glyph;
                                    } else {
                                        curWidth = this.charWidth;
                                    }
                                } else {
                                    if (this.charWidth == -1) {
                                        curWidth += glyph;
                                    } else {
                                        curWidth += this.charWidth;
                                    }
                                    buffer.append(chars[c]);
                                }
                            }
                            index = afterFourth - 1;
                            continue;
                        // Four numbers. The first pair gives a key that updates the canvas's
                        // message tracker, and the second pair picks the text shown through
                        // fetchText. The tracker is updated before the text is fetched.
                        case 'M':
                            String firstArg3 = substringUntil(text, argStart, ',');
                            int firstVal3 = Integer.parseInt(firstArg3);
                            int secondStart3 = argStart + (firstArg3.length() + 1);
                            String secondArg3 = substringUntil(text, secondStart3, ',');
                            int afterSecond3 = secondStart3 + (secondArg3.length() + 1);
                            int secondVal3 = Integer.parseInt(secondArg3);
                            MessageTracker audio = GameCanvas.current.audio;
                            int audioKey = resolveIndex(interpreter, firstVal3, secondVal3);
                            // A key equal to lastKey skips decoding and only clears dirty.
                            if (audio.lastKey == audioKey) {
                                audio.dirty = false;
                            } else {
                                // the key packs slot, group and subgroup above a base of 100000000
                                int packed = audioKey - 100000000;
                                // Example: key 101002003 leaves 1002003, which gives subgroup 3,
                                // group 2 and slot 1.
                                audio.subgroup = packed % 1000;
                                int groupPart = (packed - audio.subgroup) / 1000;
                                audio.group = groupPart % 1000;
                                int slotPart = (groupPart - audio.group) / 1000;
                                audio.slot = slotPart % 100;
                                Integer keyObj = new Integer(audio.slot);
                                // A slot with a saved record restores that record's state and
                                // clears lastKey. An unknown slot stores slotPart in lastKey,
                                // marks the tracker dirty and resets sentCount.
                                if (audio.entries.containsKey(keyObj)) {
                                    StyleRecord record = (StyleRecord) audio.entries.get(keyObj);
                                    audio.current = record.current;
                                    audio.dirty = false;
                                    audio.group = record.group;
                                    audio.subgroup = record.subgroup;
                                    audio.slot = record.slot;
                                    audio.lastKey = 0;
                                    audio.sentCount = record.sentCount;
                                } else {
                                    audio.lastKey = slotPart;
                                    audio.dirty = true;
                                    audio.sentCount = 0;
                                }
                            }
                            String thirdArg2 = substringUntil(text, afterSecond3, ',');
                            int thirdVal2 = Integer.parseInt(thirdArg2);
                            int afterThird2 = afterSecond3 + (thirdArg2.length() + 1);
                            String fourthArg2 = substringUntil(text, afterThird2, '}');
                            int afterFourth2 = afterThird2 + (fourthArg2.length() + 1);
                            int fourthVal2 = Integer.parseInt(fourthArg2);
                            String rendered2 = GameCanvas.current.audio.fetchText(resolveIndex(interpreter, thirdVal2, fourthVal2));
                            char[] chars2 = rendered2.toCharArray();
                            for (int c2 = 0; c2 < rendered2.length(); c2++) {
                                int glyph2 = PhoneConfig.font.charWidth(chars2[c2]);
                                if (curWidth + glyph2 > limit) {
                                    lineVector.addElement(buffer.toString());
                                    buffer.delete(0, buffer.length());
                                    buffer.append(chars2[c2]);
                                    if (this.charWidth == -1) {
                                        curWidth = glyph2;
                                    } else {
                                        curWidth = this.charWidth;
                                    }
                                } else {
                                    if (this.charWidth == -1) {
                                        curWidth += glyph2;
                                    } else {
                                        curWidth += this.charWidth;
                                    }
                                    buffer.append(chars2[c2]);
                                }
                            }
                            index = afterFourth2 - 1;
                            continue;
                        // Four numbers. The first pair picks the role. The second pair picks what
                        // to show: -1 the first name, 0 the string found through RoleIndex for key
                        // 0, and any other number the stat with that code. A missing role shows
                        // "null".
                        case 'R':
                            String firstArg4 = substringUntil(text, argStart, ',');
                            int firstVal4 = Integer.parseInt(firstArg4);
                            int secondStart4 = argStart + (firstArg4.length() + 1);
                            String secondArg4 = substringUntil(text, secondStart4, ',');
                            int afterSecond4 = secondStart4 + (secondArg4.length() + 1);
                            int secondVal4 = Integer.parseInt(secondArg4);
                            Role role = this.gameDb.roles.get(resolveIndex(interpreter, firstVal4, secondVal4));
                            String thirdArg3 = substringUntil(text, afterSecond4, ',');
                            int thirdVal3 = Integer.parseInt(thirdArg3);
                            int afterThird3 = afterSecond4 + (thirdArg3.length() + 1);
                            String fourthArg3 = substringUntil(text, afterThird3, '}');
                            int afterFourth3 = afterThird3 + (fourthArg3.length() + 1);
                            int fourthVal3 = Integer.parseInt(fourthArg3);
                            String rendered3;
                            if (role == null) {
                                rendered3 = "null";
                            } else {
                                int mode = resolveIndex(interpreter, thirdVal3, fourthVal3);
                                switch (mode) {
                                    case -1:
                                        rendered3 = role.names[0];
                                        break;
                                    case 0:
                                        ScriptTable table = role.stats;
                                        byte key = 0;
                                        int statIndex = RoleIndex.indexOf(key);
                                        if (statIndex >= 0) {
                                            rendered3 = table.strings[statIndex];
                                            break;
                                        } else {
                                            rendered3 = null;
                                            break;
                                        }
                                    default:
                                        byte code = (byte) mode;
                                        rendered3 = new StringBuffer().append(role.getStat(code)).toString();
                                        break;
                                }
                            }
                            char[] chars3 = rendered3.toCharArray();
                            for (int c3 = 0; c3 < rendered3.length(); c3++) {
                                int glyph3 = PhoneConfig.font.charWidth(chars3[c3]);
                                if (curWidth + glyph3 > limit) {
                                    lineVector.addElement(buffer.toString());
                                    buffer.delete(0, buffer.length());
                                    buffer.append(chars3[c3]);
                                    if (this.charWidth == -1) {
                                        curWidth = glyph3;
                                    } else {
                                        curWidth = this.charWidth;
                                    }
                                } else {
                                    if (this.charWidth == -1) {
                                        curWidth += glyph3;
                                    } else {
                                        curWidth += this.charWidth;
                                    }
                                    buffer.append(chars3[c3]);
                                }
                            }
                            index = afterFourth3 - 1;
                            continue;
                        // Shows the resolved number in decimal. Example: "{D,0,42}" inserts "42".
                        case 'D':
                            String firstArg5 = substringUntil(text, argStart, ',');
                            int firstVal5 = Integer.parseInt(firstArg5);
                            int secondStart5 = argStart + (firstArg5.length() + 1);
                            String secondArg5 = substringUntil(text, secondStart5, '}');
                            int afterSecond5 = secondStart5 + (secondArg5.length() + 1);
                            int secondVal5 = Integer.parseInt(secondArg5);
                            String toChars = new StringBuffer().append(resolveIndex(interpreter, firstVal5, secondVal5)).toString();
                            char[] charsB = toChars.toCharArray();
                            for (int cb = 0; cb < toChars.length(); cb++) {
                                int glyphB = PhoneConfig.font.charWidth(charsB[cb]);
                                if (curWidth + glyphB > limit) {
                                    lineVector.addElement(buffer.toString());
                                    buffer.delete(0, buffer.length());
                                    buffer.append(charsB[cb]);
                                    if (this.charWidth == -1) {
                                        curWidth = glyphB;
                                    } else {
                                        curWidth = this.charWidth;
                                    }
                                } else {
                                    if (this.charWidth == -1) {
                                        curWidth += glyphB;
                                    } else {
                                        curWidth += this.charWidth;
                                    }
                                    buffer.append(charsB[cb]);
                                }
                            }
                            index = afterSecond5 - 1;
                            continue;
                        // An unknown letter leaves index on '{', so the next pass draws the letter
                        // and everything after it as plain text.
                        default:
                            continue;
                    }
                // Always pushes the current line, even an empty one, so "||" yields an empty line.
                case '|':
                    lineVector.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                    curWidth = 0;
                    break;
                default:
                    int glyphNormal = PhoneConfig.font.charWidth(text.charAt(index));
                    // Example: limit 92, curWidth 90 and a glyph of 6 close the line, and the new
                    // line starts with curWidth 6.
                    if (curWidth + glyphNormal > limit) {
                        lineVector.addElement(buffer.toString());
                        buffer.delete(0, buffer.length());
                        buffer.append(text.charAt(index));
                        if (this.charWidth == -1) {
                            curWidth = glyphNormal;
                            break;
                        } else {
                            curWidth = this.charWidth;
                            break;
                        }
                    } else {
                        if (this.charWidth == -1) {
                            curWidth += glyphNormal;
                        } else {
                            curWidth += this.charWidth;
                        }
                        buffer.append(text.charAt(index));
                        break;
                    }
            }
        }
        // The last buffer is always added, so even empty text yields one empty line and numLines
        // is never zero.
        lineVector.addElement(buffer.toString());
        String[] arrayLines = new String[lineVector.size()];
        lineVector.copyInto(arrayLines);
        // Counts only the characters that were output; '|' and placeholder syntax are not counted.
        this.totalChars = 0;
        for (int tc = 0; tc < arrayLines.length; tc++) {
            this.totalChars += arrayLines[tc].length();
        }
        return arrayLines;
    }

    /**
     * a of -1 or -2 gives 0, and a of 0 gives b itself. A positive a reads locals[b] and then
     * follows a-1 more indirections. Example: a 2, b 5, locals[5] 7 and locals[7] 30 give 30. An a
     * below -2 falls to the default and reads locals[b] once.
     */
    private static int resolveIndex(ScriptInterpreter interpreter, int a, int b) {
        switch (a) {
            case -2:
            case -1:
                return 0;
            case 0:
                return b;
            default:
                int value = interpreter.locals[b];
                int step = 1;
                while (step < a) {
                    value = interpreter.locals[value];
                    step++;
                }
                return value;
        }
    }

    /**
     * Returns the text from start up to the next ch. If ch does not occur, indexOf gives -1 and
     * substring throws StringIndexOutOfBoundsException.
     */
    private static String substringUntil(String value, int start, char ch) {
        return value.substring(start, value.indexOf(ch, start));
    }

    /**
     * Empties and drops the links vector, so getLink cannot be called afterwards.
     */
    public final void release() {
        this.gameDb = null;
        this.lines = null;
        this.firstLink = null;
        this.links.removeAllElements();
        this.links = null;
    }

    /**
     * Links are numbered in text order. An index past the end gives null, which is how firstLink
     * ends null for text with no {C...} marker.
     */
    public final Bounds getLink(int index) {
        if (index < this.links.size()) {
            return (Bounds) this.links.elementAt(index);
        }
        return null;
    }
}
