/*
 * Holds one MP4 box header: its file offset, its 32-bit size and its four-character name, either
 * given directly or decoded from the eight raw header bytes read at that offset.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.mp4;

public class Atom {
    private long length;
    private String name;
    private long position;

    public Atom(int length, String name, int position) {
        this.length = length;
        this.name = name;
        this.position = position;
    }

    public Atom(byte[] header, long position){
        this.position = position;
        parse(header);
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public long getPosition() {
        return position;
    }

    /**
     * Decodes the first four bytes as a big-endian unsigned size and the next four as the name;
     * for example, a header starting 00 00 01 00 gives length 256.
     */
    public void parse(byte[] bytes){
        if(bytes.length != 8){
            throw new IllegalArgumentException("header length mast be =8");
        }
        char[] chars = Utils.bytesToChar(bytes);

        long l = ((long) chars[0] << 24) | ((long) chars[1] << 16);
        l = ((long) chars[2] << 8) | l;
        l = ((long) chars[3]) | l;

        this.length = l;
        this.name = new String(chars, 4, 4);
    }

    @Override
    public String toString() {
        return position + "  "+name + "  " + length;
    }
}
