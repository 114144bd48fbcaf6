package com.quarotec.json;

import java.io.Writer;

/**
 * The writer behind JSONStringer: where the text goes and the mode it is in ('d' when done).
 */
public class JSONWriter {

	protected char mode;

	protected Writer writer;

	public JSONWriter(Writer w) {
		this.mode = 'i';
		this.writer = w;
	}
}
