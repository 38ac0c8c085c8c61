/*
 * Loads a table of typed entries from a stream and computes one int per entry. Each entry has a
 * kind byte and a string that parseOperands turns into ints. evaluate then fills values from
 * literals or from left-to-right arithmetic whose operands may read earlier values or role stats
 * through operand. After evaluation, load copies some values between role-indexed slots and sets
 * type, and getValue looks values up by role byte through RoleIndex.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptTable {
    /**
     * These are parallel arrays indexed by entry order in the stream, and load sizes all of them
     * from count.
     */
    public byte[] kinds;
    public String[] strings;
    public int[][] operands;
    private int count;
    public int[] values;
    /**
     * The role's type, its stat 13: 2 is the player's role, which the map follows.
     */
    public int type;
    private boolean accumulate = true;

    public ScriptTable(DataInputStream dataInputStream) {
        this.load(dataInputStream);
    }

    private void load(DataInputStream dataInputStream) {
        try {
            // Four leading bytes are read and discarded before the entry count.
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            // The count is a signed short read from the stream.
            this.count = dataInputStream.readShort();
            this.strings = new String[this.count];
            this.operands = new int[this.count][];
            this.kinds = new byte[this.count];
            for (int i = 0; i < this.count; ++i) {
                this.kinds[i] = dataInputStream.readByte();
                this.strings[i] = StreamUtil.readString(dataInputStream);
                // A string that is not a number makes Integer.parseInt throw, and the catch below
                // then ends loading there, before evaluate runs.
                this.operands[i] = ScriptTable.parseOperands(this.strings[i], this.kinds[i]);
            }
            this.values = new int[this.count];
            // Evaluation runs once here and writes straight into values, so the copies and type
            // below read computed results.
            this.evaluate(this.values, false);
            int n = RoleIndex.indexOf((byte) 3);
            int n2 = RoleIndex.indexOf((byte) 2);
            // Copies the value indexed for role 3 into the slot for role 2, when both slots exist.
            if (n2 >= 0 && n >= 0) {
                this.values[n2] = this.values[n];
            }
            // The same copy is made from the role 5 slot into the role 4 slot.
            n = RoleIndex.indexOf((byte) 5);
            n2 = RoleIndex.indexOf((byte) 4);
            if (n2 >= 0 && n >= 0) {
                this.values[n2] = this.values[n];
            }
            // type stays 0 when role 13 has no index.
            n = RoleIndex.indexOf((byte) 13);
            if (n >= 0) {
                this.type = this.values[n];
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Entries are evaluated in index order. Because load passes this.values as results, an operand
     * that reads values sees earlier entries' results and 0 for entries not yet reached.
     */
    private void evaluate(int[] results, boolean bl) {
        for (int i = 0; i < this.count; ++i) {
            int n = 0;
            // Entries with null operands, which parseOperands returns for kind 1 and unknown
            // kinds, keep whatever results holds, which is 0 in a fresh array.
            if (this.operands[i] == null) continue;
            if (this.kinds[i] == 1) {
                results[i] = 0;
                continue;
            }
            // Kind 2 with more than two operands is an expression, evaluated below.
            if (this.kinds[i] == 2 && this.operands[i].length <= 2) {
                // n is 0 at this point, so the first operand is stored: "7,0" gives 7.
                if (n != 0) {
                    if (this.accumulate) {
                        results[i] += this.operands[i][1];
                    }
                } else {
                    results[i] = this.operands[i][0];
                }
                continue;
            }
            // Kind 0 stores its single parsed int.
            if (this.kinds[i] == 0) {
                if (n == 0) {
                    results[i] = this.operands[i][0];
                }
                continue;
            }
            // Expression layout is a first pair (value, source), then groups of four whose second,
            // third and fourth fields are operator, value and source; the first field of each
            // group is not read. For 10,0,0,5,3,0 the result starts at 10, then operator 5 adds
            // operand(3, 0) = 3, giving 13.
            n = 0;
            int length = this.operands[i].length;
            int result = this.operand(this.operands[i][0], this.operands[i][1]);
            n += 2;
            if (length == 2) {
                results[i] = result;
                continue;
            }
            while (n < length) {
                int next = this.operand(this.operands[i][n + 2], this.operands[i][n + 3]);
                // Operators apply strictly left to right with no precedence, so
                // 2,0,0,5,3,0,0,7,4,0 gives (2 + 3) * 4 = 20; an unknown operator code leaves
                // result unchanged.
                switch (this.operands[i][n + 1]) {
                    case 5: {
                        result += next;
                        break;
                    }
                    case 6: {
                        result -= next;
                        break;
                    }
                    case 7: {
                        result *= next;
                        break;
                    }
                    case 8: {
                        // Integer division truncates toward zero.
                        result /= next;
                        break;
                    }
                }
                n += 4;
            }
            results[i] = result;
        }
    }

    private int operand(int n, int n2) {
        LorveDor.Ast2Game.GameContext context = LorveDor.Ast2Game.GameCanvas.current.context;
        // With no role store the role is null and the table values are used.
        Role role = context.roles == null ? null : context.roles.get(context.header[6]);
        // Sources 0 and unknown codes return n itself. Source 1 always reads this table's role-1
        // value, and sources 2, 3 and 4 map to role stats 1, 3 and 5. n is ignored for sources 1
        // to 4, and a missing index gives 0.
        switch (n2) {
            case 0: {
                return n;
            }
            case 1: {
                int index = RoleIndex.indexOf((byte) 1);
                if (index < 0) {
                    return 0;
                }
                return this.values[index];
            }
            case 2: {
                if (role == null) {
                    int index = RoleIndex.indexOf((byte) 1);
                    if (index < 0) {
                        return 0;
                    }
                    return this.values[index];
                }
                return RoleIndex.getRoleStat((byte) 1);
            }
            case 3: {
                if (role == null) {
                    int index = RoleIndex.indexOf((byte) 3);
                    if (index < 0) {
                        return 0;
                    }
                    return this.values[index];
                }
                return RoleIndex.getRoleStat((byte) 3);
            }
            case 4: {
                if (role == null) {
                    int index = RoleIndex.indexOf((byte) 5);
                    if (index < 0) {
                        return 0;
                    }
                    return this.values[index];
                }
                return RoleIndex.getRoleStat((byte) 5);
            }
            default: {
                return n;
            }
        }
    }

    /**
     * Returns 0 when RoleIndex has no slot for by, so absent roles read as zero.
     */
    public final int getValue(byte by) {
        int n = RoleIndex.indexOf(by);
        if (n >= 0) {
            return this.values[n];
        }
        return 0;
    }

    /**
     * Parses an operand string into an int array.
     *
     * @param str the raw string from the script data
     * @param kind the operand kind: 0 = single int, 2 = comma-separated ints, others have no operands
     * @return parsed operand array, or null for kinds without operands
     */
    private static int[] parseOperands(String str, byte kind) {
        int[] result;

        switch (kind) {
            case 0: { // single int
                result = new int[1];
                result[0] = Integer.parseInt(str);
                break;
            }
            case 1: { // no operands
                result = null;
                break;
            }
            case 2: { // comma-separated ints
                // Each field is parsed as its own int, so a space or an empty field makes parseInt
                // throw.
                String[] operands = parseCommaFields(str);
                result = new int[operands.length];
                for (int i = 0; i < operands.length; i++) {
                    result[i] = Integer.parseInt(operands[i]);
                }
                break;
            }
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Splits a string at every comma.
     *
     * @param value the string to parse
     * @return array of field strings, or null if value is null
     */
    private static String[] parseCommaFields(String value) {
        if (value == null) return null;

        Vector fields = new Vector();
        StringBuffer buffer = new StringBuffer();

        // Splits at each comma and keeps empty fields: "1,,2" gives "1", "", "2", and a trailing
        // comma adds a final empty field.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ',') {
                fields.addElement(buffer.toString());
                buffer.delete(0, buffer.toString().length()); // clear buffer
                if (value.charAt(i) != ',') {
                    buffer.append(value.charAt(i));
                }
            } else {
                buffer.append(c);
            }
        }

        // The text after the last comma is always added, so a string with no comma gives one field
        // and an empty string gives one empty field.
        fields.addElement(buffer.toString());
        String[] fieldArray = new String[fields.size()];
        fields.copyInto(fieldArray);
        return fieldArray;
    }

}
