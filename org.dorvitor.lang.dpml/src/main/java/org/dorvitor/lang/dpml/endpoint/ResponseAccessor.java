/*
 * Wraps the operand's response and adds headers and expiry settings taken from a config document.
 * onSource sources the operand response and the config, checks the config against the static XPath
 * rule table, and turns any failures into one formatted syntax exception. Each header element then
 * becomes a response header whose value is either its text or its single parsed literal child.
 * Finally an optional expiry element sets the expiry mode and period headers. The rule table is
 * built once in the static initializer and only read afterwards.
 */
package org.dorvitor.lang.dpml.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.util.FastSchematron;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.layer0.util.RequestScopeClassLoader;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DorviTor core DPML endpoint for the <code>mr:</code> response function. Wraps the
 * operand's response and sets headers and expiry from a config document.
 */
public class ResponseAccessor extends StandardAccessorImpl
    {
    /**
     * Maps XPath expressions to message keys; each expression that matches in the config marks a
     * failure reported under its key.
     */
    private static final PairList VALIDATION;
    
    /**
     * Header names that carry the chosen expiry mode and the period, the period being -1 when none
     * is given.
     */
    public static final String HEADER_EXPIRY  = "dpml:expiry";
    public static final String HEADER_EXPIRY_PERIOD = "dpml:expiry-time";
	static 
	{
		VALIDATION = new PairList(4);
        VALIDATION.put("/*[name()!='config']", "MSG_MR_BAD_ROOT");
        VALIDATION.put("/config/*[name()!='header' and name()!='expiry']", "MSG_MR_BAD_TAG1");
        VALIDATION.put("/config[count(expiry)>1]", "MSG_MR_MANY_EXPIRY");
        VALIDATION.put("/config/expiry[not(@method)]", "MSG_MR_EXPIRY_NO_METHOD");
        VALIDATION.put("/config/header[not(@name)]", "MSG_MR_HEADER_NO_NAME");
        VALIDATION.put("/config/header[count(*)>1]", "MSG_MR_HEADER_MULTILITERAL");
        VALIDATION.put("/config/header/*[name()!='literal']", "MSG_MR_HEADER_MULTILITERAL");
    }
    

    public ResponseAccessor()
        {
        declareThreadSafe();
        declareUnhandledExceptionsExpired(false);
        }
    

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        INKFResponseReadOnly responseIn = aContext.sourceForResponse("arg:operand");
        Document configDoc = aContext.source("arg:config", Document.class);
        PairList validation = FastSchematron.validate(configDoc.getDocumentElement(), VALIDATION);
        if ( validation.size() > 0 )
        {
            String m = FastSchematron.formatValidationError(validation, aContext);
            throw aContext.createFormattedException("EX_MR_SYNTAX", "MSG_RAW", null, null, new Object[] { m });
        }
        XMLReadable r = new XMLReadable(configDoc.getDocumentElement());
        INKFResponse response = aContext.createResponseFrom(responseIn);
        // No child element means the header text is the value; exactly one child is parsed as a
        // literal; a second sibling throws, repeating the validation rule.
        for (Node headerNode : r.getNodes("header")) {
            String name = ((Element)headerNode).getAttribute("name");
            Object value;
            Element literalNode = XMLUtils.getFirstChildElement(headerNode);
            if (literalNode == null) {
                value = XMLUtils.getText(headerNode);
            } else if (XMLUtils.getNextSiblingElement(literalNode) != null) {
                	throw aContext.createFormattedException(
                        "EX_MR_SYNTAX", "MSG_MR_HEADER_MULTILITERAL", null, null, new Object[0]);                            
            } else {
                // Resolves classes named in the literal through the current request scope.
                ClassLoader cl = new RequestScopeClassLoader(aContext.getKernelContext().getRequestScope());
                value = RequestBuilder.parseLiteral(literalNode, cl, aContext)[0];
            }
            response.setHeader(name, value);
        }
        //now do the expiry
        String expiry = r.getText("expiry/@method");
        // An empty method skips all expiry handling, so neither expiry header is set.
        if (expiry.length() > 0) {
            String periodString = r.getText("expiry").trim();
            // -1 marks "no period"; it survives only when the expiry text is blank.
            long period = -1;
            if (periodString.length() > 0) {
                try {
                    period = Long.parseLong(periodString);
                } catch (NumberFormatException ex) {
                }
                // Non-numeric text such as "abc" leaves period at -1 and "-5" parses negative, so
                // both throw MSG_MR_EXPIRY_PERIOD.
                if (period < 0) {
                    throw aContext.createFormattedException("EX_MR_SYNTAX", "MSG_MR_EXPIRY_PERIOD", null, null, 
                            new Object[] { periodString });
                }
            }
            int exp;
            if (expiry.equals("ALWAYS")) {
                exp = INKFResponse.EXPIRY_ALWAYS;
            } else if (expiry.equals("NEVER")) {
                exp = INKFResponse.EXPIRY_NEVER;
            } else if (expiry.equals("DEPENDENT")) {
                exp = INKFResponse.EXPIRY_DEPENDENT;
            } else if (expiry.startsWith("CONSTANT")) {
                exp = INKFResponse.EXPIRY_CONSTANT;
            } else if (expiry.startsWith("MIN_CONSTANT_DEPENDENT")) {
                exp = INKFResponse.EXPIRY_MIN_CONSTANT_DEPENDENT;
            } else if (expiry.startsWith("MAX_CONSTANT_DEPENDENT")) {
                exp = INKFResponse.EXPIRY_MAX_CONSTANT_DEPENDENT;
            } else {
                throw aContext.createFormattedException(
                    "EX_MR_SYNTAX", "MSG_MR_UNSUPPORTED_EXPIRY", null, null, new Object[] { expiry });
            }
            response.setHeader(HEADER_EXPIRY, exp);
            // The period is set even when it is -1.
            response.setHeader(HEADER_EXPIRY_PERIOD, period);
        }
    }
}
