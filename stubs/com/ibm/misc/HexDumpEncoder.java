/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder: formats bytes as a hex dump
 * (offset, sixteen hex bytes, the printable characters) for debug output.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    /** The bytes as one line of hex pairs separated by spaces. */
    public String encode(byte[] data) {
        // Unlike the library's HexDumpEncoder, whose encode gives the same offset-and-text dump as
        // encodeBuffer, this stub gives one line of bare hex pairs.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    /** The bytes as a dump of sixteen bytes a line, each with its offset and its text. */
    public String encodeBuffer(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            sb.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    int b = data[i] & 0xff;
                    sb.append(String.format("%02X ", b));
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        return sb.toString();
    }
}
