/*
 * Adds nothing to CodedRecord; readers inherit their numeric code through it.
 */
package com.pelvobex.reader.core;

import com.pelvobex.reader.transport.CodedRecord;

public class ReaderBase extends CodedRecord {

}
