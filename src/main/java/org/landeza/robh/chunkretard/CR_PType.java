package org.landeza.robh.chunkretard;

enum CR_PType {
    /**
     * Trailing comma is legal Java; reordering constants changes their ordinal() values.
     */
    UNKNOWN, BULK, UNLOAD, BIOME, SIGN,
}
