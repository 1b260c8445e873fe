/*
 * Decodes a DICOM image from a byte array or a file. Each public entry point checks the marker
 * after the 128-byte preamble, then walks the data elements from offset 132 with readDataElement,
 * which records each value as a packed position/length pair instead of copying it. grabImage
 * collects the transfer syntax, photometric interpretation, rows, columns, bits allocated and the
 * pixel data list. It then copies one frame's bytes and hands them to a JPEG, JPEG 2000 or JPEG
 * lossless decoder or to getUncompressed. Each public call replaces the shared reader field before
 * the static helpers use it, and the two value readers restore the reader position so the element
 * walk continues where it stopped.
 */
package com.fenrevia.image.dicom;

import com.fenrevia.image.DataByteLittle;
import com.fenrevia.image.DataFileLittle;
import com.fenrevia.image.DataReader;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.ToolBinary;
import com.fenrevia.image.ToolGray;
import com.fenrevia.image.ToolGray16;
import com.fenrevia.image.ToolRGB;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg2000.Jpeg2000Decoder;
import com.fenrevia.image.jpeglossless.JpegLosslessDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
  <p>This class is used to decode a DICOM image.</p>
<p>
Images can be read from a byte array or a File, either the first frame with read(data)
or a given frame (starting from 1) with read(frameNumber, data).
</p>
<p>
getFrameCount() returns the number of frames found in the pixel data.
</p>
 */
public class DicomDecoder extends JDeliImage {

    /** DataReader used to read data from the file */
    private DataReader reader;
	
	// VR int 
	private static final int AE = 0x4145 ; //  16709
	/**
	 * Each VR constant packs the two VR bytes as readDataElement reads them, first byte in the
	 * high half, so one switch on the combined value picks the length layout.
	 */
	private static final int AS = 0x4153 ; //  16723
	private static final int AT = 0x4154 ; //  16724
	private static final int CS = 0x4353 ; //  17235
	private static final int DA = 0x4441 ; //  17473
	private static final int DS = 0x4453 ; //  17491
	private static final int DT = 0x4454 ; //  17492
	private static final int FD = 0x4644 ; //  17988
	private static final int FL = 0x464C ; //  17996
	private static final int IS = 0x4953 ; //  18771
	private static final int LO = 0x4C4F ; //  19535
	private static final int LT = 0x4C54 ; //  19540
	private static final int OB = 0x4F42 ; //  20290
	private static final int OD = 0x4F44 ; //  20292
	private static final int OF = 0x4F46 ; //  20294
	private static final int OW = 0x4F57 ; //  20311
	private static final int PN = 0x504E ; //  20558
	private static final int SH = 0x5348 ; //  21320
	private static final int SL = 0x534c ; //  21324
	private static final int SQ = 0x5351 ; //  21329
	private static final int SS = 0x5353 ; //  21331
	private static final int ST = 0x5354 ; //  21332
	private static final int TM = 0x544d ; //  21581
	private static final int UI = 0x5549 ; //  21833
	private static final int UL = 0x554C ; //  21836
	private static final int UN = 0x554E ; //  21838
	private static final int US = 0x5553 ; //  21843
	private static final int UT = 0x5554 ; //  21844
	private static final int QQ = 0x3F3F ; //  16191

	
	/**
	 * Decodes frame index 0; if the marker bytes are not at offset 128 an IOException is thrown
	 * before any element is parsed.
	 */
	public BufferedImage read(final byte[] dicomData) throws Exception {

		reader = new DataByteLittle(dicomData);
	
        // The 128-byte preamble precedes the four-byte marker; after the check the reader sits at
        // 132, the same place grabImage restarts from.
        reader.moveTo(128);
        final int[] dicm = {0x44, 0x49, 0x43, 0x4D};
        for (int i = 0; i < 4; i++) if (reader.getU8() != dicm[i]) throw new IOException("Not a Valid DICOM file");
        
        final BufferedImage img = grabImage(0, reader);
        
        reader.close();
		
		return img;
	}

	/**
	 * Same steps as the byte-array variant, with bytes read from the file through DataFileLittle.
	 */
	public BufferedImage read(final File dicomFile) throws Exception {
		
		reader = new DataFileLittle(dicomFile);
	
        reader.moveTo(128);
        final int[] dicm = {0x44, 0x49, 0x43, 0x4D};
        for (int i = 0; i < 4; i++) if (reader.getU8() != dicm[i]) throw new IOException("Not a Valid DICOM file");

        final BufferedImage img = grabImage(0, reader);
        reader.close();
		
		return img;
	}
		
	/**
	 * frameNumber is 1-based: frame 3 maps to index 2 of the pixel data list; zero is rejected up
	 * front, and a number past the last entry fails in List.get.
	 */
	public BufferedImage read(final int frameNumber, final File dicomFile) throws Exception {
		
		if (frameNumber == 0) throw new Exception("frameNumber should start from 1");

		reader = new DataFileLittle(dicomFile);
	
        reader.moveTo(128);
        final int[] dicm = {0x44, 0x49, 0x43, 0x4D};
        for (int i = 0; i < 4; i++) if (reader.getU8() != dicm[i]) throw new IOException("Not a Valid DICOM file");
        
        final BufferedImage img = grabImage(frameNumber-1, reader);
        reader.close();
		
		return img;
	}

    public BufferedImage read(final int frameNumber, final byte[] dicomData) throws Exception {
        if (frameNumber == 0) throw new Exception("frameNumber should start from 1");

        reader = new DataByteLittle(dicomData);

        reader.moveTo(128);
        final int[] dicm = {0x44, 0x49, 0x43, 0x4D};
        for (int i = 0; i < 4; i++) if (reader.getU8() != dicm[i]) throw new IOException("Not a Valid DICOM file");

        final BufferedImage img = grabImage(frameNumber-1, reader);

        reader.close();
        
        return img;
    }

    /**
     * Counts the entries in the pixel data list: one per fragment item for encapsulated data, or
     * one for pixel data with a defined nonzero length; returns 0 when no pixel data element is
     * found.
     */
    public int getFrameCount(final byte[] dicomData) throws IOException {

        reader = new DataByteLittle(dicomData);

        reader.moveTo(128);
        final int[] dicm = {0x44, 0x49, 0x43, 0x4D};
        for (int i = 0; i < 4; i++) if (reader.getU8() != dicm[i]) throw new IOException("Not a Valid DICOM file");
        final List<Long> list = grabPixelList(reader);

        if (list == null) return 0;
        return list.size();
    }

    public int getFrameCount(final File dicomFile) throws IOException {

        reader = new DataFileLittle(dicomFile);

        reader.moveTo(128);
        final int[] dicm = {0x44, 0x49, 0x43, 0x4D};
        for (int i = 0; i < 4; i++) if (reader.getU8() != dicm[i]) throw new IOException("Not a Valid DICOM file");
        final List<Long> list = grabPixelList(reader);

        if (list == null) return 0;
        return list.size();
    }

    /**
     * Unpacks an offset built by readDataElement (position in the high 32 bits, length in the low
     * 32) and copies that many bytes into a new array, putting the reader back so a scan in
     * progress is undisturbed.
     */
    private static byte[] getBytesFromOffsets(final DataReader reader, final long offset) throws IOException {
        final int off = (int) (offset>>>32);
        final int len = (int) offset;

        // The length is compared with the bytes left after off rather than adding off+len, which
        // could overflow int; e.g. off 100, len 50 in a 120-byte source gives 50 > 20 and throws.
        if (off < 0 || len < 0 || len > reader.getLength() - off) {
            throw new IOException("Invalid data offset");
        }

        final byte[] data = new byte[len];

        final int old = reader.getPosition();
        reader.moveTo(off);
        reader.read(data);
        reader.moveTo(old);

        return data;
    }

    /**
     * Reads an unsigned integer at the packed position, choosing the read width from the packed
     * length; lengths outside 1 to 4 leave the value 0, and length 3 reads two bytes.
     */
    private static int getIntFromOffsets(final DataReader reader, final long offset) throws IOException {
        final int off = (int) (offset>>>32);
        final int len = (int) offset;

        final int old = reader.getPosition();
        reader.moveTo(off);

        int value = 0;
        switch (len) {
            case 1:
                value = reader.getU8();
                break;
            case 2:
                value = reader.getU16();
                break;
            case 3:
                value = reader.getU16();
                break;
            case 4:
                value = reader.getU32();
                break;
        }

        reader.moveTo(old);

        return value;
    }

    /**
     * Walks elements from 132 and returns the offsets of the first pixel data element met, or null
     * once fewer than 4 bytes remain without one.
     */
    private static List<Long> grabPixelList(final DataReader reader) throws IOException {
        reader.moveTo(132);

        do {
            final DataElement element = readDataElement(reader);

            if (element.tag == Tags.PixelData) return element.dataOffsets;

        } while (reader.getPosition()+4 <= reader.getLength());

        return null;
    }

    /**
     * Scans the whole element stream, so a later element with the same tag overwrites an earlier
     * value, then decodes one frame. Absent elements keep the defaults: MONOCHROME1, 8 bits
     * allocated, and 0 rows and columns.
     */
    private static BufferedImage grabImage(final int frame, final DataReader reader) throws Exception {

        List<Long> pixList = null;

        byte[] syntax = null;
        String photometric = "MONOCHROME1";
        int rows = 0;
        int columns = 0;
        int bitsAllocated = 8;

        reader.moveTo(132);

        do {
            final DataElement element = readDataElement(reader);

            switch (element.tag) {
                case Tags.TransferSyntaxUID:
                    syntax = getBytesFromOffsets(reader, element.dataOffsets.get(0));
                    break;

                case Tags.PhotometricInterpretation:
                    // trim drops padding at or below space, so getUncompressed compares bare words
                    // such as MONOCHROME2.
                    photometric = new String(getBytesFromOffsets(reader, element.dataOffsets.get(0))).trim();
                    break;

                case Tags.Rows:
                    rows = getIntFromOffsets(reader, element.dataOffsets.get(0));
                    break;
                case Tags.Columns:
                    columns = getIntFromOffsets(reader, element.dataOffsets.get(0));
                    break;

                case Tags.BitsAllocated:
                    bitsAllocated = getIntFromOffsets(reader, element.dataOffsets.get(0));
                    break;

                case Tags.PixelData:
                    pixList = element.dataOffsets;
                    break;
            }

        } while (reader.getPosition()+4 <= reader.getLength());

        if (pixList == null) throw new IOException("no pixels found");

        // Only the selected entry's bytes are copied, not the whole pixel data.
        final byte[] pixData = getBytesFromOffsets(reader, pixList.get(frame));

        if (syntax != null) {

            // UI values of odd length carry a trailing NUL pad byte, which trim removes before the
            // comparisons.
            final String syntaxStr = new String(syntax).trim();
            // Each branch groups the transfer syntax UIDs sent to one decoder; a UID not listed
            // falls through to the exception below.
            if 		(syntaxStr.equals("1.2.840.10008.1.2.4.90") ||
                    syntaxStr.equals("1.2.840.10008.1.2.4.91") ||
                    syntaxStr.equals("1.2.840.10008.1.2.4.92") ||
                    syntaxStr.equals("1.2.840.10008.1.2.4.93")) {

                final Jpeg2000Decoder decoder = new Jpeg2000Decoder();
                return decoder.read(pixData);

            } else if (syntaxStr.equals("1.2.840.10008.1.2.4.50") ||
                    syntaxStr.equals("1.2.840.10008.1.2.4.51")){

                final JpegDecoder decoder = new JpegDecoder();
                return decoder.read(pixData);

            } else if (syntaxStr.equals("1.2.840.10008.1.2.4.57") ||
                    syntaxStr.equals("1.2.840.10008.1.2.4.70")) {

                final JpegLosslessDecoder decoder = new JpegLosslessDecoder();
                return decoder.read(pixData);

            } else if (syntaxStr.equals("1.2.840.10008.1.2")){
                // The implicit-VR syntax takes the same uncompressed path because
                // readDataElement's fallback branch has already absorbed the missing VR bytes.
                return getUncompressed(photometric,rows,columns, bitsAllocated, pixData);
            } else if (syntaxStr.equals("1.2.840.10008.1.2.1")){ //Explicit VR Little Endian
                return getUncompressed(photometric,rows,columns, bitsAllocated, pixData);
            }

            throw new IOException("Transfer Syntax UID : " + syntaxStr + " is not supported yet");
        }

        // With no transfer syntax element, the codec is sniffed from the first two pixel bytes
        // read big-endian: 0xFFD8 starts a JPEG stream, and anything else goes to the JPEG 2000
        // decoder.
        final int firstUSHORT = ((pixData[0] & 0xFF) << 8) | (pixData[1] & 0xFF);

        if (firstUSHORT == 0xFFD8) {
            final JpegDecoder decoder = new JpegDecoder();
            return decoder.read(pixData);

        }

        final Jpeg2000Decoder decoder = new Jpeg2000Decoder();
        return decoder.read(pixData);
    }

    /**
     * Reads one element header at the current position and leaves the reader just past the value,
     * so repeated calls walk the stream; only the value's position and length are kept.
     */
    private static DataElement readDataElement(final DataReader reader) throws IOException {

        final int group = reader.getU16();
        final int element = reader.getU16();

        // e.g. group 0x0028 and element 0x0010 give 0x00280010, the Rows tag.
        final int tag = (group << 16) | element;

        final int byte0 = reader.getU8();
        final int byte1 = reader.getU8();


        // The two bytes after the tag are tried as an explicit VR; if they match no known VR the
        // element is treated as implicit, and they become the low half of a 4-byte length.
        int vr = (byte0 << 8) | byte1;

        int vl;
        switch (vr) {
            case OB:
            case UN:
            case OW:
            case SQ:
            case OF:
            // These VRs have two reserved bytes followed by a 32-bit length.
            case UT: {
                reader.getU16(); // skip 2
                vl = reader.getU32();
                break;
            }

            case FL:
            case SL:
            case SH:
            case ST:
            case SS:
            case AE:
            case QQ:
            case AS:
            case CS:
            case DA:
            case DS:
            case DT:
            case PN:
            case FD:
            case OD:
            case AT:
            case IS:
            case LO:
            case LT:
            case TM:
            case UI:
            case UL:
            // The other known VRs carry a 16-bit length right after the VR.
            case US: {
                vl = reader.getU16();
                break;
            }

            default: { // use Implicit mode
                vr = 0;
                final int byte2 = reader.getU8();
                final int byte3 = reader.getU8();
                // byte0 and byte1 were the first two length bytes, so the little-endian length is
                // rebuilt from all four; e.g. bytes 04 00 00 00 give 4. vr is set to 0 to mark
                // implicit mode.
                vl = (byte3<<24) | (byte2<<16) | (byte1<<8) | byte0;
                break;
            }
        }

        // An all-ones (undefined) length becomes 0, which sends pixel data to the fragment reader;
        // any other such element skips nothing, so its nested items are then walked as ordinary
        // elements.
        if (vl==-1) vl=0;

        // Rejects negative lengths (implicit lengths with the top bit set) and lengths running
        // past the end, so skip never leaves the data.
        if (vl < 0 || vl > reader.getLength() - reader.getPosition()) {
            throw new IOException("Invalid element length " + (vl & 0xFFFFFFFFL));
        }

        final DataElement ele = new DataElement();
        ele.tag = tag;
        ele.vl = vl;
        ele.vr = vr;

        //read sequence - as tag can be 0xFFFE E000 but vl is defined
        if (vl==0) {
            // Zero-length pixel data is treated as encapsulated and its fragments are listed; any
            // other zero-length element gets an entry of length 0 at the current position.
            if (tag ==Tags.PixelData) ele.dataOffsets = readPixelOffsets(reader);
            else ele.dataOffsets.add((long) reader.getPosition()<<32);
        } else {

            // Packs position and length into one long, e.g. position 0x200 and length 6 give
            // 0x0000020000000006; vl is non-negative here, so OR-ing it leaves the high half
            // intact.
            final long offset = (((long) reader.getPosition()) << 32) | vl;
            reader.skip(vl);
            ele.dataOffsets.add(offset);
        }

        return ele;
    }

    /**
     * Collects one offset per item after the first, stopping at the sequence delimiter tag, which
     * is not added; each item goes through readDataElement, so its data is skipped and only its
     * position and length are stored.
     */
    private static List<Long> readPixelOffsets(final DataReader reader) throws IOException {
        // the first item is skipped
        readDataElement(reader);

        boolean isEndOfSequence = false;

        final List<Long> temp = new ArrayList<>();

        while (!isEndOfSequence) {
            // Eight bytes are needed for the next tag and length; this stops the loop at the end
            // of the data when the delimiter is missing.
            if (reader.getPosition() + 8 > reader.getLength()) {
                throw new IOException("Unexpected end of pixel data");
            }
            final DataElement item = readDataElement(reader);
            isEndOfSequence = (item.tag == Tags.EndOfSequence);
            if (!isEndOfSequence) {
                temp.addAll(item.dataOffsets);
            }
        }

        return temp;
    }

    /**
     * Wraps raw pixel bytes in a tool image chosen by photometric interpretation and bits
     * allocated, with Rows as height and Columns as width. Returns null for photometric values
     * other than MONO* or RGB, and for monochrome depths other than 8, 16 or below 8.
     */
    private static BufferedImage getUncompressed(final String chrome, final int height, final int width, final int bps, final byte[] pixData) {
        if (chrome.startsWith("MONO")) {

            if (chrome.equals("MONOCHROME1")){ //0 is white otherwise (MONOCHROME2)

                for(int i=0;i<pixData.length;i++){
                    // Complements every byte in place, e.g. 0x10 becomes 0xEF; for 16-bit samples
                    // complementing both bytes complements the whole value, so one pass serves
                    // both depths. pixData is a fresh copy from getBytesFromOffsets.
                    pixData[i]= (byte) ~(pixData[i]&0xFF);
                }
            }
            if (bps==8) {
                final ToolGray gray = new ToolGray(width, height);
                gray.setData(pixData);
                return gray.getBufferedImage();
            } else if (bps==16) {
                final ToolGray16 gray = new ToolGray16(width, height);
                gray.setData(pixData);
                return gray.getBufferedImage();
            } else if (bps<8) {
                // Below 8 bits, the bit depth is passed on to ToolBinary.
                final ToolBinary gray = new ToolBinary(width, height, bps);
                gray.setData(pixData);
                return gray.getBufferedImage();
            }

        } else if (chrome.startsWith("RGB")) {

            // RGB data is used as given, with no check on bits allocated.
            final ToolRGB rgb = new ToolRGB(width, height);
            rgb.setData(pixData);
            return rgb.getBufferedImage();
        }

        return null;
    }

}
