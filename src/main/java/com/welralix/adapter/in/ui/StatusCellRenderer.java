/*
 * Shows a FileState cell as Italian text and, on unselected rows, in the colour the job list uses
 * for that state; the one label returned is reused for every cell.
 */
package com.welralix.adapter.in.ui;

import com.welralix.domain.model.FileState;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer della colonna "Stato": lo stato in italiano, con i colori della lista dei job.
 */
public class StatusCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        // A null value, or any value that is not a FileState, is shown as UNKNOWN.
        FileState state = value instanceof FileState s ? s : FileState.UNKNOWN;
        // There is no default branch, so a new FileState constant makes this switch fail to
        // compile until it gets a label.
        String text = switch (state) {
            case SYNCED -> "Sincronizzato";
            case PENDING -> "In attesa";
            case ERROR -> "Errore";
            case IGNORED -> "Ignorato";
            case UNKNOWN -> "Sconosciuto";
        };
        // The superclass sets the text and the default colours first, and the foreground set
        // afterwards overrides them.
        super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        // Selected rows keep the selection foreground the superclass has just set.
        if (!isSelected) {
            setForeground(switch (state) {
                case SYNCED -> JobListCellRenderer.COLOR_SYNCED;
                case PENDING -> JobListCellRenderer.COLOR_PENDING;
                case ERROR -> JobListCellRenderer.COLOR_ERROR;
                // IGNORED and UNKNOWN share the idle colour.
                default -> JobListCellRenderer.COLOR_IDLE;
            });
        }
        return this;
    }
}
