/* Stand-in for the kernel's readable binary stream representation interface (org.dorvitor.layer0.representation), which is not shipped here. */
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.InputStream;

public interface IReadableBinaryStreamRepresentation extends IBinaryStreamRepresentation
{
    InputStream getInputStream() throws IOException;
}
