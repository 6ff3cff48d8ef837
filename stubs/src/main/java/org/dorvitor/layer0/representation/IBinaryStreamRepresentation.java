/* Stand-in for the kernel's binary stream representation interface (org.dorvitor.layer0.representation), which is not shipped here. */
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

public interface IBinaryStreamRepresentation
{
    void write(OutputStream aStream) throws IOException;
}
