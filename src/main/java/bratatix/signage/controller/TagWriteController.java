/*
 * Turns signage commands built with UUCommand (clearing regions, sending a rendered template
 * bitmap, updating customizable areas) into byte chunks and writes them as USER-bank blocks
 * through a SignageWriter. Each public operation builds a UUCommand, splits it with
 * toArrayWithBlockSize and calls writeData, which needs setM_Uii to have been called first;
 * without it, writeData logs and returns false. Each write run replaces dowlinksSent with a new
 * list of the downlinks SignageWriter sent. The SignageWriter and its local memory copies live as
 * long as this controller.
 */
package bratatix.signage.controller;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import bratatix.rfid.model.BANK;
import bratatix.rfid.model.ReadTagParameter;
import bratatix.rfid.model.UII;
import bratatix.rfid.model.UUCommand;
import bratatix.rfid.model.WriteParams;
import bratatix.rfid.model.WriteTagParameter;
import bratatix.utils.communication.ProgressDelegate;
import bratatix.uutemplates.controller.desktop.DesktopTemplatePreviewGenerator;
import bratatix.uutemplates.model.BarcodeCustomizableArea;
import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.QRCodeCustomizableArea;
import bratatix.uutemplates.model.TextCustomizableArea;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.uiimage.UUImageDesc;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.util.ApplicationLogger;

public class TagWriteController {
    private static final int HEADER_SIZE = 4;
    /**
     * Each data item is placed so that it ends at this byte of user memory.
     */
    private static final int USER_DATA_SIZE = 176;
    private MessageController messageController;
    private byte[] m_Uii;
    private SignageWriter m_Rfid;
    private int userDataSize;
    /**
     * Null until the first write run that has a UII set.
     */
    private List<PSDownlink> dowlinksSent;

    /**
     * The controller creates its own SignageWriter, which sends through the same
     * MessageController.
     */
    public TagWriteController(ProgressDelegate transferDelegate, MessageController messageController) {
        this.messageController = messageController;
        m_Uii  = null;
        m_Rfid  = new SignageWriter(this.messageController);
        userDataSize = USER_DATA_SIZE;
        dowlinksSent = null;
    }

    private boolean writeData(List<byte[]> data, boolean bSilentSuccess) {
        return writeData(data, bSilentSuccess, null, false);
    }

    private boolean writeData(List<byte[]> data) {
        return writeData(data, true, null, false);
    }

    /**
     * Wraps the arguments into WriteParams with success false, progress 0 and an empty password,
     * so no password bytes are derived, then returns the success flag the main overload sets.
     */
    private boolean writeData(List<byte[]> data, boolean silentSuccess, byte[] readBack, boolean bReadBack) {
        // Nothing is sent here, and dowlinksSent keeps the list from any earlier run.
        if(m_Uii == null) {
            ApplicationLogger.debug("m_Uii not set");
            return false;
        }
        readBack = null;
        WriteParams p = new WriteParams(data, silentSuccess, readBack, bReadBack, false, 0, "");
        writeData(p);
        return p.isbSuccess();
    }

    private boolean writeData(WriteParams p)
    {
        // A new list each run, so getDowlinksSent reflects only the latest write.
        dowlinksSent = new LinkedList<PSDownlink>();
        p.setReadBack(null);
        int len = p.getPassword().length();
        UII uii = new UII(m_Uii);
        byte[] buffer = new byte[HEADER_SIZE];
        byte[] byPsw = null;
        // For example "0A1B" becomes two bytes. A non-hex character makes parseHexBinary throw,
        // which escapes this method because it is outside the try blocks.
        if (len > 0 && len % 2 == 0)
            byPsw = DatatypeConverter.parseHexBinary(p.getPassword());

        ReadTagParameter tagReadParam = new ReadTagParameter(
                uii,
                BANK.USER,
                userDataSize - HEADER_SIZE,
                buffer,
                0,
                buffer.length,
                byPsw);

        boolean bFail = false;
        int nSteps = 0, nCurStep = 0;
        String errMessage = "";

        for(byte[] item : p.getData())
        {
            // One step per item plus one per 256-byte block, rounded up; a 300-byte item gives 1 +
            // (300 + 255) / 256 = 3.
            nSteps += 1 + ((item.length + SignageWriter.RFID_BLOCK_SIZE - 1) / SignageWriter.RFID_BLOCK_SIZE);
        }

        // Write data
        int origin;

        for(byte[] item : p.getData())
        {
            List<WriteTagParameter> usrDataParam = new LinkedList<WriteTagParameter>();
            int blockSize, userDataOffset;

            // Right-aligns the item so its end lands at byte 176, e.g. a 100-byte item starts at
            // 76. A 300-byte item gets -124, and SignageWriter's arraycopy throws, which counts as
            // a failure below.
            userDataOffset = userDataSize - (item.length);

            // Items of up to 176 bytes fit in one 256-byte block; each further block's tag offset
            // moves on by 256.
            for (origin = 0; origin < item.length; origin += SignageWriter.RFID_BLOCK_SIZE)
            {
                blockSize = item.length - origin;
                if (blockSize > SignageWriter.RFID_BLOCK_SIZE)
                    blockSize = SignageWriter.RFID_BLOCK_SIZE;

                usrDataParam.add(new WriteTagParameter(
                        uii,
                        userDataOffset,
                        item,
                        origin,
                        blockSize));
                userDataOffset += SignageWriter.RFID_BLOCK_SIZE;
            }

            try {
                for(WriteTagParameter uwp : usrDataParam)
                {
                    int lengthWritten = m_Rfid.WriteTag(uwp, dowlinksSent);
                    ApplicationLogger.debug( lengthWritten + "/" + uwp.getLength() + " bytes written");
                    // A clipped write is turned into an exception, so partial writes count as
                    // failures.
                    if (lengthWritten < uwp.getLength())
                    {
                        throw new RuntimeException("Only" + lengthWritten + "/" + uwp.getLength() + " bytes written!");
                    }
                    nCurStep++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errMessage = e.getMessage();
                bFail = true;
                break;
            }
            nCurStep++;
        }
        boolean bSuccess = false;
        // The read-back copies the first 176 bytes of the local USER copy into p. A short read or
        // an exception is only printed and does not change the result.
        if(p.isbReadBack()) {
            // Read back the user data when verification is requested
            p.setReadBack(new byte[userDataSize]);

            tagReadParam = new ReadTagParameter(
                    uii,
                    BANK.USER,
                    0,
                    p.getReadBack(),
                    0,
                    p.getReadBack().length,
                    byPsw);

            try {
                len = m_Rfid.ReadTag(tagReadParam);

                if (len < tagReadParam.getLength())
                    throw new RuntimeException("Only " + len + "/" + tagReadParam.getLength() + "bytes read!");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Success reflects only the write phase.
        bSuccess = !bFail;
        p.setbSuccess(bSuccess);
        return bSuccess;
    }

    /**
     * Queues a clear for every region index 0 to NUM_REGIONS - 1, then a refresh of the template
     * index. The write result is ignored.
     */
    public void clearTag(UUTemplate uuTemplate, int blocksize){
        UUCommand cmd = new UUCommand(uuTemplate.getTemplateType().getTagType());

        for (int region = 0; region < UUCommand.NUM_REGIONS; region++){
            cmd.addCleartoRegion(region);
        }
        cmd.addRefreshTemplate(uuTemplate.getIdx());

        List<byte[]> data = cmd.toArrayWithBlockSize(blocksize);
        writeData(data);
    }

    /**
     * Renders the template as a 1-bit-per-pixel image at scale 1.0, optionally rotated, and writes
     * it only if addBitmap accepted it; returns false when addBitmap rejects it or the write
     * fails.
     */
    public boolean sendTemplate(UUTemplate uTemplate, int blockSize, boolean rotate, boolean refresh) {

        boolean bSuccess = false;
        DesktopTemplatePreviewGenerator prevGenerator = new DesktopTemplatePreviewGenerator(1.0F);
        UUImageDesc oneBppTemp = prevGenerator.create1BppImageForTemplate(uTemplate, true, rotate);

        UUCommand cmd = new UUCommand(uTemplate.getTemplateType().getTagType());
        bSuccess = cmd.addBitmap(oneBppTemp.getData(),  uTemplate, true, blockSize, rotate);
        if(refresh) {
            cmd.addRefreshTemplate(uTemplate.getIdx());
        }
        if(bSuccess) {
            List<byte[]> data = cmd.toArrayWithBlockSize(blockSize);
            bSuccess = writeData(data, true);
        }

       return bSuccess;

    }

    /**
     * Encodes each area whose getUpdatedCustomArea(i) is false, and a true flag for any area
     * clears sendingAll. Text and barcode areas are appended in index order, while QR areas are
     * counted and appended after the loop. Any exception, including the limit checks below, is
     * printed and the method returns false.
     */
    public boolean updateTag(UUTemplate uuTemplate, int blockSize, boolean refresh){
        boolean success = false;

        try {
            if (uuTemplate.getCustomizableAreas().size() > UUCommand.UUCOMMAND_MAX_CUSTOM_AREAS) {
                throw new IllegalArgumentException("Template " + uuTemplate.getIdx() + " contains " + uuTemplate.getCustomizableAreas().size() + "regions.\nMaximum allowed is" + UUCommand.UUCOMMAND_MAX_CUSTOM_AREAS);
            }

            UUCommand cmd = new UUCommand(uuTemplate.getTemplateType().getTagType());
            List<CustomizableArea> areasToSend = new LinkedList<>();
            boolean sendingAll = true;
            int i = 0;
            int qrIdx = -1;
            int nQr = 0;
            for (; i < uuTemplate.getCustomizableAreas().size(); i++) {
                CustomizableArea area = uuTemplate.getCustomizableAreas().get(i);
                if (!uuTemplate.getUpdatedCustomArea(i)) {
                    areasToSend.add(area);

                    if (area instanceof TextCustomizableArea) {
                        cmd.appendTextRegion((TextCustomizableArea) area, i);
                    } else if (area instanceof BarcodeCustomizableArea) {
                        cmd.appendBarcodeRegion((BarcodeCustomizableArea) area, i);
                    } else if (area instanceof QRCodeCustomizableArea) {
                        qrIdx = i;
                        nQr++;
                    }
                } else {
                    sendingAll = false;
                }
            }

            // Only the last QR area seen (the highest index) is appended, after the text and
            // barcode regions; exceeding MAX_QR_REGIONS aborts the whole update.
            if (qrIdx >= 0) {
                if (nQr > UUCommand.MAX_QR_REGIONS){
                    throw new IllegalArgumentException("Template " + uuTemplate.getIdx() + " contains " + nQr +" QR regions.\nMaximum allowed is " + UUCommand.MAX_QR_REGIONS);
                }
                QRCodeCustomizableArea qrArea = (QRCodeCustomizableArea) uuTemplate.getCustomizableAreas().get(qrIdx);
                cmd.appendQRcodeRegion(qrArea, qrIdx);
            }

            // Here i equals the area count, so region indices from that count up to NUM_REGIONS -
            // 1 get cleared; with 3 areas, clearing starts at index 3.
            if (sendingAll) {
                for (; i < UUCommand.NUM_REGIONS; i++) {
                    cmd.appendClearRegionWithIndex(i);
                }
            }

            if (refresh) {
                cmd.addRefreshTemplate(uuTemplate.getIdx());
            }

            List<byte[]> payload = cmd.toArrayWithBlockSize(blockSize);

            success = writeData(payload);

        } catch (Exception e){
            e.printStackTrace();
        }

        return success;
    }

    public byte[] getM_Uii() {
        return m_Uii;
    }

    public void setM_Uii(byte[] m_Uii) {
        this.m_Uii = m_Uii;
    }

    /**
     * Returns the list from the most recent write run, or null if no run has had a UII set.
     */
    public List<PSDownlink> getDowlinksSent() {
        return dowlinksSent;
    }
}
