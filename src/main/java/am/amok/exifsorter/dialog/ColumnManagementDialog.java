/*
 * Lets the user pick which text columns are shown, and in what order, using two tables side by
 * side. The constructor loads the saved columns and every text column; refreshAvailable and
 * refreshConfigured split these into the two table lists. Arrow buttons and double-clicks move the
 * selected column between the lists, while up and down swap it within orderedColumns, which both
 * viewers sort by. OK writes orderedColumns to the store, while the default button only refills
 * the lists from the application defaults.
 */
package am.amok.exifsorter.dialog;

import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.MetadataType;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.resources.Messages;
import am.amok.exifsorter.image.IconRegistry;
import am.amok.exifsorter.image.ImageKey;
import am.amok.exifsorter.image.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class ColumnManagementDialog extends TitleAreaDialog {

   /**
    * Custom button id that buttonPressed checks to trigger a reset, so it must not clash with the
    * OK or Cancel ids.
    */
   private static final int DEFAULT_BUTTON_ID = 100;
   private final IconRegistry resources = IconRegistry.getInstance();
   private TableViewer availableViewer = null;
   private TableViewer configuredViewer = null;
   private final ProfileManager store;
   /**
    * Saved or reset column choice, from which both refresh methods derive the table lists; it is
    * rewritten only on reset or OK.
    */
   private final List<Column> configuredColumns = new LinkedList<>();
   private final List<Column> availableColumns = new ArrayList<>();
   /**
    * Live content of the configured table and the order key for both viewers' comparators, so
    * swapping entries here is what reorders the table.
    */
   private final List<Column> orderedColumns = new ArrayList<>();

   private List<Column> allColumns;

   public ColumnManagementDialog(final Shell shell) {
      super(shell);
      setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
      store = ProfileManager.getDefaultInstance();
      configuredColumns.addAll(store.getColumns());
      // Sorting by label fixes the order in which refreshAvailable lists the columns.
      allColumns =
         MetadataType.textColumns()
            .sorted(Comparator.comparing(Column::getLabel))
            .collect(Collectors.toList());
   }

   /**
    * Rebuilds orderedColumns in saved order and drops any saved column that is not in allColumns;
    * for saved [A, B, C] where B is missing from allColumns, the table shows [A, C].
    */
   private void refreshConfigured() {
      orderedColumns.clear();
      configuredColumns.stream()
         .filter(allColumns::contains)
         .forEachOrdered(orderedColumns::add);
      // The viewer keeps this list object as its input, so later swaps and removals on it show
      // after a refresh.
      configuredViewer.setInput(orderedColumns);
   }

   private void refreshAvailable() {
      availableColumns.clear();
      allColumns.stream()
         .filter(Predicate.not(configuredColumns::contains))
         .forEachOrdered(availableColumns::add);
      availableViewer.setInput(availableColumns);
   }

   @Override
   protected void createButtonsForButtonBar(final Composite composite) {
      createButton(
         composite,
         DEFAULT_BUTTON_ID,
         Messages.get("TableColumnManagementDialog.button.default"),
         false);
      super.createButtonsForButtonBar(composite);
   }

   @Override
   public void create() {
      super.create();
      setTitle(Messages.get("TableColumnManagementDialog.areaTitle"));
   }

   @Override
   protected Control createDialogArea(final Composite composite) {

      final Composite dialogArea = (Composite)super.createDialogArea(composite);

      final int margin = UiUtils.scale(10);

      final Composite grid = new Composite(dialogArea, SWT.NONE);
      // Four cells per row: available table, move buttons, configured table, order buttons.
      grid.setLayout(GridLayoutFactory.swtDefaults().numColumns(4).margins(margin, margin).create());
      grid.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

      new Label(grid, SWT.NONE).setText(Messages.get("TableColumnManagementDialog.label.available") + ":");
      // Empty labels fill the header row's button cells so each title sits above its table.
      new Label(grid, SWT.NONE).setText("");
      new Label(grid, SWT.NONE).setText(Messages.get("TableColumnManagementDialog.label.configured") + ":");
      new Label(grid, SWT.NONE).setText("");

      // Shared by both tables; elements that are not a Column get an empty text and no icon.
      final ColumnLabelProvider labelProvider = new ColumnLabelProvider() {

         @Override
         public String getText(final Object element) {
            return entryOf(element).map(Column::getLabel).orElse("");
         }

         @Override
         public Image getImage(Object element) {
            return entryOf(element).map(e -> {
               IconRegistry icons = IconRegistry.getInstance();
               Image icon = null;
               // Only EXIF and IPTC columns carry an icon; any other type yields null, which shows
               // no image.
               switch (e.getType()) {
               case EXIF:
                  icon = icons.getImage(ImageKey.EXIF);
                  break;
               case IPTC:
                  icon = icons.getImage(ImageKey.IPTC);
                  break;
               default:
                  break;
               }
               return icon;
            }).orElse(null);
         }

         private Optional<Column> entryOf(Object e) {
            return Optional.ofNullable(e).filter(Column.class::isInstance).map(Column.class::cast);
         }
      };

      final int columnWidth = UiUtils.scale(140);

      availableViewer = new TableViewer(grid, SWT.BORDER | SWT.FULL_SELECTION);
      availableViewer.setContentProvider(ArrayContentProvider.getInstance());
      availableViewer.addDoubleClickListener(event -> moveToConfigured());
      // Sorted by position in orderedColumns; available columns are absent from it, so they all
      // compare equal here.
      availableViewer.setComparator(new ColumnComparator(orderedColumns));

      final Table availableTable = availableViewer.getTable();
      availableTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      availableTable.setHeaderVisible(false);
      availableTable.setLinesVisible(false);

      final TableViewerColumn availableColumn = new TableViewerColumn(availableViewer, SWT.NONE);
      availableColumn.setLabelProvider(labelProvider);
      availableColumn.getColumn().setWidth(columnWidth);

      final Composite availableButtons = new Composite(grid, SWT.NONE);
      availableButtons.setLayout(new GridLayout());
      availableButtons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));

      final Button moveToConfiguredButton = new Button(availableButtons, SWT.ARROW | SWT.RIGHT | SWT.FLAT);

      moveToConfiguredButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> moveToConfigured()));

      final Button moveToAvailableButton = new Button(availableButtons, SWT.ARROW | SWT.LEFT | SWT.FLAT);

      moveToAvailableButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> moveToAvailable()));

      configuredViewer = new TableViewer(grid, SWT.BORDER | SWT.FULL_SELECTION);
      configuredViewer.setContentProvider(ArrayContentProvider.getInstance());
      configuredViewer.addDoubleClickListener(event -> moveToAvailable());
      configuredViewer.setComparator(new ColumnComparator(orderedColumns));

      final Table configuredTable = configuredViewer.getTable();
      configuredTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      configuredTable.setHeaderVisible(false);
      configuredTable.setLinesVisible(false);

      final TableViewerColumn configuredColumn = new TableViewerColumn(configuredViewer, SWT.NONE);
      configuredColumn.setLabelProvider(labelProvider);
      configuredColumn.getColumn().setWidth(columnWidth);

      final Composite orderButtons = new Composite(grid, SWT.NONE);
      orderButtons.setLayout(new GridLayout());
      orderButtons.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
      final Button moveUp = new Button(orderButtons, SWT.ARROW | SWT.UP | SWT.FLAT);

      // Swaps the selected column with the one above it and re-sorts; for [A, B, C] with C
      // selected this gives [A, C, B]. Nothing happens for the first entry or when nothing is
      // selected.
      moveUp.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> selectedEntry(configuredViewer).ifPresent(selected ->
         previousEntry(orderedColumns, selected).ifPresent(other -> {
            Collections.swap(orderedColumns, orderedColumns.indexOf(selected), orderedColumns.indexOf(other));
            configuredViewer.refresh();
         }))));
      final Button moveDown = new Button(orderButtons, SWT.ARROW | SWT.DOWN | SWT.FLAT);
      // Mirror of move up: swaps with the entry below and does nothing on the last one.
      moveDown.addSelectionListener(SelectionListener.widgetSelectedAdapter(event ->
         selectedEntry(configuredViewer).ifPresent(selected ->
            nextEntry(orderedColumns, selected).ifPresent(other -> {
               Collections.swap(orderedColumns, orderedColumns.indexOf(selected), orderedColumns.indexOf(other));
               configuredViewer.refresh();
            }))));

      // Both refresh methods call setInput, so they can only run once the viewers above exist.
      UiUtils.runOnUiThread(() -> {
         refreshAvailable();
         refreshConfigured();
      });
      return dialogArea;
   }

   @Override
   protected void buttonPressed(final int buttonId) {
      // The base dialog acts only on the standard OK and Cancel ids, so the default button leaves
      // the dialog open.
      super.buttonPressed(buttonId);
      if (buttonId == DEFAULT_BUTTON_ID) {
         resetToDefaults();
      }
   }

   @Override
   protected void okPressed() {
      // The base call closes the dialog; the saving below reads only the lists, not the disposed
      // widgets.
      super.okPressed();
      configuredColumns.clear();
      // Copies the on-screen order, including moves and swaps, into the list handed to the store.
      configuredColumns.addAll(orderedColumns);
      store.setColumns(configuredColumns);
   }

   /**
    * Replaces the choice with the application defaults and redraws both tables; nothing is stored
    * until OK.
    */
   protected void resetToDefaults() {
      configuredColumns.clear();
      configuredColumns.addAll(AppConstants.getDefaultColumns());
      UiUtils.runOnUiThread(() -> {
         refreshAvailable();
         refreshConfigured();
      });
   }

   @Override
   protected void configureShell(final Shell shell) {
      super.configureShell(shell);
      shell.setText(Messages.get("TableColumnManagementDialog.title"));
      shell.setImage(resources.getImage(ImageKey.CHANGE_COLUMNS));
      UiUtils.centerShell(getParentShell(), shell);
   }

   /**
    * Returns the entry after the given one, or empty when it is last or absent; for a list of 3
    * with the entry at index 2, 2 + 1 equals the size, so the result is empty.
    */
   public Optional<Column> nextEntry(final List<Column> list, final Column entry) {
      int current = list.indexOf(entry);
      if (current < 0 || current + 1 == list.size()) {
         return Optional.empty();
      } else {
         return Optional.ofNullable(list.get(current + 1));
      }
   }

   /**
    * Returns the entry before the given one, or empty when it is first (index 0) or absent (index
    * -1).
    */
   public Optional<Column> previousEntry(final List<Column> list, final Column entry) {
      int current = list.indexOf(entry);
      if (current <= 0) {
         return Optional.empty();
      } else {
         return Optional.ofNullable(list.get(current - 1));
      }
   }

   private void moveToConfigured() {
      moveSelection(availableViewer, configuredViewer, availableColumns, orderedColumns);
   }

   private void moveToAvailable() {
      moveSelection(configuredViewer, availableViewer, orderedColumns, availableColumns);
   }

   /**
    * Moves the source viewer's selected column to the target list and viewer and selects it there.
    * It also selects a neighbour in the source, so repeated clicks keep moving columns.
    */
   private void moveSelection(
         final TableViewer source, final TableViewer target, final List<Column> sourceList, final List<Column> targetList) {

      selectedEntry(source).ifPresent(entry -> {
         // The neighbour is looked up before removal, while the entry's index is still valid. The
         // next entry is preferred, then the previous one, and a sole entry leaves no source
         // selection.
         Optional<Column> nextSelection = nextEntry(sourceList, entry).or(() -> previousEntry(sourceList, entry));
         sourceList.remove(entry);
         // Model list and viewer are updated separately, so each list change is paired with the
         // matching viewer add or remove.
         source.remove(entry);
         targetList.add(entry);
         target.add(entry);
         target.setSelection(new StructuredSelection(entry), true);
         nextSelection.ifPresent(neighbour -> source.setSelection(new StructuredSelection(neighbour), true));
      });
   }

   /**
    * Takes only the first selected element; the tables are created without SWT.MULTI, so at most
    * one row is selected.
    */
   private Optional<Column> selectedEntry(final TableViewer viewer) {
      return Optional.ofNullable(viewer.getStructuredSelection())
         .map(IStructuredSelection::getFirstElement)
         .filter(Column.class::isInstance)
         .map(Column.class::cast);
   }
}
