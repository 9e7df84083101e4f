/*
 * Holds the BlockHashFile descriptor of a file read back from storage; getDescriptor returns the
 * same instance that was given to the constructor.
 */
package com.dranoren.storage.provider;

import com.dranoren.dstorage.BlockHashFile;

import java.io.OutputStream;

/**
 * A file read back from decentralized storage, by its descriptor.
 */
public class DecentralizedFile {
    private final BlockHashFile descriptor;

    public DecentralizedFile(BlockHashFile descriptor, OutputStream data) {
        this.descriptor = descriptor;
    }

    public BlockHashFile getDescriptor() {
        return descriptor;
    }
}
