/*
 * Checks that DataExport.parse turns a data URL into a lowercase MIME type, a file extension and
 * decoded bytes, and that each refused input throws IllegalArgumentException with a set message,
 * which most checks compare exactly.
 */
package com.bravaza.engineering;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class DataExportTest {
  /**
   * Fails the test unless parse throws IllegalArgumentException; a caller that ignores the
   * returned message checks only the exception type.
   */
  static String rejected(String value) {return assertThrows(IllegalArgumentException.class, () -> DataExport.parse(value)).getMessage();}

  @Test public void eachAcceptedTypeGetsItsExtension() {
    String[][] types = {{"application/pdf", "pdf"}, {"TEXT/PLAIN", "txt"}, {"text/csv", "csv"}, {"application/json", "json"}, {"image/png", "png"}, {"image/jpeg", "jpg"}};
    // TEXT/PLAIN shows that type matching ignores case and that the stored type is lowercased;
    // image/jpeg maps to jpg rather than to its subtype.
    for (String[] type : types) {DataExport export = DataExport.parse("data:" + type[0] + ";base64,QQ=="); assertEquals(type[0].toLowerCase(), export.mime); assertEquals(type[1], export.extension);}
    assertEquals("Unsupported document type", rejected("data:text/html,A"));
  }

  @Test public void decodesBase64AndPercentBodies() {
    assertArrayEquals("a,b".getBytes(), DataExport.parse("data:text/csv;charset=US-ASCII;base64,YSxi").bytes);
    // %41 and %20 become A and a space, while the raw é and emoji stay as their UTF-8 bytes.
    assertArrayEquals("Ab é😀".getBytes(StandardCharsets.UTF_8), DataExport.parse("data:text/plain;charset=utf-8,%41b%20é😀").bytes);
    assertEquals("Invalid escape", rejected("data:text/plain,a%4"));
    assertEquals("Invalid escape", rejected("data:text/plain,%zz"));
    rejected("data:text/plain;base64,*not base64*");
  }

  @Test public void headerAndParametersAreChecked() {
    assertEquals("Invalid or oversized export", rejected("text/plain,A"));
    assertEquals("Invalid or oversized export", rejected(null));
    assertEquals("Invalid header", rejected("data:text/plain"));
    // Twenty repeated charset parameters are refused as a bad header, while a single one is
    // accepted in the test above.
    assertEquals("Invalid header", rejected("data:text/plain;" + "charset=utf-8;".repeat(20) + ",A"));
    assertEquals("Unsupported encoding", rejected("data:text/plain;base64;charset=utf-8,QQ=="));
    assertEquals("Unsupported encoding", rejected("data:text/plain;,A"));
    assertEquals("Unsupported encoding", rejected("data:text/plain;charset=latin1,A"));
  }

  @Test public void emptyAndOversizedBodiesAreRefused() {
    assertEquals("Empty or oversized export", rejected("data:text/plain,"));
    assertEquals("Empty or oversized export", rejected("data:text/plain;base64,"));
    assertEquals(DataExport.MAX_BYTES, DataExport.parse("data:text/plain," + "a".repeat(DataExport.MAX_BYTES)).bytes.length);
    assertEquals("Export too large", rejected("data:text/plain," + "a".repeat(DataExport.MAX_BYTES + 1)));
    // Each four base64 characters give three bytes, so MAX_BYTES*4/3+3 characters decode to at
    // least MAX_BYTES+1 bytes.
    assertEquals("Export too large", rejected("data:text/plain;base64," + "A".repeat(DataExport.MAX_BYTES * 4 / 3 + 3)));
    assertEquals("Invalid or oversized export", rejected("data:text/plain," + "a".repeat(DataExport.MAX_BYTES * 3 + 512)));
  }
}
