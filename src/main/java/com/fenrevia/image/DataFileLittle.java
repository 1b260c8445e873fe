package com.fenrevia.image;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Little-endian reader over the content of a file.
 */
public class DataFileLittle extends DataByteLittle {

    public DataFileLittle(final File file) throws IOException {
        // The whole file is read into memory before any parsing starts.
        super(Files.readAllBytes(file.toPath()));
    }
}
