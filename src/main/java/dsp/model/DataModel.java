/*
 * Declares a model that can save and restore its whole state as a string or a stream, with
 * listeners that hear of changes. A restore must accept exactly what the matching backup method
 * wrote.
 */
package dsp.model;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A model that an editor works on. Its whole state can be backed up and restored, which is how
 * undo snapshots are taken.
 */
public interface DataModel {

	/**
	 * Writes the whole model into a string.
	 */
	String backupToString() throws Exception;

	/**
	 * Writes the whole model to the stream.
	 */
	void backupToStream(OutputStream os) throws Exception;

	/**
	 * Restores the model from a string made by backupToString.
	 */
	void restoreFromString(String backup) throws Exception;

	/**
	 * Restores the model from a stream written by backupToStream.
	 */
	void restoreFromStream(InputStream is) throws Exception;

	/**
	 * Registered listeners are told of changes such as a completed restore.
	 */
	void addChangeListener(DataModelChangeListener l);

	void removeChangeListener(DataModelChangeListener l);

}
