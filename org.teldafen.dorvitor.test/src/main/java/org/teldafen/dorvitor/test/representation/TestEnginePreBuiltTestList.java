package org.teldafen.dorvitor.test.representation;

import org.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;

/**
 * A parsed test list. The engine writes its results into the list, so each run gets a copy of its
 * own.
 */
public class TestEnginePreBuiltTestList {
   private final Document mTestList;

   public TestEnginePreBuiltTestList(Document aTestList) {
      mTestList = aTestList;
   }

   public DOMXDA getMutableTestList() {
      return new DOMXDA(mTestList, true);
   }
}
