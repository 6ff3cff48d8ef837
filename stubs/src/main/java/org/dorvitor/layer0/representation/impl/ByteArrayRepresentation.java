/* Stand-in for the kernel's in-memory binary stream representation (org.dorvitor.layer0.representation.impl), which is not shipped here. */
package org.dorvitor.layer0.representation.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation
{
    private final byte[] mBytes;

    public ByteArrayRepresentation(byte[] aBytes)
    {
        mBytes = aBytes;
    }

    public void write(OutputStream aStream) throws IOException
    {
        aStream.write(mBytes);
    }

    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(mBytes);
    }
}
