/*
 * Builds a modal, resizable text editor for file-name patterns with %variable% highlighting, a
 * drop-down button that opens a variable picker, and OK and Cancel buttons. The shell is built in
 * the constructor, so setText and setLocation can be used before showAndGetText opens it and runs
 * a blocking event loop until the shell is disposed. On disposal the typed text is copied into a
 * field and the highlighter's colour is released; showAndGetText then returns that text only if OK
 * set the confirmed flag.
 */
package am.amok.exifsorter.dialog;

import am.amok.exifsorter.resources.Messages;
import am.amok.exifsorter.image.UiUtils;
import am.amok.exifsorter.ui.listener.CharacterWhitelistFilter;
import am.amok.exifsorter.ui.listener.StyleHighlighter;
import am.amok.exifsorter.ui.listener.VariableInsertListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog which allows user to key in text and then chose tag names for tokens.
 *
 */
public class TextInputDialog
{
    private final Display display;
    private final Shell parentShell;
    private Shell shell;
    private StyledText textField;
    private final StyleHighlighter highlighter;
    /**
     * Filled from the text field when the shell is disposed, because the widget can no longer be
     * read once showAndGetText's loop has ended.
     */
    private String text;
    /**
     * Set true only by OK; Cancel and the window close box leave it false.
     */
    private boolean confirmed;
    /**
     * Passed to the highlighter, the % key picker and the drop-down picker so all three work from
     * the same set of tags.
     */
    private final boolean useAltPicker;

    public TextInputDialog(Shell parent)
    {
        this(parent, false);
    }

    public TextInputDialog(Shell parent, boolean useAltPicker)
    {
        this.display = parent.getDisplay();
        this.parentShell = parent;
        this.useAltPicker = useAltPicker;
        // Created before buildShell because the text field registers it as its line style
        // listener.
        this.highlighter = new StyleHighlighter(useAltPicker);

        buildShell();
    }

    private void buildShell()
    {
        int shellStyle = SWT.APPLICATION_MODAL | SWT.BORDER | SWT.RESIZE;
        shell = new Shell(parentShell, shellStyle);
        shell.setSize(UiUtils.scale(400), UiUtils.scale(130));
        shell.addDisposeListener(disposeEvent ->
        {
            // Runs however the shell closes, so OK, Cancel and the close box all capture the text.
            text = textField.getText();
            highlighter.dispose();
        });

        // Initialize shell with GridLayout that has two columns
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 5;  // Set top and bottom margin
        layout.marginWidth = 5;   // Set left and right margin
        shell.setLayout(layout);

        textField = new StyledText(shell, SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        textField.setWordWrap(true);
        textField.addLineStyleListener(highlighter);

        // disable newlines
        textField.addVerifyKeyListener(verifyEvent -> verifyEvent.doit = verifyEvent.character != SWT.CR && verifyEvent.character != SWT.LF);

        // Registered after the newline listener, which assigns doit outright; a later listener's
        // veto is therefore not overwritten, and this filter and the picker listener only ever
        // clear doit.
        textField.addVerifyKeyListener(new CharacterWhitelistFilter());
        // Typing % or Page Down can open the picker and insert the chosen variable in place of the
        // key.
        textField.addVerifyKeyListener(new VariableInsertListener(shell, useAltPicker));

        // don't activate the default button when return is pressed
        textField.addTraverseListener(event -> event.doit = (event.detail != SWT.TRAVERSE_RETURN));

        // The text area fills the first column and takes all spare space; the help button sits in
        // the second column.
        GridData gdTextArea = new GridData();
        gdTextArea.grabExcessHorizontalSpace = true;
        gdTextArea.grabExcessVerticalSpace = true;
        gdTextArea.verticalAlignment = GridData.FILL;
        gdTextArea.horizontalAlignment = GridData.FILL;
        gdTextArea.minimumHeight = UiUtils.scale(30);
        textField.setLayoutData(gdTextArea);

        Button helpButton = new Button(shell, SWT.ARROW | SWT.DOWN | SWT.FLAT);
        helpButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        helpButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event ->
        {
            Button button = (Button)event.widget;
            // Converts the button-relative point (height, height) to screen coordinates;
            // subtracting the height again below puts the picker's top level with the button's
            // top, just to its right when the button is square.
            Point buttonLocation = button.toDisplay(button.getSize().y, button.getSize().y);

            VariablePicker picker = new VariablePicker(shell);
            picker.setLocation(buttonLocation.x, buttonLocation.y - button.getSize().y);
            picker.setShowAll(useAltPicker);
            // Blocks until the picker closes; null means nothing was chosen, so nothing is
            // inserted.
            String variableName = picker.open();

            if (variableName != null)
            {
                // insert replaces any selected text at the caret with the variable string.
                textField.insert(variableName);
            }
        }));

        GridLayout buttonLayout = new GridLayout(2, false);
        buttonLayout.marginHeight = 5;
        buttonLayout.marginWidth = 5;

        Composite buttonHolder = new Composite(shell, SWT.NONE);
        buttonHolder.setLayout(buttonLayout);
        GridData gridData = new GridData();
        gridData.horizontalAlignment = SWT.RIGHT;
        // Spans both columns so the OK and Cancel row sits under the text area and help button,
        // aligned right.
        gridData.horizontalSpan = 2;
        buttonHolder.setLayoutData(gridData);

        int w = UiUtils.scale(80);
        GridData okGridData = new GridData();
        // Both buttons share the same scaled width hint of 80 units.
        okGridData.widthHint = w;
        Button okBtn = new Button(buttonHolder, SWT.PUSH | SWT.FLAT);
        okBtn.setLayoutData(okGridData);
        okBtn.setText(Messages.getString("common.button.ok.text"));
        okBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event ->
        {
            confirmed = true;
            shell.close();
        }));

        GridData cancelGridData = new GridData();
        cancelGridData.widthHint = w;
        Button cancelBtn = new Button(buttonHolder, SWT.PUSH | SWT.FLAT);
        cancelBtn.setText(Messages.getString("common.button.cancel.text"));
        cancelBtn.setLayoutData(cancelGridData);
        cancelBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event ->
        {
            confirmed = false;
            shell.close();
        }));

        // Return would normally trigger this default button, but the text field's traverse
        // listener stops that.
        shell.setDefaultButton(okBtn);
    }

    public void setText(String text)
    {
        // Works any time before the shell is disposed, since the shell and field exist from
        // construction.
        textField.setText(text);
    }

    /**
     * @return the resulting text or <code>null</code> if cancelled
     */
    public String showAndGetText()
    {
        shell.open();

        // Blocks execution of the main thread until the dialog is disposed
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }
        // Returns null when cancelled even though the text was captured on disposal.
        return confirmed ? text : null;
    }

    public void setLocation(int x, int y)
    {
        shell.setLocation(x, y);
    }
}
