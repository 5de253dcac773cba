package com.welralix.adapter.in.ui;

import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Tree-table data model for the Sync Status panel.
 *
 * <p>Displays remote files merged with local files in a hierarchical
 * directory structure.
 *
 * <p>Columns: Name | Local Size | Local Modified | Status | Remote Modified | Remote Size
 *
 * <p>This class is a thin facade: per-file/per-directory state computation
 * is delegated to the package-private {@link SyncStateComputer}, and the
 * tree-node entry uses the package-private {@link SyncFileNode}. This
 * keeps the table model focused on AbstractTableModel concerns (columns,
 * row mapping, listener notifications).
 */
public class SyncTreeTableModel extends AbstractTableModel {

	/**
	 * The column order must match the indices in getValueAt and getColumnClass, where column 3 is
	 * the state.
	 */
	private static final String[] COLUMNS = { "Nome", "Dim (locale)", "Data (locale)", "Stato", "Data (remoto)",
			"Dim (remoto)" };

	/**
	 * This list is derived from allNodes and expandedDirs only by rebuild(). The add, update and
	 * remove methods do not refresh it.
	 */
	private final List<SyncFileNode> visibleRows = new ArrayList<>();
	private final Map<String, SyncFileNode> allNodes = new LinkedHashMap<>();
	private final Set<String> expandedDirs = new HashSet<>();

	private final FileStateMap fileStateMap;
	private final SyncStateComputer stateComputer;

	/**
	 * SimpleDateFormat is not thread-safe. This shared instance is used only from getValueAt.
	 */
	private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	public SyncTreeTableModel(FileStateMap fileStateMap) {
		this.fileStateMap = fileStateMap;
		this.stateComputer = new SyncStateComputer(fileStateMap);
	}

	/**
	 * Adds or updates a local file entry.
	 */
	public void addLocalFile(String relativePath, String absolutePath, long size, long modTimeEpoch,
			boolean isDirectory) {
		// Reuses a node already created by addRemoteFile, so its remote size and time are kept.
		SyncFileNode node = allNodes.computeIfAbsent(relativePath, k -> new SyncFileNode(k));
		node.absolutePath = absolutePath;
		node.isDirectory = isDirectory;
		node.localSize = isDirectory ? 0 : size;
		node.localModified = modTimeEpoch;
		// Local directories start out expanded.
		if (isDirectory) {
			expandedDirs.add(relativePath);
		}
		// Set initial state for local files
		if (absolutePath != null) {
			node.state = stateComputer.initialLocalState(absolutePath);
		}
	}

	/**
	 * Updates an existing local file entry (after change).
	 */
	public void updateLocalFile(String relativePath, String absolutePath, long size, long modTimeEpoch,
			boolean isDirectory) {
		addLocalFile(relativePath, absolutePath, size, modTimeEpoch, isDirectory);
	}

	/**
	 * Removes a local file entry (after deletion).
	 */
	public void removeLocalFile(String relativePath) {
		var node = allNodes.get(relativePath);
		if (node == null)
			return;

		// Only count as removed if there's no remote counterpart
		if (node.remoteSize <= 0 && node.remoteModified <= 0) {
			allNodes.remove(relativePath);
			expandedDirs.remove(relativePath);
			// Also remove children if it was a directory
			if (node.isDirectory) {
				// The slash in the prefix stops removal of "a" from also removing "ab/x" while
				// still removing "a/x".
				String prefix = relativePath + "/";
				allNodes.keySet().removeIf(k -> k.startsWith(prefix));
				expandedDirs.removeIf(k -> k.startsWith(prefix));
			}
		} else {
			// Remote still exists — only clear local data
			node.localSize = 0;
			node.localModified = 0;
			node.absolutePath = null;
		}
	}

	/**
	 * Adds or updates a remote file entry.
	 */
	public void addRemoteFile(String relativePath, long size, long modTimeEpoch) {
		// Remote directories are marked by a trailing slash, so "docs/" is stored under "docs".
		// Remote directories are not expanded automatically.
		boolean isDir = relativePath.endsWith("/");
		String cleanPath = isDir ? relativePath.substring(0, relativePath.length() - 1) : relativePath;
		SyncFileNode node = allNodes.computeIfAbsent(cleanPath, k -> new SyncFileNode(k));
		node.remoteSize = size;
		node.remoteModified = modTimeEpoch;
		if (isDir) {
			node.isDirectory = true;
		}
	}

	/**
	 * Rebuilds the visible rows list based on expansion state.
	 */
	public void rebuild() {
		// Fires no table event, so callers must call fireTableDataChanged afterwards.
		visibleRows.clear();
		Map<String, List<SyncFileNode>> childrenOf = new LinkedHashMap<>();
		List<SyncFileNode> roots = new ArrayList<>();

		for (SyncFileNode node : allNodes.values()) {
			int lastSlash = node.relativePath.lastIndexOf('/');
			if (lastSlash < 0) {
				roots.add(node);
			} else {
				// Nodes are only reached from roots through expanded parents. A node like "a/b"
				// with no "a" node is never shown.
				String parentPath = node.relativePath.substring(0, lastSlash);
				childrenOf.computeIfAbsent(parentPath, k -> new ArrayList<>()).add(node);
			}
		}

		// Sort: dirs first, then by name (case-insensitive)
		Comparator<SyncFileNode> cmp = (a, b) -> {
			if (a.isDirectory != b.isDirectory)
				return a.isDirectory ? -1 : 1;
			return a.getName().compareToIgnoreCase(b.getName());
		};

		roots.sort(cmp);
		for (SyncFileNode root : roots) {
			addNodeRecursive(root, 0, childrenOf, cmp);
		}

		// Compute states in two passes: files first, then directories
		for (SyncFileNode node : visibleRows) {
			if (!node.isDirectory) {
				node.state = stateComputer.computeFileState(node);
			}
		}
		// Directories: aggregated from their children
		for (SyncFileNode node : visibleRows) {
			if (node.isDirectory) {
				node.state = stateComputer.computeDirState(node.relativePath, childrenOf);
			}
		}
	}

	private void addNodeRecursive(SyncFileNode node, int depth, Map<String, List<SyncFileNode>> childrenOf,
			Comparator<SyncFileNode> cmp) {
		node.depth = depth;
		visibleRows.add(node);

		if (node.isDirectory && expandedDirs.contains(node.relativePath)) {
			List<SyncFileNode> children = childrenOf.getOrDefault(node.relativePath, Collections.emptyList());
			// Sorts the list stored in childrenOf in place.
			children.sort(cmp);
			for (SyncFileNode child : children) {
				addNodeRecursive(child, depth + 1, childrenOf, cmp);
			}
		}
	}

	/**
	 * Toggles expansion of a directory row.
	 */
	public boolean toggleExpand(int row) {
		// Out-of-range rows and file rows return false and change nothing.
		if (row < 0 || row >= visibleRows.size())
			return false;
		SyncFileNode node = visibleRows.get(row);
		if (!node.isDirectory)
			return false;

		if (expandedDirs.contains(node.relativePath)) {
			expandedDirs.remove(node.relativePath);
		} else {
			expandedDirs.add(node.relativePath);
		}
		rebuild();
		fireTableDataChanged();
		return true;
	}

	public void expandAll() {
		for (SyncFileNode node : allNodes.values()) {
			if (node.isDirectory)
				expandedDirs.add(node.relativePath);
		}
		rebuild();
		fireTableDataChanged();
	}

	public void collapseAll() {
		expandedDirs.clear();
		rebuild();
		fireTableDataChanged();
	}

	/**
	 * Recomputes the states of all visible rows.
	 */
	public void refreshStates() {
		// Only recompute if we have rows
		if (visibleRows.isEmpty())
			return;

		// Rebuild children map once for directory state computation
		Map<String, List<SyncFileNode>> childrenOf = new LinkedHashMap<>();
		// Same parent grouping as in rebuild(). Roots are not needed here.
		for (SyncFileNode node : allNodes.values()) {
			int lastSlash = node.relativePath.lastIndexOf('/');
			if (lastSlash >= 0) {
				String parentPath = node.relativePath.substring(0, lastSlash);
				childrenOf.computeIfAbsent(parentPath, k -> new ArrayList<>()).add(node);
			}
		}

		// Files
		for (SyncFileNode node : visibleRows) {
			if (!node.isDirectory) {
				node.state = stateComputer.computeFileState(node);
			}
		}
		// Directories
		for (SyncFileNode node : visibleRows) {
			if (node.isDirectory) {
				node.state = stateComputer.computeDirState(node.relativePath, childrenOf);
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Returns a snapshot of all remote entries. Each entry is
	 * {@code [relativePath, size, modTime]}; directory paths end with "/".
	 * Only entries with positive remote size or modification time are included.
	 */
	public List<Object[]> getRemoteSnapshot() {
		List<Object[]> snapshot = new ArrayList<>();
		for (SyncFileNode node : allNodes.values()) {
			// Entries with neither remote size nor remote time are skipped. A zero-byte remote
			// file that has a time is still included.
			if (node.remoteSize <= 0 && node.remoteModified <= 0)
				continue;
			// Adds the trailing slash back, so the entries match the input format of
			// addRemoteFile.
			String path = node.isDirectory ? node.relativePath + "/" : node.relativePath;
			snapshot.add(new Object[] { path, node.remoteSize, node.remoteModified });
		}
		return snapshot;
	}

	public void clear() {
		allNodes.clear();
		visibleRows.clear();
		expandedDirs.clear();
		fireTableDataChanged();
	}

	// ────────── AbstractTableModel ──────────

	@Override
	public int getRowCount() {
		return visibleRows.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// rowIndex must be a valid visible row, otherwise get throws IndexOutOfBoundsException.
		SyncFileNode node = visibleRows.get(rowIndex);
		return switch (columnIndex) {
		case 0 -> {
			// Tree indicator + name
			String prefix = "";
			if (node.isDirectory) {
				// The arrow shows expansion, and files get three spaces so names line up. Each
				// depth level adds four spaces.
				prefix = expandedDirs.contains(node.relativePath) ? "▼ " : "▶ ";
			} else {
				prefix = "   ";
			}
			String indent = repeat("    ", node.depth);
			yield indent + prefix + node.getName();
		}
		// A size of zero shows as blank, so empty files look the same as absent ones.
		case 1 -> node.localSize > 0 ? formatSize(node.localSize) : "";
		case 2 -> node.localModified > 0 ? DATE_FMT.format(new Date(node.localModified)) : "";
		// Returns the FileState itself to match getColumnClass, so a FileState renderer applies to
		// this column.
		case 3 -> node.state;
		case 4 -> node.remoteModified > 0 ? DATE_FMT.format(new Date(node.remoteModified)) : "";
		case 5 -> node.remoteSize > 0 ? formatSize(node.remoteSize) : "";
		default -> "";
		};
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 3) {
			return FileState.class;
		}
		return String.class;
	}

	public int getNodeCount() {
		return allNodes.size();
	}

	public SyncFileNode getNodeAt(int row) {
		// Returns null for rows out of range.
		return (row >= 0 && row < visibleRows.size()) ? visibleRows.get(row) : null;
	}

	/**
	 * For example, 1536 gives "1.5 KB". The GB bound uses long arithmetic, and the default locale
	 * picks the decimal separator.
	 */
	private static String formatSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		if (bytes < 1024 * 1024)
			return String.format("%.1f KB", bytes / 1024.0);
		if (bytes < 1024L * 1024 * 1024)
			return String.format("%.1f MB", bytes / (1024.0 * 1024));
		return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
	}

	private static String repeat(String s, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(s);
		return sb.toString();
	}
}
