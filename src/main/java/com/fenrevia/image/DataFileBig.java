package com.fenrevia.image;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Big-endian reader over the content of a file.
 */
public class DataFileBig extends DataByteBig {

    public DataFileBig(final File file) throws IOException {
        // The whole file is read into memory before any parsing starts.
        super(Files.readAllBytes(file.toPath()));
    }
}
