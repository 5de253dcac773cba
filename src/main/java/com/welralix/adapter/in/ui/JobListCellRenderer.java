/*
 * Draws each FolderMapping in a JList by filling in and returning this one panel: a coloured dot
 * and bold display name, then the local path, the remote and the last sync time. The dot colour
 * comes from scanning a FileStateMap snapshot for entries under the folder's local path. Any ERROR
 * entry wins, then PENDING, then SYNCED, and with no match the colour is grey. Because the same
 * panel is reused for every row, each call resets all labels, the dot and the background.
 */
package com.welralix.adapter.in.ui;

import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Renderer di celle per la lista dei job.
 *
 * Mostra per ogni cartella configurata:
 *   • un pallino colorato indicando lo stato (SYNCED / PENDING / ERROR)
 *   • nome della cartella
 *   • percorsi sorgente → destinazione
 *   • data dell'ultima sincronizzazione
 */
public class JobListCellRenderer extends JPanel implements ListCellRenderer<FolderMapping> {

    /**
     * These labels are shared by all rows and overwritten on each render call.
     */
    private final JLabel nameLabel = new JLabel();
    private final JLabel sourceLabel = new JLabel();
    private final JLabel destLabel = new JLabel();
    private final JLabel timeLabel = new JLabel();
    private final JobDotPanel dotPanel;

    /**
     * When null, every row gets the idle colour.
     */
    private final FileStateMap fileStateMap;

    /**
     * SimpleDateFormat is not thread-safe. This shared instance relies on list rendering happening
     * on the Swing event thread.
     */
    private static final SimpleDateFormat TIME_FMT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    static final Color COLOR_SYNCED = new Color(76, 175, 80);
    static final Color COLOR_PENDING = new Color(66, 165, 245);
    static final Color COLOR_ERROR = new Color(244, 67, 54);
    static final Color COLOR_IDLE = new Color(158, 158, 158);

    public JobListCellRenderer(FileStateMap fileStateMap) {
        super();
        this.fileStateMap = fileStateMap;
        this.dotPanel = new JobDotPanel();
        setLayout(new BorderLayout(6, 0));
        setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

        dotPanel.setPreferredSize(new Dimension(14, 14));
        dotPanel.setOpaque(false);

        // All fonts derive from the look-and-feel label font, so the sizes stay consistent with
        // it.
        Font baseFont = UIManager.getFont("Label.font");
        Font smallFont = baseFont.deriveFont(Font.PLAIN, 11f);
        Font smallItalic = baseFont.deriveFont(Font.ITALIC, 11f);

        nameLabel.setFont(baseFont.deriveFont(Font.BOLD, 13f));

        sourceLabel.setFont(smallFont);
        sourceLabel.setForeground(Color.GRAY);

        destLabel.setFont(smallFont);
        destLabel.setForeground(Color.GRAY);

        timeLabel.setFont(smallItalic);
        timeLabel.setForeground(new Color(140, 140, 140));

        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        textPanel.setOpaque(false);

        JPanel topLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        topLine.setOpaque(false);
        topLine.add(dotPanel);
        topLine.add(nameLabel);

        textPanel.add(topLine);
        textPanel.add(sourceLabel);
        textPanel.add(destLabel);
        textPanel.add(timeLabel);

        add(textPanel, BorderLayout.CENTER);
    }

    @Override
    public Component getListCellRendererComponent(
            JList<? extends FolderMapping> list,
            FolderMapping value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

        nameLabel.setText(value.getDisplayName());
        sourceLabel.setText(value.getLocalPath() != null ? value.getLocalPath() : "");
        // Shows getRcloneRemote, or an empty string when no remote name is set.
        destLabel.setText(value.getRemoteName() != null ? value.getRcloneRemote() : "");
        // The time is read as epoch milliseconds; a value of zero or less shows the never-synced
        // text.
        timeLabel.setText(value.getLastSyncTime() > 0 ?
                "Ultimo sync: " + TIME_FMT.format(new Date(value.getLastSyncTime())) :
                "Mai sincronizzato");

        Color dotColor = COLOR_IDLE;
        if (value.getLocalPath() != null && fileStateMap != null) {
            // Map keys must use lower-case forward-slash form to match. The trailing slash keeps
            // /data/docs from matching keys under /data/docs2.
            String prefix = value.getLocalPath().replace('\\', '/').toLowerCase();
            // For example, "C:\Data\Docs" becomes "c:/data/docs/".
            if (!prefix.endsWith("/")) prefix += "/";
            boolean hasError = false;
            boolean hasPending = false;
            boolean hasSynced = false;
            // Each render walks every entry of the snapshot, so the cost grows with the number of
            // rows times the number of tracked files.
            for (Map.Entry<String, FileState> entry : fileStateMap.snapshot().entrySet()) {
                if (!entry.getKey().startsWith(prefix)) continue;
                // There is no default branch, so any other state leaves the three flags unchanged.
                switch (entry.getValue()) {
                    case ERROR:   hasError = true; break;
                    case PENDING: hasPending = true; break;
                    case SYNCED:  hasSynced = true; break;
                }
            }
            // Priority order: a single ERROR among hundreds of SYNCED entries still gives red, and
            // PENDING beats SYNCED.
            if (hasError) dotColor = COLOR_ERROR;
            else if (hasPending) dotColor = COLOR_PENDING;
            else if (hasSynced) dotColor = COLOR_SYNCED;
        }
        dotPanel.setDotColor(dotColor);

        // Only the name follows the list's selection foreground; the other labels keep their fixed
        // grey.
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            nameLabel.setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            nameLabel.setForeground(list.getForeground());
        }
        // Makes the panel paint its background, so the selection colour is visible.
        setOpaque(true);

        return this;
    }

    /**
     * A 14×14 panel that paints a 10-pixel antialiased circle inset by 2 pixels, which centres it.
     */
    private static class JobDotPanel extends JPanel {
        private Color dotColor = Color.GRAY;

        JobDotPanel() {
            setPreferredSize(new Dimension(14, 14));
            setOpaque(false);
        }

        void setDotColor(Color c) { dotColor = c; }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Drawing on a copy keeps the antialiasing hint and colour from leaking into the
            // caller's Graphics, and the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(dotColor);
            g2.fillOval(2, 2, 10, 10);
            g2.dispose();
        }
    }
}
