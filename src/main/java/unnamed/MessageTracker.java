/*
 * Keeps SMS send rules and a per-slot count of sends, and writes those counts to a record store so
 * they survive restarts. A caller passes code, group, subgroup and slot. select then either loads
 * a stored entry for that slot or builds a fresh rule through ActionPart.create, and it leaves the
 * chosen rule and its counters in shared fields that the query methods and sendMessage read.
 * Counted sends update the entries table and rewrite the whole store through persist, and the
 * MIDlet constructor reads it back through restore. The static helpers wrap RecordStore calls and
 * turn failures into false or null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MessageTracker {
    private byte state;
    /**
     * Holds stored StyleRecords keyed by Integer slot; sendMessage adds or keeps an entry only
     * while the slot's count is below the rule's maximum.
     */
    public Hashtable entries;
    public int slot;
    public int group;
    public int subgroup;
    /**
     * Holds the code of the rule in current. It is -1 until a rule is fetched, and fetchText
     * compares it to decide whether current can be reused.
     */
    private int code;
    /**
     * Holds the composite key of the last selection that missed entries; -1 means none yet, and 0
     * follows a hit on a stored entry.
     */
    public int lastKey;
    /**
     * True after select builds a new selection, which makes fetchText rebuild current instead of
     * returning the cached text.
     */
    public boolean dirty;
    public SmsRule current;
    /**
     * Counts sends for the current selection; sendMessage compares it against the rule's maximum.
     */
    public int sentCount;

    public MessageTracker(MIDlet mIDlet) {
        this.entries = new Hashtable();
        this.code = -1;
        this.lastKey = -1;
        this.dirty = false;
        this.current = null;
        this.sentCount = 0;
        this.state = (byte)0;
        // Loads stored entries at once, so queries made after construction already see earlier
        // send counts.
        restore();
    }

    // Each entry: five ints, a reserved zero, then the rule's fields (strings prefixed by a presence byte)
    private void persist() {
        ByteArrayOutputStream arrayOutputStream;
        ByteArrayOutputStream arrayOutputStream2 = arrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(arrayOutputStream2);
        try {
            // The count comes first so restore knows how many entries to read.
            dataOutputStream.writeInt(this.entries.size());
            Enumeration enumeration = this.entries.elements();
            while (enumeration.hasMoreElements()) {
                StyleRecord styleRecord;
                StyleRecord styleRecord2 = styleRecord = (StyleRecord)((Object) enumeration.nextElement());
                dataOutputStream.writeInt(styleRecord2.sentCount);
                dataOutputStream.writeInt(styleRecord2.group);
                dataOutputStream.writeInt(styleRecord2.subgroup);
                dataOutputStream.writeInt(styleRecord2.slot);
                dataOutputStream.writeInt(styleRecord2.code);
                dataOutputStream.writeInt(0);
                DataOutputStream dataOutputStream2 = dataOutputStream;
                // Rule fields go out in the order restore reads them: maximum count, secondary
                // text, secondary number, value, primary text, primary number, text; changing one
                // side means changing the other.
                dataOutputStream2.writeInt(styleRecord2.current.getMaxCount());
                String string;
                if ((string = styleRecord2.current.getSecondaryText()) == null) {
                    dataOutputStream2.writeByte(0);
                } else {
                    dataOutputStream2.writeByte(1);
                    dataOutputStream2.writeUTF(string);
                }
                if ((string = styleRecord2.current.getSecondaryNumber()) == null) {
                    dataOutputStream2.writeByte(0);
                } else {
                    dataOutputStream2.writeByte(1);
                    dataOutputStream2.writeUTF(string);
                }
                dataOutputStream2.writeInt(styleRecord2.current.getValue());
                if ((string = styleRecord2.current.getPrimaryText()) == null) {
                    dataOutputStream2.writeByte(0);
                } else {
                    dataOutputStream2.writeByte(1);
                    dataOutputStream2.writeUTF(string);
                }
                if ((string = styleRecord2.current.getPrimaryNumber()) == null) {
                    dataOutputStream2.writeByte(0);
                } else {
                    dataOutputStream2.writeByte(1);
                    dataOutputStream2.writeUTF(string);
                }
                if ((string = styleRecord2.current.getText()) == null) {
                    dataOutputStream2.writeByte(0);
                    // A null text skips the two writes below and moves on to the next entry.
                    continue;
                }
                dataOutputStream2.writeByte(1);
                dataOutputStream2.writeUTF(string);
            }
            // The whole table is serialized before storage is touched, so an exception while
            // writing jumps to the catch and leaves the store alone.
            byte[] byArray = arrayOutputStream2.toByteArray();
            RecordStore recordStore;
            String name = "dangle";
            SceneStore.deleteStore("dangle");
            if ((recordStore = SceneStore.openStore(name)) != null) {
                try {
                    // A failure in addRecord is ignored, and the store is closed either way.
                    recordStore.addRecord(byArray, 0, byArray.length);
                }
                catch (Exception exception) {
                }
                SceneStore.closeStore(recordStore);
                return;
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * If no data is found, entries keeps what it held. Because the table is cleared first and
     * filled as it goes, a read error part-way keeps the entries read so far.
     */
    private void restore() {
        byte[] byArray;
        if ((byArray = SceneStore.readStore("dangle")) == null) {
            return;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            this.entries.clear();
            int n = dataInputStream.readInt();
            for (int i = 0; i < n; ++i) {
                // Reads sentCount, group, subgroup, slot and code in persist's order, then skips
                // the reserved int.
                int n2 = dataInputStream.readInt();
                int n3 = dataInputStream.readInt();
                int n4 = dataInputStream.readInt();
                int n5 = dataInputStream.readInt();
                int n6 = dataInputStream.readInt();
                dataInputStream.readInt();
                SmsRule smsRule = new SmsRule();
                smsRule.setMaxCount(dataInputStream.readInt());
                int n8 = dataInputStream.readByte();
                if (n8 != 0) {
                    smsRule.setSecondaryText(dataInputStream.readUTF());
                }
                n8 = dataInputStream.readByte();
                if (n8 != 0) {
                    smsRule.setSecondaryNumber(dataInputStream.readUTF());
                }
                smsRule.setValue(dataInputStream.readInt());
                n8 = dataInputStream.readByte();
                if (n8 != 0) {
                    smsRule.setPrimaryText(dataInputStream.readUTF());
                }
                n8 = dataInputStream.readByte();
                if (n8 != 0) {
                    smsRule.setPrimaryNumber(dataInputStream.readUTF());
                }
                n8 = dataInputStream.readByte();
                if (n8 != 0) {
                    smsRule.setText(dataInputStream.readUTF());
                }
                // StyleRecord takes group, subgroup, slot, code, then sentCount, the same order
                // sendMessage uses; the entry is keyed by slot.
                StyleRecord styleRecord = new StyleRecord(n3, n4, n5, n6, n2, smsRule);
                this.entries.put(new Integer(n5), styleRecord);
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Reuses current only when it exists, is not dirty and has the same code; otherwise it
     * rebuilds current for the present group and subgroup.
     */
    public final String fetchText(int n) {
        if (this.current != null && !this.dirty && this.code == n) {
            return this.current.getText();
        }
        this.code = n;
        // Group and subgroup are zero-padded to three digits and the code to one, so group 5,
        // subgroup 12 and code 3 pass "005", "012" and "3". dirty is left as it is.
        this.current = ActionPart.create(MessageTracker.padNumber(this.group, 3), MessageTracker.padNumber(this.subgroup, 3), null, null, MessageTracker.padNumber(n, 1));
        return this.current.getText();
    }

    /**
     * Each query first calls select, so it reflects the stored entry for slot n4 when there is
     * one, or else a rule built from the arguments.
     */
    public final int queryValue(int n, int n2, int n3, int n4, int n5) {
        this.select(n, n2, n3, n4);
        return this.current.getValue();
    }

    public final int queryCount(int n, int n2, int n3, int n4, int n5) {
        this.select(n, n2, n3, n4);
        return this.current.getMaxCount();
    }

    public final int queryRemaining(int n, int n2, int n3, int n4, int n5) {
        this.select(n, n2, n3, n4);
        // queryCount selects again with the same arguments, which keeps the same selection, so
        // this is the maximum minus the sends already counted: a maximum of 5 after 2 sends gives
        // 3.
        return this.queryCount(n, n2, n3, n4, n5) - this.sentCount;
    }

    public final boolean hasTarget(int n, int n2, int n3, int n4, int n5) {
        this.select(n, n2, n3, n4);
        // Both the primary number and the primary text must be present, since the primary send
        // path uses them.
        if (this.current.getPrimaryNumber() != null && this.current.getPrimaryText() != null) {
            return true;
        }
        return false;
    }

    /**
     * Left-pads with zeros to width n2 and returns a string already that long or longer unchanged;
     * (7, 3) gives "007" and (1234, 3) gives "1234".
     */
    private static String padNumber(int n, int n2) {
        String string;
        if ((string = Integer.toString(n)).length() == n2) {
            return string;
        }
        StringBuffer stringBuffer = new StringBuffer();
        int n3 = string.length();
        while (n3++ < n2) {
            stringBuffer.append(0);
        }
        stringBuffer.append(string);
        return stringBuffer.toString();
    }

    /**
     * Parameters are code, group, subgroup and slot. A stored entry for the slot wins over the
     * arguments and restores its rule, counters and code.
     */
    private void select(int n, int n2, int n3, int n4) {
        Integer n5 = new Integer(n4);
        if (this.entries.containsKey(n5)) {
            StyleRecord styleRecord = (StyleRecord)this.entries.get(n5);
            this.current = styleRecord.current;
            this.dirty = false;
            this.group = styleRecord.group;
            this.subgroup = styleRecord.subgroup;
            this.slot = styleRecord.slot;
            // Zero means a later miss compares its key against 0, so it rebuilds unless its
            // computed key is 0.
            this.lastKey = 0;
            this.sentCount = styleRecord.sentCount;
            this.code = styleRecord.code;
            return;
        }
        // Packs slot, group and subgroup into one int: slot 2, group 5 and subgroup 7 give
        // 100000000 + 2000000 + 5000 + 7 = 102005007. The code n is not part of the key.
        int n6 = 100000000 + n4 * 1000000 + n2 * 1000 + n3;
        // A repeat of the last key changes nothing, so current and sentCount stay as they are.
        if (this.lastKey == -1 || n6 != this.lastKey) {
            this.group = n2;
            this.subgroup = n3;
            this.slot = n4;
            this.code = n;
            this.lastKey = n6;
            this.dirty = true;
            // dirty is set first so fetchText rebuilds current rather than reusing the previous
            // rule.
            this.fetchText(n);
            // A new selection with no stored entry starts from zero sends.
            this.sentCount = 0;
        }
    }

    // Sends the text message of the selected rule; true only when it was sent
    public final boolean sendMessage(int n, int n2, int n3, int n4, int n5) {
        MessageConnection messageConnection = null;
        try {
            this.select(n, n2, n3, n4);
            String string;
            // Mode 1 uses the primary number and text; any other mode uses the secondary pair.
            if (n5 == 1) {
                messageConnection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(this.current.getPrimaryNumber()).toString());
                string = this.current.getPrimaryText();
            } else {
                messageConnection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(this.current.getSecondaryNumber()).toString());
                string = this.current.getSecondaryText();
            }
            TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
            textMessage.setPayloadText(string);
            messageConnection.send(textMessage);
            messageConnection.close();
            // Clearing the reference stops the catch block from closing the connection a second
            // time.
            messageConnection = null;
            // Only mode 0 sends are counted and persisted; other modes return true without
            // touching entries.
            if (n5 == 0) {
                this.sentCount++;
                Integer key = new Integer(this.slot);
                // Reaching the rule's maximum drops the slot's entry and restarts the count: with
                // a maximum of 3, the first two sends store sentCount 1 and then 2, and the third
                // removes the entry.
                if (this.sentCount >= this.current.getMaxCount()) {
                    this.entries.remove(key);
                    this.sentCount = 0;
                } else if (this.entries.containsKey(key)) {
                    StyleRecord styleRecord = (StyleRecord)this.entries.get(key);
                    styleRecord.sentCount = this.sentCount;
                } else {
                    StyleRecord styleRecord = new StyleRecord(this.group, this.subgroup, this.slot, this.code, this.sentCount, this.current);
                    this.entries.put(key, styleRecord);
                }
                // Rewrites the whole store after each counted send, including after a removal.
                this.persist();
            }
            return true;
        }
        catch (Exception exception) {
            // Closes a connection opened before the failure, ignores any error from close, and
            // reports false.
            if (messageConnection != null) {
                try {
                    ((Connection)messageConnection).close();
                }
                catch (Exception exception2) {}
            }
            return false;
        }
    }

    /**
     * Neither creates entries nor restores from storage, so every field keeps its Java default.
     */
    public MessageTracker() {
    }

    /**
     * Opens without creating, so a missing store throws and yields false. An existing store with
     * no records also gives false, and the store is closed before returning.
     */
    public static boolean hasRecords(String string) {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore(string, false)) == null) {
                return false;
            }
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Opens the named store, creating it if absent; any RecordStore exception becomes null.
     */
    public static RecordStore openStore(String string) {
        try {
            return RecordStore.openRecordStore(string, true);
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Swallows exceptions from closing, so callers need no try block of their own.
     */
    public static void closeStore(RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Replaces a store's contents with a single record. listRecordStores returns null when this
     * suite has no stores, and then deletion is skipped; a failed delete or add is ignored.
     */
    public static void writeStore(String string, byte[] byArray) {
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore(string);
            }
            catch (Exception exception) {}
        }
        RecordStore recordStore;
        if ((recordStore = openStore(string)) == null) {
            return;
        }
        try {
            recordStore.addRecord(byArray, 0, byArray.length);
        }
        catch (Exception exception) {}
        closeStore(recordStore);
    }

    /**
     * Because openStore creates missing stores, reading an absent name leaves an empty store
     * behind and returns null once getRecord fails.
     */
    public static byte[] readStore(String string) {
        RecordStore recordStore;
        if ((recordStore = openStore(string)) != null) {
            try {
                // Record id 1 is the first record added to a new store, which is the single record
                // writeStore leaves.
                byte[] record = recordStore.getRecord(1);
                closeStore(recordStore);
                return record;
            }
            catch (Exception exception) {
                closeStore(recordStore);
                return null;
            }
        }
        closeStore(recordStore);
        return null;
    }
}
