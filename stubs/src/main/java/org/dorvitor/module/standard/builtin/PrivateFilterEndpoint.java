/* Stand-in for the kernel's private filter (org.dorvitor.module.standard.builtin), which is not shipped here: the metadata field that marks an endpoint private. */
package org.dorvitor.module.standard.builtin;

public class PrivateFilterEndpoint
{
    public static final String KEY_PRIVATE = "private";
}
