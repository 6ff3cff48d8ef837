/*
 * Keeps the values that asserts sink, keyed by the full request identifier, in one map shared by
 * every request to this endpoint. A sink stores or overwrites the value at its identifier and an
 * exists request reports whether a value is present. A source request returns the value or throws
 * when there is none, and a delete removes the value and answers whether one was there.
 */
package org.teldafen.dorvitor.test.endpoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * The callback space's active:assert/Expected and active:assert/Received: an assert definition sinks
 * what it expected and received there, and the engine reads and deletes them.
 */
public class AssertCallbackEndpoint extends StandardAccessorImpl {
   /**
    * Expected and Received have different identifiers and so occupy separate entries; a second
    * sink to the same identifier replaces the first.
    */
   private final Map<String, Object> mValues = new ConcurrentHashMap<String, Object>();

   public AssertCallbackEndpoint() {
      // Requests may reach this single instance at the same time, which is why the map is a
      // ConcurrentHashMap.
      declareThreadSafe();
   }

   public void onSink(INKFRequestContext aContext) throws Exception {
      // The primary argument is sourced as a String, so every stored value is a String.
      mValues.put(aContext.getThisRequest().getIdentifier(), aContext.sourcePrimary(String.class));
   }

   public void onExists(INKFRequestContext aContext) throws Exception {
      // Marked as always expired so that an answer given before a later sink or delete is not
      // reused.
      aContext.createResponseFrom(mValues.containsKey(aContext.getThisRequest().getIdentifier())).setExpiry(INKFResponse.EXPIRY_ALWAYS);
   }

   public void onSource(INKFRequestContext aContext) throws Exception {
      Object value = mValues.get(aContext.getThisRequest().getIdentifier());
      // ConcurrentHashMap holds no null values, so null here means nothing has been sunk at this
      // identifier.
      if (value == null) {
         throw new NKFException("EX_TEST_NO_ASSERT_VALUE", "Nothing at " + aContext.getThisRequest().getIdentifier(), null);
      }
      aContext.createResponseFrom(value).setExpiry(INKFResponse.EXPIRY_ALWAYS);
   }

   public void onDelete(INKFRequestContext aContext) throws Exception {
      // Answers true only when a value was present and has now been removed.
      aContext.createResponseFrom(mValues.remove(aContext.getThisRequest().getIdentifier()) != null);
   }
}
