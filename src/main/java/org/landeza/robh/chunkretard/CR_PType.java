/*
 * Package-private enum of five constants, usable only within this package.
 */
package org.landeza.robh.chunkretard;

enum CR_PType {
    /**
     * Declaration order fixes each ordinal, so UNKNOWN is ordinal zero.
     */
    UNKNOWN, BULK, UNLOAD, BIOME, SIGN,
}
