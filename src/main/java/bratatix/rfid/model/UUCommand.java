/*
 * Collects display-update payloads for a tag panel and frames them for sending. The text, QR,
 * barcode, clear, refresh, query and bitmap methods each encode one or more byte payloads and
 * append them in order to m_data as DataBlocks tagged with a command and subcommand. The
 * append*Region helpers first center content inside a template rectangle and then call the
 * matching add method. toArrayWithBlockSize packs consecutive blocks with equal headers into
 * size-bounded frames, each ending in a CRC, the command bytes and the payload length. Callers add
 * content, take the frames, then call clear before reusing the instance.
 */
package bratatix.rfid.model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import bratatix.rfid.model.regionparams.UURegionBCParams;
import bratatix.rfid.model.regionparams.UURegionQRParams;
import bratatix.rfid.model.regionparams.UURegionTextParams;
import bratatix.utils.CRC;
import bratatix.utils.ListUtils;
import bratatix.uutemplates.model.BarcodeCustomizableArea;
import bratatix.uutemplates.model.QRCodeCustomizableArea;
import bratatix.uutemplates.model.TextCustomizableArea;
import bratatix.uutemplates.model.UUBCType;
import bratatix.uutemplates.model.UURegionFontType;
import bratatix.uutemplates.model.UURegionType;
import bratatix.uutemplates.model.UUTagType;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.fonts.TFont;
import bratatix.uutemplates.model.uiimage.UUImage;
import bratatix.uutemplates.model.uiimage.UUImageDesc;

public class UUCommand {

    public static final int UUCOMMAND_MAX_CUSTOM_AREAS = 8;

    /**
     * Version and level are masked with 3 when packed, so each takes two bits; scale is a single
     * bit, so only 0 or 1 passes.
     */
    private static final int MAX_VERSION = 3;
    private static final int MAX_LEVEL = 3;
    private static final int MAX_SCALE = 1;

    /**
     * The limits apply to encoded byte counts, not character counts.
     */
    private static final int MAX_TEXT_LENGTH = 44;
    private static final int MAX_QR_TEXT_LENGTH = 44;
    private static final int MAX_BC_TEXT_LENGTH = 32; //size in bytes for non numeric barcodes

    public static final int MAX_QR_REGIONS = 1;
    /**
     * The default image fragment size includes the 8-byte fragment header that addBitmap writes,
     * leaving 120 bytes of image data per fragment.
     */
    private static final int IMG_BLOCK_SIZE = 128;
    public static final int IMG_BLOCK_HEADER_SIZE = 8;

    /**
     * The region index goes into the high nibble of the header's first byte; the add methods
     * reject indices of 8 or more.
     */
    public static final int NUM_REGIONS = UUCOMMAND_MAX_CUSTOM_AREAS;
    /**
     * This is the default payload limit per frame when toArrayWithBlockSize gets 0; the padding,
     * CRC and header bytes come on top of it.
     */
    public static final int BLOCK_SIZE = 160;

    private int panelWidth;
    private int panelHeight;
    private UUTagType tagType;
    /**
     * This queue keeps insertion order, which is also the order in which the payloads are framed.
     */
    private List<DataBlock> m_data;

    /**
     * Every UUStatus_e constant has an entry in the map, so the fallback text is reached only for
     * null.
     */
    public final static String statusToString(UUStatus_e status) {
        String result = STATUS_NAMES.get(status);
        if (result == null)
            result = "Invalid Status: " + status;
        return result;
    }

    private static final Map<UUStatus_e, String> STATUS_NAMES = new HashMap<UUStatus_e, String>();

    static {
        STATUS_NAMES.put(UUStatus_e.UUR_OK, "OK");
        STATUS_NAMES.put(UUStatus_e.UUR_CRC_FAIL, "CRC error");
        STATUS_NAMES.put(UUStatus_e.UUR_EPD_FAIL, "EPD failure");
        STATUS_NAMES.put(UUStatus_e.UUR_INITIAL, "Initial state");
        STATUS_NAMES.put(UUStatus_e.UUR_INVALID_DATA, "Invalid Data");
        STATUS_NAMES.put(UUStatus_e.UUR_NO_PAYLOAD, "Empty payload");
        STATUS_NAMES.put(UUStatus_e.UUR_UNKNOWN_COMMAND, "Unknown command");
    }

    public UUCommand(UUTagType tagType) {
        this.tagType = tagType;
        this.m_data = new LinkedList<DataBlock>();

        // A tag type not matched here leaves both panel dimensions at 0.
        switch (tagType) {
            case UUTag_Unknown:
                this.panelWidth = 0;
                this.panelHeight = 0;
                break;
            case UUTag_UMA_270:
                this.panelWidth = 176;
                this.panelHeight = 264;
                break;
            case UUTag_UMA_420:
                this.panelWidth = 400;
                this.panelHeight = 300;
                break;
        }

    }


    /**
     * This sums only the raw payload bytes; the padding, CRC and header bytes added during framing
     * are not counted.
     */
    public int getLength() {
        int len = 0;
        for (DataBlock block : m_data)
            len += block.getData().length;

        return len;
    }

    /**
     * Writes the 6-byte region header: the region type ORed with the region index shifted into the
     * high four bits, then the size truncated to one byte, then x and y as little-endian 16-bit
     * values (x = 300 gives 0x2C, 0x01).
     */
    public static void addheaderToData(List<Byte> data, UURegionType regionType, int region, int size, int x, int y) {
        data.add((byte) (regionType.getValue() | (region << 4)));
        data.add((byte) size);
        data.add((byte) (x & 0xff));
        data.add((byte) (x >>> 8));
        data.add((byte) (y & 0xff));
        data.add((byte) (y >>> 8));
    }

    /**
     * Text longer than 44 bytes yields 0x0, and an unlisted font yields width and height 0.
     * Otherwise the width is the font's cell width times the count from TFont.sjisTextWidth, so
     * KG24 with a count of 5 gives 60x24.
     */
    public static UUSize getTextSize(UURegionTextParams prm) {

        UUSize sz = new UUSize(0, 0);

        //TODO: Compare ignoring international characters
        if (prm.getTextBytes().length > MAX_TEXT_LENGTH)
            return sz;

        int w = 0, h = 0;

        switch (prm.getFontType()) {
            default:
                break;
            case KG16:
            case KG16Inverted:
                w = 8;
                h = 16;
                break;
            case KG24:
            case KG24Inverted:
                w = 12;
                h = 24;
                break;
            case KG32:
            case KG32Inverted:
                w = 16;
                h = 32;
                break;
            case KG48:
            case KG48Inverted:
                w = 24;
                h = 48;
                break;
        }

        sz.setWidth(w * TFont.sjisTextWidth(prm.getTextBytes()));
        sz.setHeight(h);

        return sz;
    }

    //sets command type and sub command
    public void addDataBlockWithData(List<Byte> data, UUCommandType command, byte subCommand) {
        DataBlock dataB = new DataBlock(ListUtils.byteArrayFromList(data), new UUCommandHeader(command, subCommand));
        m_data.add(dataB);
    }


    /**
     * The payload is the 6-byte header, a length byte, the font value, then the text bytes. Size
     * counts what follows the header, so 5 text bytes give size 7 and a 13-byte block.
     */
    public boolean addText(int region, int x, int y, UURegionTextParams prm) {
        if (region >= NUM_REGIONS)
            return false;
        int textLength = prm.getTextBytes().length;
        //TODO: Compare ignoring international characters
        if (textLength > MAX_TEXT_LENGTH)
            return false;

        int size = 2 + textLength; //2 bytes + length elements

        List<Byte> data = new LinkedList<Byte>();

        addheaderToData(data, UURegionType.UURT_TEXT, region, size, x, y);

        data.add((byte) textLength);
        data.add((byte) prm.getFontType().getValue());

        data.addAll(prm.getTextBytesList());

        addDataBlockWithData(data, UUCommandType.UUCMD_REGIONS, (byte) 0);

        return true;
    }

    public boolean addQRtoRegion(int region, int x, int y, UURegionQRParams prm) {

        // The length is measured in US-ASCII, where each character encodes to exactly one byte.
        int textLength = prm.getText().getBytes(StandardCharsets.US_ASCII).length; //send as bytes.

        if (region >= NUM_REGIONS || textLength > MAX_QR_TEXT_LENGTH)
            return false;

        if (prm.getVersion() > MAX_VERSION || prm.getLevel() > MAX_LEVEL || prm.getScale() > MAX_SCALE)
            return false;

        //don't allow scale inconstistencies
        if (prm.getVersion() == MAX_VERSION && prm.getLevel() == MAX_LEVEL)
            return false;

        // The 4 bytes are the length byte, the packed settings byte and two zero bytes.
        int size = 4 + textLength;

        List<Byte> data = new LinkedList<Byte>();

        addheaderToData(data, UURegionType.UURT_QR, region, size, x, y);
        data.add((byte) textLength);//only one byte since max text length is 44

        // Version goes in bits 2-3, level in bits 0-1 and scale in bit 7; version 2, level 1 and
        // scale 1 give 0x89.
        byte versionLevelScale =
                (byte) (((prm.getVersion() & MAX_VERSION) << 2) |
                        (prm.getLevel() & MAX_LEVEL) |
                        ((prm.getScale() << 7)));
        data.add(versionLevelScale); //TODO: can you set two qr in one array. Not supported for now.
        data.add((byte) 0);
        data.add((byte) 0);

        data.addAll(prm.getTextBytesList());

        addDataBlockWithData(data, UUCommandType.UUCMD_REGIONS, (byte) 0);

        return true;
    }

    /**
     * Encoding with width and height 0 gives the smallest size ZXing allows, so the result is the
     * barcode's natural pixel width. It returns -1 when encoding throws WriterException.
     */
    public int getBarcodeWidth(UUBCType uubcType, String value) {
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        int width = -1;
        try {
            result = writer.encode(value, BarcodeCustomizableArea.getBarcodeTypeForUUBCtype(uubcType), 0, 0);

        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (result != null) {
            BufferedImage image = MatrixToImageWriter.toBufferedImage(result);
            width = image.getWidth();
        }
        return width;
    }

    public boolean addBarcodeToRegion(int region, int x, int y, UURegionBCParams prm) {

        if (region >= NUM_REGIONS || prm.getTextBytes().length > MAX_BC_TEXT_LENGTH)
            return false;

        if (prm.getScale() > MAX_SCALE)
            return false;

        BarcodeFormat format = BarcodeCustomizableArea.getBarcodeTypeForUUBCtype(prm.getType());

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        try {
            // A one-dimensional code repeats the same row, so only row 0 of the matrix is used.
            result = writer.encode(prm.getText(), format, 0, prm.getHeight());

        } catch (WriterException e) {
            e.printStackTrace();
        }

        if (result == null)
            return false;

        BitArray bitsArray = result.getRow(0, null);

        int sizeInBytes = bitsArray.getSizeInBytes();

        // The 3 bytes are the two-byte bit count and the height/scale byte.
        int size = 3 + sizeInBytes;

        List<Byte> data = new LinkedList<Byte>();


        addheaderToData(data, UURegionType.UURT_BC, region, size, x, y);

        // The bit count sent is rounded up to whole bytes and written little-endian, so 95 bits
        // (12 bytes) goes out as 96: 0x60, 0x00.
        short shortBitsLengthB = (short) (8 * bitsArray.getSizeInBytes());

        ByteBuffer buf = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(shortBitsLengthB);
        buf.position(0);

        //num bits!!
        data.add(buf.get());//length bits barcode
        data.add(buf.get());//length bits barcode


        // Height keeps its low 7 bits and scale takes bit 7, so height 100 with scale 1 gives
        // 0xE4; heights above 127 wrap.
        Byte heightScale = (byte) ((prm.getHeight() & 0x7f) | (prm.getScale() << 7));
        //height and scale
        data.add(heightScale);

        byte b = 0;

        // Bits are shifted in most-significant first, and a byte is emitted after every eighth
        // bit.
        for (int i = 0; i < bitsArray.getSize(); i++) {

            b = (byte) (b << 1);

            if (bitsArray.get(i))
                b++;

            if ((i + 1) % 8 == 0) {
                data.add(b);
                b = 0;
            }
        }

        // Any leftover bits go out as one more byte, sitting in that byte's low-order bits.
        if (bitsArray.getSize() % 8 != 0) //If bits left to parse
            data.add(b);


        addDataBlockWithData(data, UUCommandType.UUCMD_REGIONS, (byte) 0);

        return true;
    }

    /**
     * Sends a UURT_END header with size and coordinates 0; the region index is not range-checked
     * here.
     */
    public boolean addCleartoRegion(int region) {

        List<Byte> data = new LinkedList<Byte>();

        addheaderToData(data, UURegionType.UURT_END, region, 0, 0, 0);

        addDataBlockWithData(data, UUCommandType.UUCMD_REGIONS, (byte) 0);

        return true;
    }

    /**
     * The query has an empty payload, so its frame carries only the CRC and header bytes.
     */
    public boolean addQuery() {

        List<Byte> data = new LinkedList<Byte>();

        addDataBlockWithData(data, UUCommandType.UUCMD_QUERY, (byte) 0);

        return true;
    }

    //The region URRT_NONE with 0 payload is a Refresh commmand
    public boolean addRefreshTemplate(int templateIndex) {
        List<Byte> data = new LinkedList<Byte>();
        addheaderToData(data, UURegionType.UURT_NONE, 15, 0, (byte) templateIndex, 0);
        addDataBlockWithData(data, UUCommandType.UUCMD_REGIONS, (byte) 0);

        return true;
    }

    /**
     * Walks the queue and starts a new frame when the next block would push the payload past
     * blockSize or when its command or subcommand differs from the frame's first block. A block is
     * never split, so one larger than blockSize still goes out alone. The extra pass at idx ==
     * size flushes the last frame.
     */
    public List<byte[]> toArrayWithBlockSize(int blockSize) {

        if (blockSize == 0)
            blockSize = BLOCK_SIZE;

        List<byte[]> data = new LinkedList<byte[]>();

        if (m_data.size() == 0)
            return data;

        int curIndex = 0;
        int curLength = 0;

        for (int idx = 0; idx <= m_data.size(); idx++) {
            if (idx == m_data.size() || (curLength + m_data.get(idx).getData().length) > blockSize ||
                    m_data.get(curIndex).getCommandHeader().getCmd() != m_data.get(idx).getCommandHeader().getCmd() ||
                    m_data.get(curIndex).getCommandHeader().getSubCmd() != m_data.get(idx).getCommandHeader().getSubCmd()) {
                int origLength = curLength;
                // The frame length is the payload plus 6 trailer bytes, rounded up to even: 12
                // payload bytes give an 18-byte frame, and 13 give 20 with a leading pad byte.
                curLength = (curLength + 4 + 2 + 1) & ~1;

                byte[] block = new byte[curLength];

                int curOffset = origLength & 1; //current offset in block

                //empty byte at the beginning if original length is odd,
                //so the whole block keeps an even length

                for (int idx1 = curIndex; idx1 < idx; idx1++) {
                    byte[] originData = m_data.get(idx1).getData();
                    System.arraycopy(originData, 0, block, curOffset, originData.length);
                    curOffset += originData.length;
                }
                // The CRC is computed from the payload start up to curOffset, just past the
                // payload, so the pad byte and the trailer are left out.
                short crc = CRC.crc16(block, origLength & 1, curOffset);
                byte crcLow = (byte) (crc & 0xff);
                block[curOffset] = crcLow;
                Byte crcHigh = (byte) (crc >>> 8);
                block[curOffset + 1] = crcHigh;
                curOffset += 2;

                // The trailer after the CRC is the command, the subcommand and the unpadded
                // payload length in little-endian order; for 13 payload bytes those sit at offsets
                // 16-19.
                byte cmd = (byte) m_data.get(curIndex).getCommandHeader().getCmd().getValue();
                block[curOffset] = cmd;
                byte subCmd = m_data.get(curIndex).getCommandHeader().getSubCmd();
                block[curOffset + 1] = subCmd;

                byte lengthLow = (byte) (origLength & 0xff);
                block[curOffset + 2] = lengthLow;
                byte lengthHigh = (byte) (origLength >>> 8);
                block[curOffset + 3] = lengthHigh;

                data.add(block);

                // The block at idx starts the next frame; after the final flush there is no next
                // block to count.
                curIndex = idx;
                if (idx != m_data.size())
                    curLength = m_data.get(idx).getData().length;

            } else {
                curLength += m_data.get(idx).getData().length;
            }
        }
        return data;
    }

    public void clear() {
        m_data.clear();
    }

    /**
     * Shifts the origin by half the leftover space, truncating: origin 10, box 100 and content 60
     * give 30. Content larger than the box gives a smaller origin.
     */
    public static int centerXYOrigin(int origin, int originalLength, int realLength) {
        return origin + (originalLength - realLength) / 2;
    }


    public boolean appendTextRegion(TextCustomizableArea region, int regionIdx) {

        int x = (int) region.getRectangle().getX();
        int y = (int) region.getRectangle().getY();

        UURegionTextParams prm = new UURegionTextParams(region.getFontType(), region.getValue());

        // Text over the length limit sizes as 0x0 and gets centered as a point, but addText then
        // refuses it.
        UUSize sz = UUCommand.getTextSize(prm);

        x = UUCommand.centerXYOrigin(x, (int) region.getRectangle().getWidth(), sz.getWidth());
        y = UUCommand.centerXYOrigin(y, (int) region.getRectangle().getHeight(), sz.getHeight());

        return this.addText(regionIdx, x, y, prm);
    }

    public boolean appendBarcodeRegion(BarcodeCustomizableArea region, int regionIdx) {

        int x = (int) region.getRectangle().getX();
        int y = (int) region.getRectangle().getY();
        // The barcode height is three quarters of the rectangle height, truncated, so 80 gives 60.
        int height = (int) ((3.0 * (region.getRectangle().getHeight())) / 4);
        UURegionBCParams prm = new UURegionBCParams(
                height, 0, region.getBarcodeType(), region.getValue());

        int w = this.getBarcodeWidth(region.getBarcodeType(), region.getValue());

        // Scale 1 doubles the width and is chosen only when twice the natural width is strictly
        // less than the rectangle width: 95 in a 200-wide box becomes 190.
        if ((2 * w) < region.getRectangle().getWidth()) {
            prm.setScale(1);
            w = w << 1;
        }

        x = UUCommand.centerXYOrigin(x, (int) region.getRectangle().getWidth(), w);
        y = UUCommand.centerXYOrigin(y, (int) region.getRectangle().getHeight(), prm.getHeight());

        return this.addBarcodeToRegion(regionIdx, x, y, prm);
    }

    public boolean appendQRcodeRegion(QRCodeCustomizableArea region, int regionIdx) {

        //we'll send the regions width and align it to the center
        int x = (int) region.getRectangle().getX();
        int y = (int) region.getRectangle().getY();

        UURegionQRParams prm = new UURegionQRParams(
                region.getVersion(),
                region.getCorrectionLevelAsInt(),
                0,
                region.getValue()
        );

        // The QR code is treated as a square of side w, and it is doubled only when 2w fits both
        // the rectangle's width and its height.
        int w = region.getWidth();

        if (region.getRectangle().getWidth() >= 2 * w &&
                region.getRectangle().getHeight() >= 2 * w) {
            w = w * 2;
            prm.setScale(1);
        }

        x = UUCommand.centerXYOrigin(x, (int) region.getRectangle().getWidth(), w);
        y = UUCommand.centerXYOrigin(y, (int) region.getRectangle().getHeight(), w);
        return this.addQRtoRegion(regionIdx, x, y, prm);
    }

    public boolean appendClearRegionWithIndex(int regionIdx) {
        return this.addCleartoRegion(regionIdx);
    }


    /**
     * Splits a 1-bit-per-pixel image, optionally packed by UUImage_Pack, into UUCMD_IMAGE
     * fragments. Rotation swaps the template's width and height. blockSizeMax must exceed
     * IMG_BLOCK_HEADER_SIZE, or the fragment size is not positive and the loop does not advance.
     */
    public boolean addBitmap(byte[] bmp1bppData, UUTemplate uTemplate, boolean compress, int blockSizeMax, boolean rotate) {

        UUImage img = new UUImage();

        int h, w;

        if (rotate) {
            h = uTemplate.getTemplateType().getWidth(); //inverted dimensions
            w = uTemplate.getTemplateType().getHeight(); //inverted dimensions
        } else {
            w = uTemplate.getTemplateType().getWidth();
            h = uTemplate.getTemplateType().getHeight();
        }

        // Each row is padded to whole bytes, so width 176 gives 22 bytes per row and 264 gives 33.
        int pitch = (w + 7) >>> 3;

        UUImageDesc imageDesc = new UUImageDesc(
                bmp1bppData,
                pitch,
                h,
                w);

        List<Byte> dataArray = null;

        if (compress) {
            dataArray = img.UUImage_Pack(imageDesc, false);
        } else {
            dataArray = ListUtils.listFromByteArray(imageDesc.getData());
        }

        int fragOffset, fragSize;

        int totalSize = dataArray.size();

        if (blockSizeMax == 0)
            blockSizeMax = IMG_BLOCK_SIZE;

        // What remains after the 8-byte fragment header is the image data per fragment; with the
        // default, 300 bytes split into fragments at offsets 0, 120 and 240 with sizes 120, 120
        // and 60.
        blockSizeMax -= IMG_BLOCK_HEADER_SIZE;

        for (fragOffset = 0; fragOffset < totalSize; fragOffset += blockSizeMax) {
            fragSize = Math.min(blockSizeMax, totalSize - fragOffset);

            List<Byte> data = new LinkedList<Byte>();

            // The fragment header is the mode (2 packed, 1 raw), the template index, then the
            // total size, fragment size and fragment offset, each little-endian 16-bit.
            data.add((byte) (compress ? 2 : 1));
            data.add((byte) uTemplate.getIdx());

            data.add((byte) (totalSize & 0xff));
            data.add((byte) (totalSize >> 8));

            data.add((byte) (fragSize & 0xff));
            data.add((byte) (fragSize >> 8));

            data.add((byte) (fragOffset & 0xff));
            data.add((byte) (fragOffset >> 8));

            data.addAll(dataArray.subList(fragOffset, fragOffset + fragSize));
            addDataBlockWithData(data, UUCommandType.UUCMD_IMAGE, (byte) 0);
        }
        return true;
    }


}
