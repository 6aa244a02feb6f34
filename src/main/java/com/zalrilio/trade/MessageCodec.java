/*
 * Converts tagged `Record` and `Table` objects to and from compressed byte arrays carried in
 * `Packet`s, and turns decoded records into trade objects. Serializing writes into a new `Packet`,
 * sets a message id (6 for a record, 2 for a table, 0 when given null), finalizes the message and
 * compresses it. Parsing reverses those steps: decompress, parse, treat message id 0 as null, then
 * read a `Record` or `Table`. Some records carry another serialized message inside a bytes field,
 * such as `parameterMap` and the matrix maps, so those values go through both layers. The `read*`
 * helpers work on an already parsed `Packet` and check its message id first.
 */
package com.zalrilio.trade;

import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.CharsetResolver;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class MessageCodec {

    /**
     * Copies every map entry into a fresh `Record`, casting each key and each value to `String`,
     * so any non-String entry raises `ClassCastException`. The record is serialized with
     * `serializeRecord` and stored as bytes under `parameterMap` on the given record, and that
     * same record object is returned. `extractParameterMap` reverses this.
     */
    public static com.zalrilio.i.tagged.Record putParameterMap(Map valueMap, com.zalrilio.i.tagged.Record record) throws PacketException, IOException {
        com.zalrilio.i.tagged.Record paramRecord = new com.zalrilio.i.tagged.Record();
        if (valueMap != null) {
            Object[] entrySet = valueMap.entrySet().toArray();
            //compose paramter as Record
            for (int i = 0; i < entrySet.length; i++) {
                paramRecord.putString(((String) ((Entry) entrySet[i]).getKey()), ((String) ((Entry) entrySet[i]).getValue()));
            }
            //convert Record to byte[]
            byte[] paramRecordByte = serializeRecord(paramRecord);
            //set field
            record.putBytes("parameterMap", paramRecordByte);
        } else {
            // The field is still written for a null map, so `extractParameterMap` later finds null
            // bytes and returns null.
            record.putBytes("parameterMap", null);
        }
        return record;
    }

    /**
     * 编码所有账户到传输包
     */
    public static com.zalrilio.i.tagged.Table encodeAll(ArrayList<ClientAccount> tickList, boolean encoding) throws PacketException, IOException {
        com.zalrilio.i.tagged.Table table = new com.zalrilio.i.tagged.Table();
        for (int i = 0; i < tickList.size(); i++) {
            table.addRecord(tickList.get(i).buildRequest(encoding));
        }
        return table;
    }

    public static HashMap decodeCodeMap(byte[] bd) throws com.zalrilio.packet.PacketException, IOException {
        // Parses the outer record, then `toCodeMap` decodes each field's bytes as a nested table.
        return toCodeMap(parseMessage(bd));
    }

    public static HashMap decodeNameMap(byte[] bd) throws com.zalrilio.packet.PacketException, IOException {
        return toNameMap(parseMessage(bd));
    }

    /**
     * Reverses `serializeRecord`. A null array returns null. The bytes are decompressed first,
     * then parsed by a `Packet` configured exactly as in `serializeRecord`. A parse failure throws
     * `PacketException`.
     */
    public static com.zalrilio.i.tagged.Record parseMessage(byte[] bd) throws com.zalrilio.packet.PacketException, IOException {
        if (null == bd) {
            return null;
        }
        ByteArrayBuffer bab = new ByteArrayBuffer(bd, bd.length, true);
        bd = bab.decompressed().getBuffer();
        com.zalrilio.packet.Packet packet = new com.zalrilio.packet.Packet(true, true,
            true, true, 1024, 1024, 1024);
        if (packet.parse(bd, bd.length)) {
            // Message id 0 is what `serializeRecord` writes for a null record, so a serialized
            // null comes back as null rather than as an empty record.
            if (packet.isHeaderEnabled() && (packet.getMsgId() == 0)) {
                return null;
            }
            return (com.zalrilio.i.tagged.Record) com.zalrilio.i.tagged.Record
                    .read(packet, new CharsetResolver());
        } else {
            throw new com.zalrilio.packet.PacketException(
                    "Fail to parse GMessage when converting byte[] to NResultSet.");
        }

    }

    /**
     * Same steps as `parseMessage`, but reads a `Table`. It pairs with `serializeList`.
     */
    public static com.zalrilio.i.tagged.Table parseMessageList(byte[] bd) throws com.zalrilio.packet.PacketException, IOException {
        if (null == bd) {
            return null;
        }
        ByteArrayBuffer bab = new ByteArrayBuffer(bd, bd.length, true);
        bd = bab.decompressed().getBuffer();
        com.zalrilio.packet.Packet packet = new com.zalrilio.packet.Packet(true, true,
            true, true, 1024, 1024, 1024);
        if (packet.parse(bd, bd.length)) {
            if (packet.isHeaderEnabled() && (packet.getMsgId() == 0)) {
                return null;
            }
            return (com.zalrilio.i.tagged.Table) com.zalrilio.i.tagged.Table
                    .read(packet, new CharsetResolver());
        } else {
            throw new com.zalrilio.packet.PacketException(
                    "Fail to parse GMessage when converting byte[] to NResultSet.");
        }

    }

    /**
     * Parses the record and flattens its fields through `toStringMap`.
     */
    public static HashMap decodeStringMap(byte[] bd) throws com.zalrilio.packet.PacketException, IOException {
        return toStringMap(parseMessage(bd));
    }

    /**
     * Produces one record per error log, via `toMessage`, in list order.
     */
    public static com.zalrilio.i.tagged.Table collectDataList(ArrayList<ErrorLog> dataset) {
        com.zalrilio.i.tagged.Table table = new com.zalrilio.i.tagged.Table();
        for (int i = 0; i < dataset.size(); i++) {
            table.addRecord(dataset.get(i).toMessage());
        }
        return table;
    }

    /**
     * Parse Wrapper to a NResultSet
     */
    public static ResultSetWrapper readWrapper(Packet packet) throws PacketException {
        if (packet.getMsgId() != 2) {
            throw new PacketException();
        }
        com.zalrilio.i.tagged.Table table = com.zalrilio.i.tagged.Table.read(packet, new CharsetResolver());
        return new ResultSetWrapper(table);
    }

    /**
     * Parse int value to a Integer Object
     */
    public static int readInt(Packet packet) throws PacketException {
        if (packet.getMsgId() != 1) {
            throw new PacketException();
        }
        int intValue = ((Integer) com.zalrilio.i.tagged.Tag.readUnnamed(packet).getValue());
        return intValue;
    }

    /**
     * Parse object to a Record Object
     */
    public static com.zalrilio.i.tagged.Record readRecord(Packet packet) throws PacketException {
        if (packet.getMsgId() != 6) {
            throw new PacketException();
        }
        com.zalrilio.i.tagged.Record record = com.zalrilio.i.tagged.Record.read(packet, new CharsetResolver());
        return record;
    }

    /**
     * Parse Object to a list
     */
    public static com.zalrilio.i.tagged.Table readMessageList(Packet packet) throws PacketException {
        if (packet.getMsgId() != 2) {
            throw new PacketException();
        }
        com.zalrilio.i.tagged.Table table = com.zalrilio.i.tagged.Table.read(packet, new CharsetResolver());
        return table;
    }

    /**
     * Reverses `putParameterMap`. The nested bytes are parsed as a record, and each field becomes
     * a map entry under its tag name with the tag's value. A missing or null `parameterMap` field
     * gives null.
     */
    public static Map extractParameterMap(com.zalrilio.i.tagged.Record response) throws PacketException, IOException {
        byte[] paramArr = response.getBytes("parameterMap");
        if (paramArr != null) {

            com.zalrilio.i.tagged.Record paramRecord = parseMessage(paramArr);
            HashMap hashMap = new HashMap();
            for (int i = 0; i < paramRecord.size(); i++) {
                com.zalrilio.i.tagged.Tag tag = paramRecord.getFieldAt(i);
                hashMap.put(tag.getName(), tag.getValue());
            }
            return hashMap;
        } else {
            return null;
        }

    }

    /**
     * Writes the record into a new `Packet` with message id 6. For null it writes nothing and uses
     * id 0, which `parseMessage` maps back to null. Only `packet.getLength()` bytes of the array
     * are passed to compression.
     */
    public static byte[] serializeRecord(com.zalrilio.i.tagged.Record record) throws com.zalrilio.packet.PacketException, IOException {
        Packet packet = new Packet(true, true, true, true, 1024, 1024, 1024);
        int msgType = 0;
        if (record != null) {
            record.write(packet, new CharsetResolver());
            msgType = 6;
        }
        packet.setMsgId((byte) msgType);
        packet.finalizeMessage();
        byte[] temp = packet.toByteArray(true);
        ByteArrayBuffer bab = new ByteArrayBuffer(temp, packet.getLength(), true)
            .compressed();
        return bab.toByteArray();
    }

    /**
     * Expects every field value to be a `byte[]` holding a serialized table. Record 0 of that
     * table builds the `MatrixPLKey` and record 1 the `MatrixPL`. A later field with an equal key
     * replaces the earlier entry.
     */
    public static HashMap toCodeMap(com.zalrilio.i.tagged.Record record) throws com.zalrilio.packet.PacketException, IOException {
        HashMap valueMap = new HashMap();
        for (int i = 0; i < record.size(); i++) {
            byte[] value = (byte[]) record.getFieldAt(i).getValue();
            com.zalrilio.i.tagged.Table table = parseMessageList(value);
            MatrixPLKey matrixPLKey = new MatrixPLKey(table.getRecord(0));
            MatrixPL matrixPL = new MatrixPL(table.getRecord(1));
            valueMap.put(matrixPLKey, matrixPL);
        }
        return valueMap;
    }

    /**
     * Uses the same nested-table layout as `toCodeMap`: record 0 builds the `MatrixRebaseKey` and
     * record 1 the `MatrixRebase`.
     */
    public static HashMap toNameMap(com.zalrilio.i.tagged.Record record) throws com.zalrilio.packet.PacketException, IOException {
        HashMap valueMap = new HashMap();
        for (int i = 0; i < record.size(); i++) {
            byte[] value = (byte[]) record.getFieldAt(i).getValue();
            com.zalrilio.i.tagged.Table table = parseMessageList((byte[]) value);
            MatrixRebaseKey matrixRebaseKey = new MatrixRebaseKey(table.getRecord(0));
            MatrixRebase matrixRebase = new MatrixRebase(table.getRecord(1));
            valueMap.put(matrixRebaseKey, matrixRebase);
        }
        return valueMap;
    }

    /**
     * Non-String values are stored unchanged. A String containing `!@#` becomes a `String[]` split
     * on that marker, and any piece equal to `null` becomes a real null. For example,
     * `a!@#null!@#b` gives `["a", null, "b"]`.
     */
    public static HashMap toStringMap(com.zalrilio.i.tagged.Record record) {
        HashMap valueMap = new HashMap();
        for (int i = 0; i < record.size(); i++) {
            com.zalrilio.i.tagged.Tag tag = record.getFieldAt(i);
            if (tag.getValue() instanceof String) {
                String orignStr = ((String) tag.getValue());
                if (orignStr.contains("!@#")) {
                    // `split` takes a regular expression, and `!@#` has no metacharacters, so it
                    // matches literally. Trailing empty pieces are dropped, so `a!@#` yields
                    // `["a"]`.
                    String[] strArr = orignStr.split("!@#");
                    for (int k = 0; k < strArr.length; k++) {
                        if (strArr[k].equals("null")) {
                            strArr[k] = null;
                        }
                    }
                    valueMap.put(tag.getName(), strArr);
                } else {
                    valueMap.put(tag.getName(), orignStr);
                }
            } else {
                Object tmpObj = tag.getValue();
                valueMap.put(tag.getName(), tmpObj);
            }
        }
        return valueMap;
    }

    /**
     * @param table
     * @throws com.zalrilio.i.tagged.FieldNotFoundException
     */
    public static ArrayList parseOrders(com.zalrilio.i.tagged.Table table) throws com.zalrilio.i.tagged.FieldNotFoundException {
        ArrayList tOrders = new ArrayList();
        Object order;
        for (int i = 0; i < (table.getRecordCount()); i++) {
            com.zalrilio.i.tagged.Record record = table.getRecord(i);
            String sObjName = ((com.zalrilio.i.tagged.StringField) record.getFieldByName("sObjName")).getString();
            if (sObjName.equals("FXClientProductParam")) {
                order = new ProductInfo(record);
            } else if (sObjName.equals("FXClientAccount")) {
                order = new DailyBalance(record);
            } else if (sObjName.equals("FXOrderOpen")) {
                order = new OrderDetail(record);
            } else if (sObjName.equals("FXOrderSettle")) {
                order = new SettlementRecord(record);
            } else if (sObjName.equals("FXLimitOpen")) {
                order = new LimitOpenOrder(record);
            } else if (sObjName.equals("FXLimitSettle")) {
                order = new LimitSettleOrder(record);
            } else if (sObjName.equals("ELInfo")) {
                order = new ErrorLog(record);
            } else {
                continue;
            }
            tOrders.add(order);
        }
        return tOrders;
    }

    /**
     * @param resultSet
     * @throws PacketException
     * @throws IOException
     */
    public static ArrayList parseItems(com.zalrilio.i.tagged.Table resultSet) throws com.zalrilio.packet.PacketException, IOException {

        ArrayList items = new ArrayList();

        for (int i = 0; i < resultSet.getRecordCount(); i++) {
            com.zalrilio.i.tagged.Record mRecord = resultSet.getRecord(i);
            ClientAccount ca = new ClientAccount(mRecord);
            items.add(ca);
        }
        return items;
    }

    /**
     * Mirrors `serializeRecord` for tables: it uses message id 2, or 0 for null, which matches the
     * id checked by `parseMessageList`, `readWrapper` and `readMessageList`.
     */
    public static byte[] serializeList(com.zalrilio.i.tagged.Table table) throws com.zalrilio.packet.PacketException, IOException {
        Packet packet = new Packet(true, true, true, true, 1024, 1024, 1024);
        int msgType = 0;
        if (table != null) {
            table.write(packet, new CharsetResolver());
            msgType = 2;
        }
        packet.setMsgId((byte) msgType);
        packet.finalizeMessage();
        byte[] temp = packet.toByteArray(true);
        ByteArrayBuffer bab = new ByteArrayBuffer(temp, packet.getLength(), true)
            .compressed();
        return bab.toByteArray();
    }

}
