/*
 * Builds endpoint metadata for a flow from its config node. The grammar XML string is parsed as
 * UTF-8 and fed to an EndpointMetaBuilder, followed by name, description and verbs. A private
 * marker is added unless the flow is public. The id and the whole config are kept alongside the
 * resulting metadata.
 */
package org.dorvitor.lang.ncode;

import java.io.ByteArrayInputStream;

import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.impl.EndpointMetaBuilder;
import org.dorvitor.layer0.meta.impl.MetadataUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.builtin.PrivateFilterEndpoint;
import org.w3c.dom.Document;

/**
 * Represents a flow
 */
public class Flow
  {
  private final IEndpointMeta mMeta;
  private final String mId;
  private IHDSNode mConfig;

  public Flow(IHDSNode aConfig, INKFRequestContext aContext) throws Exception
    {
    String grammar = (String) aConfig.getFirstValue("grammar");
    Document grammarDoc = XMLUtils.parse(new ByteArrayInputStream(grammar.getBytes("UTF-8")));
    String name = (String) aConfig.getFirstValue("name");
    String desc = (String) aConfig.getFirstValue("desc");
    EndpointMetaBuilder builder = new EndpointMetaBuilder();
    ILogger logger = aContext.getKernelContext().getKernel().getLogger();
    MetadataUtils.parseGrammar(grammarDoc.getDocumentElement(), builder, logger);
    builder.setName(name);
    builder.setDescription(desc);
    // Verbs are passed as the raw Integer from the config.
    Integer verbs = (Integer) aConfig.getFirstValue("verbs");
    builder.setVerbs(verbs);
    // isPublic is unboxed, so a missing value throws a NullPointerException and the flow is not
    // built.
    if (!((Boolean) aConfig.getFirstValue("isPublic")))
      {
      builder.addField(PrivateFilterEndpoint.KEY_PRIVATE, true);
      }

    // Called only after every builder setting above, so the metadata includes all of them.
    mMeta = builder.getMeta(logger);

    mId = (String) aConfig.getFirstValue("id");
    mConfig = aConfig;
    }

  public String getId()
    {
    return mId;
    }

  public IEndpointMeta getMeta()
    {
    return mMeta;
    }

  public IHDSNode getConfig()
    {
    return mConfig;
    }
  }
