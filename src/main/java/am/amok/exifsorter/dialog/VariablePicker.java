/*
 * Shows a borderless, always-on-top popup listing selectable metadata tags, sorted by label and
 * marked with an EXIF or IPTC icon, and returns the chosen tag's variable string. Callers set the
 * location and whether uncommon tags appear, then call open, which builds a new shell, fills the
 * table and runs a blocking event loop until the shell is disposed. Choosing a row with a
 * double-click or Enter stores its variable and closes the popup; losing focus closes it without
 * storing anything.
 */
package am.amok.exifsorter.dialog;

import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.MetadataType;
import am.amok.exifsorter.image.IconRegistry;
import am.amok.exifsorter.image.ImageKey;
import am.amok.exifsorter.image.UiUtils;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A dialog designed for inserting selected tag names into a given control.
 *
 */
public class VariablePicker
{
    private Shell shell;
    private final Shell parentShell;
    private final Display display;
    /**
     * Screen coordinates for the popup; both default to 0, so it appears at the top left unless
     * setLocation is called before open.
     */
    private int x;
    private int y;

    /**
     * Set only by a default selection in the table and returned by open.
     */
    private String selectedName;
    private boolean showAll;
    /**
     * Both icons are fetched once from the shared registry; this class only references them and
     * never disposes them.
     */
    Image exifIcon;
    Image iptcIcon;

    public VariablePicker(Shell parent)
    {
        this.parentShell = parent;
        this.display = parent.getDisplay();
        IconRegistry tagIcons = IconRegistry.getInstance();
        this.exifIcon = tagIcons.getImage(ImageKey.EXIF16);
        this.iptcIcon = tagIcons.getImage(ImageKey.IPTC16);
    }

    /**
     * Sets the location of the dialog. By default it will be located at 0,0 or
     * the top left corner of the screen.
     */
    public void setLocation(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setShowAll(boolean showAll)
    {
        this.showAll = showAll;
    }

    public String open()
    {
        // NO_TRIM gives no title bar or close box, so closing is driven by a selection or by loss
        // of focus.
        shell = new Shell(parentShell, SWT.NO_TRIM | SWT.ON_TOP);
        shell.setSize(UiUtils.scale(400), UiUtils.scale(120));
        shell.setLayout(new GridLayout());

        // MULTI allows several rows to be selected, but only the first selected element is used.
        TableViewer viewer = new TableViewer(shell, SWT.FULL_SELECTION | SWT.MULTI);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        Table table = viewer.getTable();
        table.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        // close the picker when the table loses focus
        table.addFocusListener(FocusListener.focusLostAdapter(
            event -> UiUtils.runOnUiThread(shell::close)
        ));

        // empty first column with zero width
        TableViewerColumn typeViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
        typeViewerColumn.setLabelProvider(new ColumnLabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                return "";
            }
        });

        TableColumn typeColumn = typeViewerColumn.getColumn();
        // Width 0 keeps this always-empty column out of view, so only the name column shows.
        typeColumn.setWidth(0);

        TableViewerColumn nameViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
        nameViewerColumn.setLabelProvider(new ColumnLabelProvider()
        {
            public Image getImage(Object obj)
            {
                Image image = null;
                Column tag = (Column)obj;
                // Tags of any other type get no icon.
                switch (tag.getType())
                {
                    case EXIF:
                        image = exifIcon;
                        break;
                    case IPTC:
                        image = iptcIcon;
                        break;
                }
                return image;
            }

            @Override
            public String getText(Object element)
            {
                return ((Column)element).getLabel();
            }
        });
        TableColumn nameColumn = nameViewerColumn.getColumn();
        nameColumn.setWidth(UiUtils.scale(265));

        // Keeps selectable tags: common ones always, the rest only when showAll is set, so the
        // condition reduces to isCommon() || showAll; the result is sorted by label.
        List<Column> tags = MetadataType.columns()
            .filter(Column::isSelectable)
            .filter(tag -> tag.isCommon() || showAll && !tag.isCommon())
            .sorted(Comparator.comparing(Column::getLabel))
            .collect(Collectors.toList());

        // Default selection fires on a double-click or Enter.
        viewer.getTable().addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(event ->
        {
            IStructuredSelection selection = viewer.getStructuredSelection();
            // An empty selection leaves the picker open.
            if (!selection.isEmpty())
            {
                this.selectedName = ((Column)selection.getFirstElement()).getVariable();
                close();
            }
        }));

        viewer.setInput(tags);

        // The location is applied before opening so the popup appears straight at the requested
        // spot.
        shell.setLocation(x, y);
        shell.open();
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }
        // The variable string of the chosen tag, which callers insert at the caret.
        return selectedName;
    }

    public void close()
    {
        // Only valid after open has created the shell; before that the shell field is null.
        shell.close();
    }
}
