package org.dorvitor.request;

import java.util.Set;

/**
 * Named fields carried by a request or a response, such as its headers.
 */
public interface IRequestResponseFields {

    public Object getValue(String aName);

    public Set<String> getNames();
}
