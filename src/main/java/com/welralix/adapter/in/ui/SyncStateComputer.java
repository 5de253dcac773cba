package com.welralix.adapter.in.ui;

import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;

import java.util.List;
import java.util.Map;

/**
 * Package-private per-node / recursive computation of {@link FileState}.
 *
 * <p>This class is used internally by {@link SyncTreeTableModel} and is
 * intentionally not part of the public API. It does not depend on Swing;
 * it only reads the {@link FileStateMap} and the {@link SyncFileNode} entries.
 */
class SyncStateComputer {

	private final FileStateMap fileStateMap;

	SyncStateComputer(FileStateMap fileStateMap) {
		this.fileStateMap = fileStateMap;
	}

	/** Returns the initial display state for a local file node, used when entries arrive. */
	FileState initialLocalState(String absolutePath) {
		// Only ERROR, PENDING and IGNORED are shown straight away. Every other stored state shows
		// as UNKNOWN until rebuild() recomputes it.
		FileState state = fileStateMap.getState(absolutePath);
		if (state == FileState.ERROR || state == FileState.PENDING || state == FileState.IGNORED) {
			return state;
		}
		// SYNCED stored state may be stale; it is recomputed by computeFileState()
		// when the rows are rebuilt.
		return FileState.UNKNOWN;
	}

	/** Computes the file state exclusively for file nodes. */
	FileState computeFileState(SyncFileNode node) {
		// If there's an explicit non-SYNCED state stored, use it (ERROR, PENDING, IGNORED)
		if (node.absolutePath != null) {
			FileState live = fileStateMap.getState(node.absolutePath);
			if (live == FileState.ERROR || live == FileState.PENDING || live == FileState.IGNORED) {
				return live;
			}
			// For SYNCED stored state: only trust it if it is not just the default entry
			if (live == FileState.SYNCED && !fileStateMap.isDefault(node.absolutePath)) {
				return FileState.SYNCED;
			}
		}
		// No remote data known
		if (node.remoteSize == 0 && node.remoteModified == 0) {
			return FileState.UNKNOWN;
		}
		// Only sizes are compared, not modification times. A 10-byte local file next to a 10-byte
		// remote file counts as SYNCED even if the contents differ.
		if (node.localSize == node.remoteSize) {
			return FileState.SYNCED;
		}
		return FileState.PENDING;
	}

	/** Recursive directory state aggregation, stopping early on ERROR. */
	FileState computeDirState(String dir, Map<String, List<SyncFileNode>> childrenOf) {
		// childrenOf is keyed by parent relativePath. File children are computed here, so the
		// files of a collapsed directory count even though they have no visible row.
		List<SyncFileNode> children = childrenOf.get(dir);
		if (children == null || children.isEmpty()) {
			return FileState.SYNCED;
		}
		FileState worst = FileState.SYNCED;
		for (SyncFileNode child : children) {
			FileState childState;
			if (child.isDirectory) {
				childState = computeDirState(child.relativePath, childrenOf);
			} else {
				childState = computeFileState(child);
			}
			worst = worseOf(worst, childState);
			// ERROR has the top priority, so no later child can change the result.
			if (worst == FileState.ERROR) {
				break;
			}
		}
		return worst;
	}

	/**
	 * Returns the "worse" of two states using a fixed priority:
	 * ERROR &gt; PENDING &gt; UNKNOWN &gt; SYNCED &gt; IGNORED.
	 */
	private static FileState worseOf(FileState a, FileState b) {
		// On a tie the first argument is kept.
		return priority(b) > priority(a) ? b : a;
	}

	private static int priority(FileState s) {
		if (s == null) {
			return 2; // treat null as UNKNOWN
		}
		return switch (s) {
			case SYNCED -> 1;
			case IGNORED -> 0;
			case UNKNOWN -> 2;
			case PENDING -> 3;
			case ERROR -> 4;
			// Any constant not listed above ranks like IGNORED.
			default -> 0;
		};
	}
}
