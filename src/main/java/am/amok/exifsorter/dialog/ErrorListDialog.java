/*
 * Presents a modal window listing failed image renames in a two-column table of file path and the
 * rename's new-name text, with buttons to copy the table as comma-separated text and to close.
 * open() builds the shell and table first, then the button row beneath it, shows and centres the
 * window over the parent, and runs its own event loop until the shell is disposed, so the caller
 * blocks until the window closes. The table viewer field is shared between the table setup and the
 * copy handler, which reads headers and cells back from the widget rather than from the error
 * list.
 */
package am.amok.exifsorter.dialog;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.ImageRename;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.rename.CsvEscaper;
import am.amok.exifsorter.resources.Messages;
import am.amok.exifsorter.image.UiUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Shows a list of errors in a dialog form.
 *
 */
public class ErrorListDialog extends Dialog
{

    /**
     * Rows shown in the table; handed straight to the viewer as input, one row per element.
     */
    private final java.util.List<ImageRename> errors;
    /**
     * Kept for centring the window over it and for the display the clipboard is opened on.
     */
    private final Shell parentShell;
    private Shell shell;
    /**
     * Set by buildShell; the copy handler reads the table from it, so buildShell must run before
     * any copy can happen.
     */
    private TableViewer errorViewer;

    public ErrorListDialog(Shell parent, java.util.List<ImageRename> errorList)
    {
        super(parent, SWT.APPLICATION_MODAL);
        parentShell = parent;
        errors = errorList;
        // The title stored here is applied to the shell in buildShell through getText.
        setText(Messages.getString("ErrorListDialog.dialogTitle"));
    }

    public void open()
    {
        // Order matters: the shell layout has one column, so the table must be created before the
        // button row for the buttons to sit underneath it.
        buildShell();
        buildButtons();

        // Open the main Shell
        shell.open();
        shell.layout();

        // Position shell relative to parent
        UiUtils.centerShell(parentShell, shell);

        // Blocks execution of the main thread until the dialog is disposed
        Display display = getParent().getDisplay();
        // Dispatches pending events and sleeps when idle; the loop ends once Close, the window's
        // close box or any other disposal ends the shell.
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }
    }

    private void buildButtons()
    {
        Composite buttonHolder = new Composite(shell, SWT.NONE);
        // Two equal-width cells: Copy on the left, Close on the right.
        GridLayout buttonLayout = new GridLayout(2, true);
        buttonLayout.marginWidth = 0;
        buttonHolder.setLayout(buttonLayout);
        buttonHolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // 100 units scaled by UiUtils, used as both width hint and minimum width so neither button
        // shrinks below it.
        int w = UiUtils.scale(100);
        GridDataFactory gdf = GridDataFactory.swtDefaults().grab(true, false).hint(w, SWT.DEFAULT).minSize(w, SWT.DEFAULT);

        Button copyBtn = new Button(buttonHolder, SWT.NONE);
        // align changes the shared factory and create builds a GridData from its current settings,
        // so each button gets its own alignment.
        GridData copyButtonData = gdf.align(SWT.LEFT, SWT.CENTER).create();
        copyBtn.setLayoutData(copyButtonData);
        copyBtn.setText(Messages.getString("common.button.copy.text"));
        copyBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event ->
        {
            Table table = errorViewer.getTable();

            // Cells are read by column index 0 to columnCount - 1; with the two columns here that
            // is getText(0) and getText(1).
            int columnCount = table.getColumnCount();

            // Header names are joined with commas without CSV escaping, unlike the cells below.
            final String header = Arrays.stream(table.getColumns())
                .map(Item::getText)
                .collect(Collectors.joining(","));

            // Each row's cells are escaped with CsvEscaper and joined by commas, and rows are
            // joined by the application line separator; an empty table gives an empty string here.
            final String rows = Arrays.stream(table.getItems())
            	.map(item -> IntStream.rangeClosed(0, (columnCount - 1))
	                .mapToObj(item::getText)
	                .map(CsvEscaper::escape)
	                .collect(Collectors.joining(","))
	            )
                .collect(Collectors.joining(AppConstants.LINE_SEPARATOR));

            // For two rows the result is header, separator, row one, separator, row two, with no
            // separator after the last row; for no rows it is the header followed by one
            // separator.
            String clipboardText = (header + AppConstants.LINE_SEPARATOR + rows);

            // Do the copy-to-clipboard logic
            Clipboard clipboard = new Clipboard(parentShell.getDisplay());
            // The clipboard holds native resources, so it is disposed in finally even if
            // setContents throws.
            try
            {
                TextTransfer textTransfer = TextTransfer.getInstance();
                clipboard.setContents(new Object[] { clipboardText }, new Transfer[] { textTransfer });
            }
            finally
            {
                clipboard.dispose();
            }
        }));

        Button closeBtn = new Button(buttonHolder, SWT.NONE);
        GridData closeButtonData = gdf.align(SWT.RIGHT, SWT.CENTER).create();
        closeBtn.setLayoutData(closeButtonData);
        closeBtn.setText(Messages.getString("common.button.close.text"));
        // Closing the shell disposes it, which ends the event loop in open.
        closeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> shell.close()));
    }

    private void buildShell()
    {
        // Resizable and maximizable so the table can be enlarged; APPLICATION_MODAL blocks input
        // to the application's other windows while it is open.
        int shellStyle = SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.BORDER | SWT.APPLICATION_MODAL;
        int layoutColumns = 1;

        shell = new Shell(getParent(), shellStyle);
        shell.setText(getText());
        shell.setLayout(new GridLayout(layoutColumns, false));

        new Label(shell, SWT.NONE).setText(Messages.getString("ErrorListDialog.heading") + ":");

        // Add the table viewer
        int style = SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL;
        // VIRTUAL lets the table create items as they are needed; ArrayContentProvider turns the
        // list input into rows.
        errorViewer = new TableViewer(shell, style);
        errorViewer.setContentProvider(ArrayContentProvider.getInstance());
        Table table = errorViewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        TableViewerColumn fileColumnViewer = new TableViewerColumn(errorViewer, SWT.NONE);
        // Walks rename to image to path to string; if any step returns null, Optional.map yields
        // empty and the cell shows an empty string.
        fileColumnViewer.setLabelProvider(new FunctionLabelProvider(this, rename -> rename.map(ImageRename::getImage).map(ImageFile::getPath).map(Path::toString)));
        TableColumn fileColumn = fileColumnViewer.getColumn();
        fileColumn.setWidth(UiUtils.scale(300));
        fileColumn.setText(Messages.getString("ErrorListDialog.columnFile"));

        TableViewerColumn errorMessageColumnViewer = new TableViewerColumn(errorViewer, SWT.NONE);
        // The message column shows the rename's new-name value.
        errorMessageColumnViewer.setLabelProvider(new FunctionLabelProvider(this, rename -> rename.map(ImageRename::getNewName)));
        TableColumn errorMessageCol = errorMessageColumnViewer.getColumn();
        errorMessageCol.setWidth(UiUtils.scale(400));
        errorMessageCol.setText(Messages.getString("ErrorListDialog.columnErrorMessage"));

        // Input is set last, after both columns exist, so every row gets text in both columns.
        errorViewer.setInput(errors);
    }
}
