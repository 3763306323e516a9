/*
 * Inserts a cover image into an MP4 file in place. writeCover walks the box chain moov, udta,
 * meta, ilst with searchSubAtom, builds a covr box wrapping a data box that holds the image bytes,
 * and writes it right after the first child of ilst, shifting the rest of the file down. It then
 * adds the inserted size to the size field of each of the four enclosing boxes and closes the
 * file, so one parser serves one writeCover call.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.mp4;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class Mpg4Parser {
    private RandomAccessFile file;

    public Mpg4Parser(RandomAccessFile file) {
        this.file = file;
    }

    public Mpg4Parser(String path) throws FileNotFoundException {
        // Opened in read-write mode because writeCover changes the file in place.
        this.file = new RandomAccessFile(path, "rw");
    }

    /**
     * Overwrites the four-byte size at the start of the box with its parsed length plus the
     * increment; the Atom object keeps its old length, so every call adds to the length read at
     * search time.
     */
    private void increaseSizeOfAtom(Atom atom, int sizeIncrement) throws IOException {
        file.seek(atom.getPosition());
        byte[] bytes = Utils.lengthToBytes(atom.getLength() + sizeIncrement);
        file.write(bytes);
    }

    private Atom searchAtom(long start, long end, String atomName) throws IOException {
        Atom atom;
        byte[] bytes = new byte[8];

        file.seek(start);
        while(file.read(bytes) != -1){
            atom = new Atom(bytes, start);
            if(atomName.equals(atom.getName())){
                return atom;
            }

            start += atom.getLength();
            if(start < end || end < 0) {
                file.seek(start);
            }else{
                return null;
            }
        }

        return null;
    }

    /**
     * A null parent scans the whole file from offset 0 with no bound; otherwise the scan starts
     * past the parent's 8-byte header and stops once the next header would start at or past the
     * parent's end.
     */
    private Atom searchSubAtom(Atom subAtom, String atomName) throws IOException {
        long start = 0;
        long end = -1;
        Atom atom;
        if(subAtom != null){
            start = subAtom.getPosition() + 8;
            end = subAtom.getPosition() + subAtom.getLength();
        }

        byte[] bytes = new byte[8];

        file.seek(start);
        cycle_read:while(file.read(bytes) != -1){
            // a header starting with four zero bytes is skipped by 4 bytes
            for(int i = 0; i < 4; i++){
                if((bytes[i] & 0xFF) != 0){
                    atom = new Atom(bytes, start);
                    // an empty name takes the first child
                    if(atomName.isEmpty() || atomName.equals(atom.getName())){
                        return atom;
                    }

                    start += atom.getLength();
                    if(start < end || end < 0) {
                        file.seek(start);
                    }else{
                        return null;
                    }

                    continue cycle_read;
                }
            }
            start += 4;
            file.seek(start);
        }

        return null;
    }

    public void writeCover(InputStream stream) throws IOException {

        Atom moovAtom = searchSubAtom(null, "moov");
        Atom moovChildAtom = searchSubAtom(moovAtom, "udta");
        Atom metaAtom = searchSubAtom(moovChildAtom, "meta");
        Atom ilstAtom = searchSubAtom(metaAtom, "ilst");
        // Only the position and length of this first ilst child are used: the cover goes directly
        // after it.
        Atom ilstChildAtom = searchSubAtom(ilstAtom, "");

        // Each lookup must succeed: a null result makes toString throw NullPointerException before
        // anything is written.
        Log.e("TAG", moovAtom.toString());
        Log.e("TAG", moovChildAtom.toString());
        Log.e("TAG", metaAtom.toString());
        Log.e("TAG", ilstAtom.toString());
        Log.e("TAG", ilstChildAtom.toString());

        char[] covrName = new char[]{'c', 'o', 'v', 'r'};
        // "data", then its type (13: JPEG) and a zero locale
        char[] dataName = new char[]{'d', 'a', 't', 'a', 0, 0, 0, 13, 0, 0, 0, 0};

        byte[] imageBytes = Utils.toByteArray(stream);

        // The data box's 16 header bytes are its size field plus the 12 dataName bytes, and covr
        // adds its own 8, so a 1000-byte image gives covr 1024 and data 1016.
        byte[] covrLength = Utils.lengthToBytes(imageBytes.length + 24);
        byte[] covrNameBytes = Utils.charsToBytes(covrName);
        byte[] dataLength = Utils.lengthToBytes(imageBytes.length + 16);
        byte[] dataNameBytes = Utils.charsToBytes(dataName);

        byte[] coverAtom = new byte[imageBytes.length + 24];
        int currentLength = 0;

        Utils.copy(covrLength, coverAtom, currentLength);
        currentLength += covrLength.length;

        Utils.copy(covrNameBytes, coverAtom, currentLength);
        currentLength += covrNameBytes.length;

        Utils.copy(dataLength, coverAtom, currentLength);
        currentLength += dataLength.length;

        Utils.copy(dataNameBytes, coverAtom, currentLength);
        currentLength += dataNameBytes.length;

        Utils.copy(imageBytes, coverAtom, currentLength);
        currentLength += imageBytes.length;

        // Example: a first child at offset 1000 with length 200 puts the cover at 1200; everything
        // from there to the end of the file is held in memory as tail.
        long insertPosition = ilstChildAtom.getPosition() + ilstChildAtom.getLength();
        byte[] tail = new byte[(int) (file.length() - insertPosition)];
        file.seek(insertPosition);
        file.readFully(tail);

        file.setLength(file.length() + coverAtom.length);

        file.seek(insertPosition);
        file.write(coverAtom);
        // what followed the first ilst child moves up behind the cover
        file.write(tail);

        // Sizes are patched after the insert; all four boxes start before the insert point, so the
        // shift leaves their headers where they were found.
        increaseSizeOfAtom(ilstAtom, coverAtom.length);
        increaseSizeOfAtom(metaAtom, coverAtom.length);
        increaseSizeOfAtom(moovChildAtom, coverAtom.length);
        increaseSizeOfAtom(moovAtom, coverAtom.length);

        file.close();
    }

    public void writeCover(String path) throws IOException {
        writeCover(new FileInputStream(path));
    }
}
