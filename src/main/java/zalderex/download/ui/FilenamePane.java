/*
 * Asks the user whether to resume, overwrite or skip a named file, through a modal option dialog
 * holding a panel of radio choices and two buttons. The caller sets a FilenameModel, and
 * optionally a parent container, then calls popup. popup builds the buttons via loadUI, primes the
 * radio buttons and label from the model, and blocks while the dialog is shown. It then writes the
 * chosen action back into the model and returns one of the FILENAME_ codes. Label texts come from
 * the resource bundle through getResource.
 */
package zalderex.download.ui;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import zalderex.transfer.client.util.CustomResourceBundle;

public class FilenamePane extends JOptionPane
{

    /**
     * Result codes returned by popup; their values lie apart from JOptionPane's own option
     * constants, and FILENAME_CLOSED_OPTION is the result whenever no button stored a code.
     */
    public static final int FILENAME_CLOSED_OPTION = 99;
    public static final int FILENAME_OK_OPTION = 100;
    public static final int FILENAME_CANCEL_OPTION = 101;

    private CustomResourceBundle bundle = null;
    private ResumePanel          message = null;
    private FilenameModel          model = null;
    /**
     * Package-visible and assigned only in popup; both button actions dispose it, so they rely on
     * popup having created the dialog first.
     */
    JDialog                       dialog = null;
    private Container             parent = null;


    public FilenamePane(CustomResourceBundle bundle)
    {
        super();
        // The bundle must be stored before the ResumePanel is built, because the panel's
        // constructor reads its radio labels through getResource.
        this.bundle  = bundle;
        this.message = new ResumePanel(this);
    }

    public void setFilenameModel(FilenameModel model)
    {
        this.model = model;
    }

    public FilenameModel getFilenameModel()
    {
        return model;
    }

    public void setParent(Container parent)
    {
        this.parent = parent;
    }

    /**
     * Returns the text for key, or null when no bundle was given or the key is absent; callers
     * pass that null straight into component labels or test it to choose a fallback.
     */
    public String getResource(String key)
    {
        String res = null;

        try
        {
        	if (bundle != null) res = bundle.getString(key);
        } catch (MissingResourceException mre)
        {
            res = null;
        }
        return res;
    }

    protected void loadUI()
    {
        // Fresh buttons are built on every call, so each popup replaces the options set by the
        // previous one; the same action object serves the Yes button and the Enter key.
        AbstractAction yesAction = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // popup reads the code back with getValue once the dialog is gone.
                    FilenamePane.this.setValue(new Integer(FILENAME_OK_OPTION));
                    dialog.dispose();
                }
            };

        // Binding Enter in WHEN_IN_FOCUSED_WINDOW confirms the dialog wherever focus sits inside
        // it, including on a radio button; the key name must match the ActionMap entry on the next
        // line.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "DUPLICATE_YES_OPTION");
        getActionMap().put("DUPLICATE_YES_OPTION", yesAction);

        JButton yesButton = new JButton(getResource("duplicatepanel.confirm.yes"));
        yesButton.addActionListener(yesAction);

        JButton noButton = new JButton(getResource("duplicatepanel.confirm.no"));
        noButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    FilenamePane.this.setValue(new Integer(FILENAME_CANCEL_OPTION));
                    dialog.dispose();
                }
            });

        Object [] options = new Object[] { yesButton, noButton };
        setMessage(message);
        setOptions(options);

        setMessageType(QUESTION_MESSAGE);
        // The two buttons in the options array are the only choices shown.
        setOptionType(DEFAULT_OPTION);
    }

    public int popup()
    {
        int option;

        loadUI();

        // When the model forbids resuming, Overwrite is preselected and Resume greyed out;
        // otherwise Resume is preselected and re-enabled, since the same panel object persists
        // across popups.
        if (!model.isResumeAllowed())
        {
            message.getOverwriteButton().setSelected(true);
            message.getResumeButton().setEnabled(false);
        }
        else
        {
            message.getResumeButton().setSelected(true);
            message.getResumeButton().setEnabled(true);
        }

        if (message.getFilenameField() != null)
        {
            message.getFilenameField().setText(model.getFilename());
        }

        // Default result, kept unless a button action stored an Integer value before the dialog
        // closed.
        option = FILENAME_CLOSED_OPTION;

        String template = getResource("duplicatepanel.file");
        // The filename replaces {0} in the template, and MessageFormat treats single quotes in the
        // template as quoting. Without a template the label shows the filename alone.
        message.getFilenameLabel().setText((template != null)
                ? MessageFormat.format(template, model.getFilename()) : model.getFilename());

        String title = getResource("duplicatepanel.title");
        // Without an explicit parent the pane's own container is tried; that can be null, in which
        // case createDialog places the dialog over JOptionPane's default root frame.
        if (parent == null)
        {
            parent = getParent();
        }
        dialog = createDialog(parent, title);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The dialog from createDialog is modal, so this call blocks until a button action or the
        // window close disposes it.
        dialog.setVisible(true);

        if ((getValue()!=null) && ((getValue()) instanceof Integer))
        {
            option = ((Integer) getValue()).intValue();
        }

        // The model action is written whatever option is returned, so a cancel or close still
        // records the selected radio choice. The ButtonGroup allows only one selection among
        // resume, overwrite and skip, so at most one of these branches sets the action; the rename
        // branch is guarded by a null test.
        if (message.getResumeButton().isSelected())
        {
            model.setAction(FilenameModel.RESUME_ACTION);
        }

        if ((message.getRenameButton() != null) && message.getRenameButton().isSelected())
        {
            model.setAction(FilenameModel.RENAME_ACTION);
        }

        if (message.getOverwriteButton().isSelected())
        {
            model.setAction(FilenameModel.OVERWRITE_ACTION);
        }

        if (message.getSkipButton().isSelected())
        {
            model.setAction(FilenameModel.SKIP_ACTION);
        }

        return option;
    }


    /**
     * Message area of the dialog: a label row spanning two grid columns sits above three mutually
     * exclusive radio buttons stacked in column 0, each with a 2-pixel inset.
     */
    public static class ResumePanel extends JPanel
    {
	    private JRadioButton resumeButton    = null;
	    private JRadioButton overwriteButton = null;
	    private JRadioButton renameButton    = null;
	    private JRadioButton skipButton      = null;

        private JTextField  filenameField    = null;
        private JLabel      filenameLabel    = null;
        private final FilenamePane pane;

        public ResumePanel(FilenamePane pane)
        {
            this.pane = pane;
            this.resumeButton    = null;
            this.overwriteButton = null;
            this.renameButton    = null;
            this.skipButton      = null;
            this.filenameField   = null;
            this.filenameLabel   = null;

            initComponents();
        }

        /**
         * Labels are read from the owning pane, so the pane must already hold its bundle. Resume
         * starts selected here, though popup overrides the selection from the model each time.
         */
        private void initComponents()
        {
            setLayout(new GridBagLayout());

            GridBagConstraints c = null;

            resumeButton    = new JRadioButton(pane.getResource("duplicatepanel.resume"));
            overwriteButton = new JRadioButton(pane.getResource("duplicatepanel.overwrite"));

            skipButton      = new JRadioButton(pane.getResource("duplicatepanel.skip"));
            filenameLabel   = new JLabel();

            ButtonGroup group = new ButtonGroup();
            group.add(resumeButton);
            group.add(overwriteButton);

            group.add(skipButton);
            resumeButton.setSelected(true);

            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.gridwidth = 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(2, 2, 2, 2);
            add(filenameLabel, c);

            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(2, 2, 2, 2);
            add(resumeButton, c);

            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(2, 2, 2, 2);
            add(overwriteButton, c);

            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 3;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(2, 2, 2, 2);
            add(skipButton, c);
        }

        public JRadioButton getResumeButton()
        {
            return resumeButton;
        }

        public JRadioButton getOverwriteButton()
        {
            return overwriteButton;
        }

        public JRadioButton getSkipButton()
        {
            return skipButton;
        }

        public JRadioButton getRenameButton()
        {
            return renameButton;
        }

        public JTextField getFilenameField()
        {
            return filenameField;
        }

        public JLabel getFilenameLabel()
        {
            return filenameLabel;
        }
    }
}
