/*
 * Swing tab that overwrites and deletes one file through SafeDeleteWorker after the user ticks a
 * confirmation box. The pass count is enabled only for the PseudoRandomNumber pattern. Both
 * setSelectedFile and a finished delete clear the confirmation, so each file must be confirmed
 * again.
 */
package md.cts.moldsign.msccm.panels.tabs;

import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.pkcs11.providers.workers.SafeDeleteWorker;

/**
 * Safe delete tab: overwrites a file with the chosen pattern, then deletes it.
 */
public final class SafeDeletePanel extends TabPanel {

    final JTextField file = new JTextField(30);
    final JComboBox<String> algorithm = new JComboBox<>(new String[]{"PeterGutmann", "DoD3", "DoD7", "PseudoRandomNumber"});
    /**
     * Default 10 passes, allowed range 1 to 100, step 1.
     */
    final JSpinner passes = new JSpinner(new SpinnerNumberModel(10, 1, 100, 1));
    final JCheckBox confirmed = new JCheckBox();

    public SafeDeletePanel() {
        JButton delete = new JButton(text("btn.safe_delete"));
        confirmed.setText(text("delete.confirm"));
        // Starts disabled because the first entry, PeterGutmann, is selected and the listener does
        // not fire during construction.
        passes.setEnabled(false);
        algorithm.addActionListener(e -> passes.setEnabled("PseudoRandomNumber".equals(algorithm.getSelectedItem())));
        delete.addActionListener(e -> delete());
        addRow("lbl.file", file, browseButton(file, false));
        addRow("delete.algorithm", algorithm);
        addRow("delete.passes", passes);
        addRow(null, confirmed);
        addRow(null, delete);
    }

    @Override
    public void setSelectedFile(String operation, String fileName) {
        file.setText(fileName);
        // A newly selected file must be confirmed again before delete will run.
        confirmed.setSelected(false);
    }

    /**
     * Starts the safe delete, or tells the user what is missing.
     *
     * @return the running operation, or null when none was started
     */
    CompletableFuture<SafeDeleteResponseModel> delete() {
        // Both checks show a message and return null, so no worker starts without a file and a
        // ticked confirmation.
        if (file.getText().trim().isEmpty()) {
            showMessage("msg.no_file");
            return null;
        }
        if (!confirmed.isSelected()) {
            showMessage("delete.msg.confirm");
            return null;
        }
        // The spinner value is passed even when the spinner is disabled, so the worker then gets
        // the last value shown, 10 by default.
        SafeDeleteWorker worker = new SafeDeleteWorker(file.getText().trim(), (String) algorithm.getSelectedItem(), (Integer) passes.getValue());
        // The callback empties the file field and the confirmation, then names the deleted file
        // from r.getFile().
        return run(worker, SafeDeleteResponseModel.class, r -> {
            file.setText("");
            confirmed.setSelected(false);
            showMessage(text("delete.msg.deleted") + " " + r.getFile());
        });
    }
}
