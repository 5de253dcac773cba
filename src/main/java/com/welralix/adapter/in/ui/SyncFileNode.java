package com.welralix.adapter.in.ui;

import com.welralix.domain.model.FileState;

/**
 * Package-private tree-node entry for the {@link SyncTreeTableModel}.
 *
 * <p>Mutable POJOs used inside the package-private implementation of
 * {@link SyncTreeTableModel}; not part of the public API.
 */
class SyncFileNode {
	/**
	 * This is the lookup key in the model. It is '/'-separated with no trailing slash, and a node
	 * with no '/' is a root.
	 */
	final String relativePath;
	String absolutePath;
	boolean isDirectory;
	long localSize;
	long localModified;
	long remoteSize;
	long remoteModified;
	FileState state; // own state for files, worst over descendants for dirs
	int depth;

	SyncFileNode(String relativePath) {
		this.relativePath = relativePath;
	}

	/**
	 * For example, "a/b/c.txt" gives "c.txt". A root-level path is returned unchanged.
	 */
	public String getName() {
		int lastSlash = relativePath.lastIndexOf('/');
		return lastSlash >= 0 ? relativePath.substring(lastSlash + 1) : relativePath;
	}
}
