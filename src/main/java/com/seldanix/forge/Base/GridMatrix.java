package com.seldanix.forge.Base;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The modules of a QR code.
 */
public class GridMatrix {
    private final int typeNumber;
    private final int errorCorrectionLevel;
    private String content = "";
    private ByteMatrix matrix;

    /**
     * @param typeNumber the QR version, 1 to 40; 0 or less picks the smallest that fits
     * @param errorCorrectionLevel 0 L, 1 M, 2 Q, 3 H
     */
    public GridMatrix(int typeNumber, int errorCorrectionLevel) {
        this.typeNumber = typeNumber;
        this.errorCorrectionLevel = errorCorrectionLevel;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Parameters the code can't be made of (content too long for the version) are a bad request. */
    public void encode() throws JSONException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // The content is encoded as UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // With no version hint the encoder picks the smallest version that fits.
        if (typeNumber > 0) {
            hints.put(EncodeHintType.QR_VERSION, typeNumber);
        }
        try {
            // values() runs L, M, Q, H, so the level is used as an index and must be 0 to 3.
            matrix = Encoder.encode(content, ErrorCorrectionLevel.values()[errorCorrectionLevel], hints).getMatrix();
        } catch (WriterException | IllegalArgumentException e) {
            throw new JSONException("Bad QR code parameters: " + e.getMessage());
        }
    }

    /** Modules per side. */
    public int getSize() {
        // Valid only after encode() has succeeded; before that matrix is null.
        return matrix.getWidth();
    }

    /** Whether the module is dark. */
    public boolean get(int row, int col) {
        // ByteMatrix takes x before y, so the column comes first; a cell holds 1 for a dark
        // module.
        return matrix.get(col, row) == 1;
    }
}
