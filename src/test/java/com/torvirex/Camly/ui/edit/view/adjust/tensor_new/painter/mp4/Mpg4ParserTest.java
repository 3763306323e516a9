/*
 * Builds mp4 files byte by byte from nested atoms, each made of a length that includes its own
 * eight header bytes, a four-letter name and a body. Each built file is written to a temporary
 * folder, and Mpg4Parser.writeCover adds the image from a stream or from a path. The whole
 * rewritten file is then compared with the same layout built with the covr item already in place,
 * so every length and every byte must match.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.mp4;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cover art written into a small mp4 (ftyp, moov with mvhd and udta/meta/ilst holding one
 * encoder item): it lands as a "covr" item after that item, the atoms around it grow by its size,
 * and whatever followed keeps its bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class Mpg4ParserTest {
    /**
     * The bytes open with FF D8 and close with FF D9, the JPEG start and end markers, with three
     * filler bytes between them.
     */
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    /**
     * An mdat atom with a six-byte payload, used as data after moov that must come through the
     * rewrite unchanged.
     */
    private static final byte[] MDAT = atom("mdat", "frames".getBytes(StandardCharsets.ISO_8859_1));

    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static byte[] atom(String name, byte[]... contents) {
        byte[] body = join(contents);
        // Adding 8 to the body length counts the header. For example, the cover's data atom has 8
        // + 7 = 15 body bytes, so its length is 23, and the covr atom wrapped around it is 31.
        return join(Utils.lengthToBytes(body.length + 8), name.getBytes(StandardCharsets.ISO_8859_1), body);
    }

    /** The file, with the given extra items after the encoder item and the given bytes after moov. */
    private static byte[] mp4(byte[] newItems, byte[] afterMoov) {
        // The encoder item's data atom carries 1 in its first word, while the cover's carries 13,
        // and the comparison expects these exact bytes.
        byte[] item = atom("\u00A9too", atom("data", new byte[]{0, 0, 0, 1, 0, 0, 0, 0}, "Lavf".getBytes(StandardCharsets.ISO_8859_1)));
        byte[] hdlr = atom("hdlr", new byte[8], "mdirappl".getBytes(StandardCharsets.ISO_8859_1), new byte[9]);
        // newItems go into ilst after the encoder item, so ilst, meta, udta and moov all grow by
        // their size, and ftyp does not.
        byte[] meta = atom("meta", new byte[4], hdlr, atom("ilst", item, newItems));
        return join(atom("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), new byte[]{0, 0, 2, 0}),
                atom("moov", atom("mvhd", new byte[100]), atom("udta", meta)), afterMoov);
    }

    private static byte[] cover() {
        // The expected cover item: a covr atom holding one data atom with type word 13 and the raw
        // IMAGE bytes.
        return atom("covr", atom("data", new byte[]{0, 0, 0, 13, 0, 0, 0, 0}, IMAGE));
    }

    private File file(byte[] bytes) throws Exception {
        // TemporaryFolder gives each test a fresh folder, so the fixed file name never clashes
        // between tests.
        File file = folder.newFile("video.mp4");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void theCoverIsAnItunesCovrItemHoldingTheJpeg() throws Exception {
        File file = file(mp4(new byte[0], new byte[0]));
        // The file is opened "rw" because writeCover changes it in place.
        new Mpg4Parser(new RandomAccessFile(file, "rw")).writeCover(new ByteArrayInputStream(IMAGE));
        // The expected bytes put the 31-byte covr after the encoder item, with every enclosing
        // length grown by 31.
        assertArrayEquals(mp4(cover(), new byte[0]), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theMediaDataAfterMoovMovesBehindTheCover() throws Exception {
        File file = file(mp4(new byte[0], MDAT));
        new Mpg4Parser(new RandomAccessFile(file, "rw")).writeCover(new ByteArrayInputStream(IMAGE));
        // The mdat atom must follow the enlarged moov byte for byte, moved back by the size of the
        // cover.
        assertArrayEquals(mp4(cover(), MDAT), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCoverIsWrittenIntoTheFileAtAPath() throws Exception {
        File file = file(mp4(new byte[0], new byte[0]));
        File image = folder.newFile("cover.jpg");
        Files.write(image.toPath(), IMAGE);
        // The path-based constructor and writeCover(String) must produce the same bytes as the
        // stream form.
        new Mpg4Parser(file.getPath()).writeCover(image.getPath());
        assertArrayEquals(mp4(cover(), new byte[0]), Files.readAllBytes(file.toPath()));
    }
}
