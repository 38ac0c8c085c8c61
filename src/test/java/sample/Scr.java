package sample;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a compiled page script in the layout ScriptData reads: instruction pairs (opcode, index
 * of its operands) over a code pool, and a name table.
 */
public final class Scr {
    private final List<Integer> codes = new ArrayList<>();
    private final List<Integer> jumps = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public static int[] lit(int value) { return new int[] {0, value}; }
    public static int[] reg(int register) { return new int[] {-1, register}; }
    public static int[] loc(int index) { return new int[] {1, index}; }
    /** Expression stack slot k. */
    public static int[] slot(int k) { return new int[] {-2 - k, 0}; }

    /** Index of a name, added on first use. */
    public int name(String text) {
        if (!names.contains(text))
            names.add(text);
        return names.indexOf(text);
    }

    /** Instruction index of the next op, the value a jump takes. */
    public int at() { return jumps.size(); }

    /** An op with raw codes. */
    public Scr op(int opcode, int... raw) {
        jumps.add(opcode);
        jumps.add(codes.size());
        for (int c : raw)
            codes.add(c);
        return this;
    }

    /** An op whose operands are (kind, value) pairs, read with getValue. */
    public Scr ops(int opcode, int[]... operands) {
        List<Integer> raw = new ArrayList<>();
        for (int[] o : operands)
            for (int c : o)
                raw.add(c);
        return op(opcode, raw.stream().mapToInt(Integer::intValue).toArray());
    }

    /** A jump op (4, 9, 10) to a target set later by land; returns the code to patch. */
    public int jump(int opcode) {
        op(opcode, -1);
        return codes.size() - 1;
    }

    /** Makes the jump at code index land on the next op. */
    public Scr land(int code) {
        codes.set(code, at());
        return this;
    }

    /** Opcode 72, a text box; fields are the operand pairs at raw offsets 3 to 25. */
    public Scr box(int[] result, String text, int[]... fields) {
        return text(72, result, text, fields);
    }

    /** A text box op (72 or 102) with its fields from raw offset 3 on. */
    public Scr text(int opcode, int[] result, String text, int[]... fields) {
        List<Integer> raw = new ArrayList<>();
        raw.add(result[0]);
        raw.add(result[1]);
        raw.add(name(text));
        for (int[] f : fields)
            for (int c : f)
                raw.add(c);
        return op(opcode, raw.stream().mapToInt(Integer::intValue).toArray());
    }

    public byte[] bytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(1);
            out.writeUTF("Ast2");
            out.writeInt(0);
            out.writeInt(codes.size());
            for (int c : codes)
                out.writeInt(c);
            out.writeInt(names.size());
            for (String n : names)
                out.writeUTF(n);
            out.writeInt(jumps.size());
            for (int j : jumps)
                out.writeInt(j);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
