/*
 * Keeps a layered grid of 16-bit cell entries and an optional flat byte table of per-entry extra
 * records, with a cursor (layer, row, col, cols) picking the current cell. Cells are filled one at
 * a time by setSelectData or in bulk from a resource by loadSelectData. They are read back by
 * getSelectData or getSelectDataAt, which return -1 for empty cells and, outside loading, for
 * entries that fail the level check. release drops both arrays, after which the cell accessors no
 * longer work.
 */
package unnamed;

import java.io.InputStream;

public final class GridData {
    public byte extraLength;
    public short posX;
    public short posY;
    public byte layer;
    public byte layerCount;
    public byte col;
    public byte row;
    public byte cols;
    public byte rowCount;
    public short cellWidth;
    public short cellHeight;
    public byte gridWidth;
    public byte mode;
    public byte state;
    public byte lastState;
    public byte kind;
    private short[][] selectGrid;
    private byte[] extraData;
    public byte extraStride;
    public byte dataVersion;

    public GridData(int layers, short width, byte kind, byte extraLength, byte extraStride) {
        this.layer = 0;
        this.col = 0;
        this.cols = 0;
        this.rowCount = 0;
        this.row = 0;
        this.mode = 0;
        this.state = 0;
        this.lastState = 0;
        this.dataVersion = 0;
        this.kind = kind;
        this.layerCount = (byte) layers;
        this.gridWidth = (byte) width;
        // Each layer is a flat array of width cells; the cursor addresses cell row * cols + col,
        // e.g. row 2, cols 5, col 1 gives index 11.
        this.selectGrid = new short[layers][width];
        this.extraLength = extraLength;
        this.extraStride = extraStride;
        if (extraLength != 0) {
            // The table holds extraStride records of extraLength bytes each; with extraLength 0 it
            // stays null and getExtra and setExtra return early.
            this.extraData = new byte[(extraLength * extraStride)];
        }
    }

    public final void release() {
        this.selectGrid = null;
        this.extraData = null;
    }

    public final short getSelectData() {
        try {
            short data = this.selectGrid[this.layer][(this.row * this.cols) + this.col];
            if (data == -1) {
                return -1;
            }
            short category;
            // Entries in the 300..400 range are hidden while their required level exceeds the player's
            if (!GameCanvas.loading && this.extraLength == 0 && (category = DataTable.read(data, 0)) > 300 && category < 400 && DataTable.read(data, 5) > GameCanvas.player.level) {
                return -1;
            }
        } catch (Exception ex) {
            System.out.println("getSelectData:" + ex.toString());
        }
        return this.selectGrid[this.layer][(this.row * this.cols) + this.col];
    }

    public final short getSelectDataAt(int layerIndex, int index) {
        try {
            // -1 is passed through as the no-cell index before any array access.
            if (index == -1) {
                return -1;
            }
            short data = this.selectGrid[layerIndex][index];
            if (data == -1) {
                return -1;
            }
            short category;
            // The level filter only applies when extraLength is 0, so grids that carry extra data
            // are never filtered.
            if (!GameCanvas.loading && this.extraLength == 0 && (category = DataTable.read(data, 0)) > 300 && category < 400 && DataTable.read(data, 5) > GameCanvas.player.level) {
                return -1;
            }
        } catch (Exception ex) {
            System.out.println("getSelectData:Index=," + index + "," + ex.toString());
        }
        return this.selectGrid[layerIndex][index];
    }

    public final void clearSelect() {
        this.selectGrid[this.layer][(this.row * this.cols) + this.col] = -1;
    }

    public final void clearSelectAt(int layerIndex, int index) {
        this.selectGrid[layerIndex][index] = -1;
    }

    /**
     * Record index selects a block of extraLength bytes and offset a byte in it, e.g. extraLength
     * 4, index 3, offset 1 reads byte 13; with no table it returns 0.
     */
    public final byte getExtra(int index, int offset) {
        if (index == -1 || this.extraLength <= 0 || this.extraData == null) {
            return 0;
        }
        return this.extraData[(this.extraLength * index) + offset];
    }

    public final void setExtra(int index, int offset, byte value) {
        if (index == -1 || this.extraLength == 0) {
            return;
        }
        this.extraData[(this.extraLength * index) + offset] = value;
    }

    public final byte[] getExtraRow(int index) {
        byte[] result = new byte[this.extraLength];
        for (int i = 0; i < result.length; i++) {
            result[i] = this.extraData[(this.extraLength * index) + i];
        }
        return result;
    }

    /**
     * index addresses the cell and extraIndex the record, so cells and records need not line up;
     * only the first extraLength bytes of extra are copied.
     */
    public final void setSelectData(int layerIndex, int index, short data, short extraIndex, byte[] extra) {
        this.selectGrid[layerIndex][index] = data;
        if (extra != null) {
            for (short i = 0; i < this.extraLength; i++) {
                this.extraData[(this.extraLength * extraIndex) + i] = extra[i];
            }
        }
    }

    // Little-endian 16-bit value
    public final short readShort(byte[] bytes) {
        return (short) ((bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8));
    }

    /**
     * Resource layout: a little-endian count, one skipped byte, a version byte, then count
     * little-endian shorts filling layerIndex from cell 0; later cells keep their old values, and
     * a read error leaves the layer partly filled.
     */
    public final void loadSelectData(String path, int layerIndex) {
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = GridData.class.getResourceAsStream(path);
            byte[] header = new byte[2];
            resourceAsStream.read(header);
            short count = readShort(header);
            resourceAsStream.read();
            this.dataVersion = (byte) resourceAsStream.read();
            byte[] buffer = new byte[2];
            for (int i = 0; i < count; i++) {
                resourceAsStream.read(buffer);
                this.selectGrid[layerIndex][i] = readShort(buffer);
            }
        } catch (Exception ex) {
            System.out.println("LoadGod=name=" + path + "," + ex.toString());
        } finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            } catch (Exception ex) {
                System.out.println("LoadGod=close=" + path + "," + ex.toString());
            }
        }
        System.gc();
    }
}
