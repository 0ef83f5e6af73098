/*
 * Shows a title line and a Save button that stays disabled until loadFile reports a file. init
 * must run first and expects parent to be a DownloadTransferUI: it reads texts, colours and
 * alignment from that parent's resources, converts colours via Conf, and registers the parent as
 * the button's action listener. loadFile then stores the file name, enables the button and
 * rewrites the title, and getFile lets the listener read the name back. The suffix from setExt is
 * appended to both titles and must be set before init for the empty-state title to include it.
 */
package zalderex.download.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

public class SavePanel extends JPanel
{

    private TransferController transferc  = null;
    private Container             parent  = null;

    private JLabel    titleLabel = null;
    private JButton    saveButton = null;

    private String            file = null;

    /**
     * Panel colours taken from resources; a null leaves the Swing defaults untouched on each
     * component.
     */
    private Color              bck = null;
    private Color              fgd = null;
    /**
     * Suffix appended to every title; its presence alone also causes the title label to be
     * created.
     */
    private String             ext = null;

    public SavePanel() {}

    /**
     * Always returns true. Extra vertical space is split 0.3 to the title row and 0.7 to the
     * button row, both in grid column 1.
     */
    public boolean init(Container parent, Conf conf, TransferController transferc)
    {
        setLayout(new GridBagLayout());
        this.transferc = transferc;
        this.parent    = parent;

        this.bck = conf.getColor(((DownloadTransferUI) parent).getResource("background.color"));
        this.fgd = conf.getColor(((DownloadTransferUI) parent).getResource("foreground.color"));

        if (bck!=null)
        {
            setBackground(bck);
        }
        if (fgd!=null)
        {
            setForeground(fgd);
        }

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor    = GridBagConstraints.CENTER;
        gbc.gridx     = 1;
        gbc.gridy     = 1;
        gbc.weightx   = 1;
        gbc.weighty   = 0.3;
        gbc.insets    = new Insets(2, 2, 2, 2);

        DownloadTransferUI dtui = (DownloadTransferUI) parent;
        String title = dtui.getResource("savefilepanel.empty");

        // The label is created only if a template or suffix exists; otherwise loadFile has no
        // label to update. The empty-state template is formatted with {0} replaced by an empty
        // string.
        if ((title!=null) || (ext!=null))
        {
            String finalTitle = "";

            if (title!=null)
            {
                finalTitle = MessageFormat.format(title, finalTitle);
            }

            if (ext!=null)
            {
                finalTitle = finalTitle+ext;
            }

            titleLabel = new JLabel(finalTitle);
            if (bck!=null)
            {
                titleLabel.setBackground(bck);
            }
            if (fgd!=null)
            {
                titleLabel.setForeground(fgd);
            }
            add(titleLabel, gbc);
        }

        JPanel saveButtonPanel = new JPanel();

        if (bck!=null)
        {
            saveButtonPanel.setBackground(bck);
        }
        if (fgd!=null)
        {
            saveButtonPanel.setForeground(fgd);
        }

        saveButtonPanel.setLayout(new FlowLayout());

        String saveButtonText = dtui.getResource("savefilepanel.save.button");
        if (saveButtonText!=null)
        {
            saveButton = new JButton(saveButtonText);
            // Disabled until loadFile supplies a file; clicks go to the DownloadTransferUI, which
            // must implement ActionListener for this call to compile.
            saveButton.setEnabled(false);
            saveButton.addActionListener(dtui);
            saveButtonPanel.add(saveButton);
        }
        // Button colours apply only when both the colour resource and the Save button exist.
        if (dtui.getResource("savefilepanel.buttons.background.color")!=null)
        {
            Color buttonbck = conf.getColor(dtui.getResource("savefilepanel.buttons.background.color"));
            if ((buttonbck!=null) && (saveButton!=null))
            {
                saveButton.setBackground(buttonbck);
            }
        }
        if (dtui.getResource("savefilepanel.buttons.foreground.color")!=null)
        {
            Color buttonfgd = conf.getColor(dtui.getResource("savefilepanel.buttons.foreground.color"));
            if ((buttonfgd!=null) && (saveButton!=null))
            {
                saveButton.setForeground(buttonfgd);
            }
        }

        gbc.gridx     = 1;
        gbc.gridy     = 2;
        gbc.weightx   = 1;
        gbc.weighty   = 0.7;

        gbc.anchor = getGridBagConstraintsAnchor(dtui.getResource("savefilepanel.buttons.align"));

        add(saveButtonPanel, gbc);

        return true;
    }

    /**
     * Maps left to WEST and right to EAST, ignoring case; null or any other value gives CENTER.
     */
    private int getGridBagConstraintsAnchor(String buttonalign)
    {
        int anchor = GridBagConstraints.CENTER;

        if (buttonalign!=null)
        {
            if (buttonalign.equalsIgnoreCase("left"))
            {
                anchor = GridBagConstraints.WEST;
            }
            else if (buttonalign.equalsIgnoreCase("right"))
            {
                anchor = GridBagConstraints.EAST;
            }
            else
            {
                anchor = GridBagConstraints.CENTER;
            }
        }

        return anchor;
    }


    /**
     * Re-enables the Save button and rebuilds the title from savefilepanel.title with file as {0};
     * for example template Save {0}, file a.txt and suffix .zip give Save a.txt.zip. With neither
     * template nor suffix the title is cleared.
     */
    public void loadFile(String file, long size)
    {
        this.file = file;
        if (saveButton!=null)
        {
            saveButton.setEnabled(true);
        }

        String title = ((DownloadTransferUI) parent).getResource("savefilepanel.title");
        if ((title!=null) || (ext!=null))
        {
            String finalTitle = "";

            if (title!=null)
            {
                finalTitle = MessageFormat.format(title, file);
            }

            if (ext!=null)
            {
                finalTitle = finalTitle + ext;
            }

            if (titleLabel!=null)
            {
                titleLabel.setText(finalTitle);
            }
        }
        else
        {
            if (titleLabel!=null)
            {
                titleLabel.setText("");
            }
        }
    }

    public String getFile()
    {
        return file;
    }

    public JButton getSaveButton()
    {
        return saveButton;
    }

    public String getExt()
    {
        return ext;
    }

    public void setExt(String ext)
    {
        this.ext = ext;
    }
}
